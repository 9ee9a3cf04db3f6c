/*
 * Backs a RecyclerView with an in-memory list of clipboard actions that only grows: addAction
 * appends at the end and notifies just that position. Each row is bound by choosing the incoming
 * or outgoing string resource and filling it with the action's date, in the default date-time
 * format, and its text.
 */
package com.brilefen.lafdup.ui;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilefen.lafdup.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The clipboard history, oldest first. Used on the main thread.
 */
public class ActionAdaptor extends RecyclerView.Adapter<ActionAdaptor.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblAction;

        ViewHolder(View view) {
            super(view);
            lblAction = view.findViewById(R.id.lblAction);
        }
    }

    private final List<Action> actions = new ArrayList<>();

    /**
     * Adds the action unless its text is already the last one in the history; false then.
     */
    public boolean addAction(Action.Type type, Date date, String text) {
        // Only back-to-back repeats are dropped: adding A, B, A keeps all three, while A, A keeps
        // one.
        if (checkLastAction(text))
            return false;
        actions.add(new Action(type, date, text));
        notifyItemInserted(actions.size() - 1);
        return true;
    }

    /**
     * True when text is the text of the last action.
     */
    public boolean checkLastAction(String text) {
        // False for an empty history, so the first action is always added.
        return !actions.isEmpty() && actions.get(actions.size() - 1).getText().equals(text);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_action, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Action action = actions.get(position);
        // Both resources take the formatted date as their first argument and the text as their
        // second.
        int format = action.getType() == Action.Type.Incoming ? R.string.action_incoming : R.string.action_outgoing;
        holder.lblAction.setText(holder.itemView.getContext().getString(format,
                DateFormat.getDateTimeInstance().format(action.getDate()), action.getText()));
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }
}
