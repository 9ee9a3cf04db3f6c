package com.brilefen.lafdup.ui;

import android.text.InputType;

import com.brilefen.lafdup.R;

/**
 * Asks for the address of another device.
 */
public class AddPeerDialogFragment extends TextEntryDialogFragment {
    public AddPeerDialogFragment() {
        super(R.string.add_peer, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    }
}
