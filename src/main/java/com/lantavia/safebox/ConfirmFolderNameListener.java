package com.lantavia.safebox;

import android.view.View;
import android.widget.EditText;

/**
 * @brief listener confirming the name entered for creating a new directory
 */
final class ConfirmFolderNameListener implements View.OnClickListener {

    /** The activity. */
    private BaseListActivity activity;
    /** The folder name edit field. */
    private EditText editText;
    /** The true value means we are creating a directory in remote. */
    private boolean commit;

    /**
     * Constructor.
     * @param act base activity
     * @param e edit text
     * @param flag true value means we are creating a directory in remote
     */
    ConfirmFolderNameListener(final BaseListActivity act, final EditText e, final boolean flag) {
        // The references are only kept here; the name is read on each click, so a retry after a
        // refused name uses the corrected text.
        activity = act;
        editText = e;
        commit = flag;
    }

    /**
     * Remove all the file name parts that are not allowed by the underlying filesystem
     * and try to create a directory using activity.createFolder.
     * @param v view
     */
    public void onClick(final View v) {
        // commit is passed to createFolder unchanged on every click.
        String fileName = editText.getText().toString();
        /* remove all the file name parts that are not allowed by the underlying filesystem */
        fileName = SafeBoxUtils.sanitizeFileName(fileName);
        // The dialog stays open when createFolder returns false, so the user can fix the name.
        if (activity.createFolder(fileName, commit)) {
            SafeBoxUtils.hideKeyboard(activity, editText);
            // The keyboard is hidden before the dismiss while the edit field still exists on
            // screen.
            activity.newFolderDialog.dismiss();
        }
    }
};
