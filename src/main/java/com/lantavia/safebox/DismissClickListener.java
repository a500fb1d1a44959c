package com.lantavia.safebox;

import android.view.View;
import android.widget.EditText;

/**
 * @brief controller used to dismiss the new folder dialog
 */
final class DismissClickListener implements View.OnClickListener {

    /** base activity. */
    private BaseListActivity activity;
    /** edit text field. */
    private EditText editText;

    /**
     * Constructor.
     * @param act base activity
     * @param e edit text
     */
    DismissClickListener(final BaseListActivity act, final EditText e) {
        activity = act;
        editText = e;
    }

    /**
     * Hide the keyboard and dismiss the dialog.
     * @param v view
     */
    public void onClick(final View v) {
        // Hide the keyboard first so it does not stay up after the dialog is gone.
        SafeBoxUtils.hideKeyboard(activity, editText);
        activity.newFolderDialog.dismiss();
    }
};
