package com.lantavia.safebox;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * @brief controller used to focus the edit field when dialog is shown
 */
final class DialogShowListener implements DialogInterface.OnShowListener {

    /** base activity. */
    private BaseListActivity activity;

    /** edit text field. */
    private EditText editText;

    /**
     * constructor.
     * @param act base activity
     * @param e edit text
     */
    DialogShowListener(final BaseListActivity act, final EditText e) {
        activity = act;
        editText = e;
    }

    /**
     * Request focus for the edit field.
     */
    public void onShow(final DialogInterface dialog) {
        // Focus is requested only once the dialog is shown, which starts the focus listener that
        // brings up the keyboard.
        editText.requestFocus();
    }

};
