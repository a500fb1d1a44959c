package com.lantavia.safebox;

import android.content.DialogInterface;

/**
 * @brief controller that ignores dialog cancellation
 */
final class CancelDialogListener implements DialogInterface.OnCancelListener {

    /** base activity. */
    private BaseActivity activity;

    /**
     * Constructor.
     * @param act base activity
     */
    CancelDialogListener(final BaseActivity act) {
        // The reference is kept but unused; cancelling deliberately does nothing.
        activity = act;
    }

    /**
     * Perform no action when user cancels in-progress operation.
     */
    public void onCancel(final DialogInterface dialog) {
    }

};
