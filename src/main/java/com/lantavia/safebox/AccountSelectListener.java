package com.lantavia.safebox;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * @brief account select listener
 */
final class AccountSelectListener implements DialogInterface.OnClickListener {

    /** Private reference for the base activity. */
    private BaseActivity activity;

    /**
     * Constructor.
     * @param act base activity
     */
    AccountSelectListener(final BaseActivity act) {
        activity = act;
    }

    /**
     * Fill in the view with the credentials.
     * @param dialog dialog
     * @param which user selection for the dialog
     */
    public void onClick(final DialogInterface dialog, final int which) {
        // Dialog id 9 is recorded as pending before it is shown, so it can be restored after
        // rotation.
        BaseActivity.pendingDialogId = 9;
        activity.showDialog(BaseActivity.pendingDialogId);
        ((EditText) activity.findViewById(R.id.login_password)).setText(SafeBoxUtils.passwordMask);
        ((EditText) activity.findViewById(R.id.login_username)).setText(activity.accounts[which].name);

        // The selected account is stored before asking for a token, so the callback can rely on
        // it.
        activity.account = activity.accounts[which];
        activity.
            accountManager.
            getAuthToken(activity.account,
                "oauth2:" + "https://www.google.com/m8/feeds",
                false,
                activity.tokenCallback,
                null);
    }
};
