package com.brilefen.lafdup.ui;

import android.text.InputType;

import com.brilefen.lafdup.R;

/**
 * Asks for the password shared by the devices.
 */
public class SetPasswordDialogFragment extends TextEntryDialogFragment {
    public SetPasswordDialogFragment() {
        super(R.string.set_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }
}
