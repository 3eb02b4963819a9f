package com.evvenix.app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows whatever Dialog was handed in through setDialog; the dialog is held only in this field,
 * not in the fragment arguments.
 */
public class ErrorDialogFragment extends DialogFragment {

    private Dialog mDialog = null;

    public void setDialog(Dialog dialog) {
        mDialog = dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns null if setDialog was never called before the fragment was shown.
        return mDialog;
    }
}
