/*
 * Holds the peer addresses shown in a RecyclerView. Loading through setKnownPeers redraws every
 * row without emitting anything. addKnownPeer appends one row and emits changed with a null
 * payload.
 */
package com.brilefen.lafdup.ui;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilefen.lafdup.R;
import com.brilefen.utils.Signal;

import java.util.ArrayList;
import java.util.List;

/**
 * The addresses of the known peers. changed is emitted when the user adds one.
 */
public class KnownPeerAdaptor extends RecyclerView.Adapter<KnownPeerAdaptor.ViewHolder> {

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView lblPeer;

        ViewHolder(View view) {
            super(view);
            lblPeer = view.findViewById(R.id.lblPeer);
        }
    }

    public final Signal<Void> changed = new Signal<>();
    private final List<String> knownPeers = new ArrayList<>();

    /**
     * Shows these peers, as loaded; changed is not emitted.
     */
    public void setKnownPeers(List<String> peers) {
        knownPeers.clear();
        // The given list is copied in, so later changes to it do not show here.
        knownPeers.addAll(peers);
        notifyDataSetChanged();
    }

    public void addKnownPeer(String address) {
        // Duplicates are not checked, so the same address can be listed twice.
        knownPeers.add(address);
        notifyItemInserted(knownPeers.size() - 1);
        changed.emit(null);
    }

    public List<String> getKnownPeers() {
        // A fresh copy on each call, so edits by the caller leave the adapter's rows unchanged.
        return new ArrayList<>(knownPeers);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_known_peer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.lblPeer.setText(knownPeers.get(position));
    }

    @Override
    public int getItemCount() {
        return knownPeers.size();
    }
}
