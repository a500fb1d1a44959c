package com.lantavia.safebox;

import android.content.DialogInterface;

/**
 * @brief Controller used for dismissing the progress bar dialog and reset the pending dialog
 *        until the user will take an action.
 */
final class DismissDialogListener implements DialogInterface.OnClickListener {

    /** Private reference for the base activity. */
    private BaseActivity activity;

    /**
     * Constructor.
     * @param act base activity
     */
    DismissDialogListener(final BaseActivity act) {
        activity = act;
    }

    /**
     * Set progress dialog to invisible and reset pending dialog id.
     * @param dialog dialog
     * @param which user selection for the dialog
     */
    public void onClick(final DialogInterface dialog, final int which) {
        // Dismiss the progress dialog whatever button was pressed.
        activity.progressDialog.dismiss();
        /* prevent the dialog reopen on screen rotation */
        BaseActivity.pendingDialogId = 0;
    }
};
