/*
 * Base dialog that subclasses configure with a title resource and an input type. onCreateDialog
 * inflates the entry layout, applies the input type and builds an AlertDialog. Its OK handler
 * trims the text before emitting it to done's listeners, and Cancel only dismisses.
 */
package com.brilefen.lafdup.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.brilefen.lafdup.R;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Signal;

/**
 * A dialog with one text field. OK emits done with the entry; an empty entry emits nothing.
 */
public class TextEntryDialogFragment extends DialogFragment {
    public final Signal<String> done = new Signal<>();
    private final int titleId;
    private final int inputType;

    /**
     * Protected, so instances come from subclasses that fix both values.
     */
    protected TextEntryDialogFragment(int titleId, int inputType) {
        this.titleId = titleId;
        this.inputType = inputType;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.dialog_text_entry, null);
        EditText txtEntry = view.findViewById(R.id.txtEntry);
        txtEntry.setInputType(inputType);
        return new AlertDialog.Builder(getContext())
                .setTitle(titleId)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Trimmed first, so an entry of only spaces counts as empty and emits nothing.
                    String entry = txtEntry.getText().toString().trim();
                    if (!IoUtils.isEmpty(entry))
                        done.emit(entry);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
