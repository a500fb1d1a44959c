package com.lantavia.safebox;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;

/**
 * @brief callback used for receiving th auth token
 */
final class AuthTokenCallback implements AccountManagerCallback {

    /** Private reference for the base activity. */
    private BaseActivity activity;

    /**
     * Constructor.
     * @param act base activity
     */
    AuthTokenCallback(final BaseActivity act) {
        activity = act;
    }

    /**
     * Start the next activity to get authtoken, or log in with the received token.
     * @param future the answer of the token request
     */
    public void run(final AccountManagerFuture future) {
        try {
            // getResult blocks until the account manager answers and throws if the request was
            // cancelled or failed.
            Bundle bundle = (Bundle) future.getResult();
            // A returned intent means the user must first grant access, so a consent screen is
            // started and its result comes back with request code 9.
            if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                Intent intent = (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
                int flags = intent.getFlags();
                // The new-task flag is cleared so the consent screen's result is sent back to this
                // activity.
                flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
                intent.setFlags(flags);
                activity.startActivityForResult(intent, 9);
            } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                /* got auth token directly */
                BaseActivity.pendingDialogId = 0;
                activity.progressDialog.dismiss();

                final String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                final String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                if (authToken != null && accountName != null) {
                    // The token is invalidated in the cache right after it is read, so the next
                    // request fetches a fresh one while this copy is still used to log in.
                    activity.accountManager.invalidateAuthToken("com.google", authToken);
                    /* no password for google sign in */
                    SafeBoxUtils.username = accountName;
                    // The mask stands in for a password because Google sign-in uses the token
                    // instead.
                    SafeBoxUtils.accountPassword = SafeBoxUtils.passwordMask;
                    BaseActivity.pendingDialogId = 3;
                    activity.showDialog(BaseActivity.pendingDialogId);
                    activity.transferManager.loginGoogle(accountName, authToken);
                }
            }
        } catch (OperationCanceledException e) {
            /* Should only get here if the user cancels the procedure */
            e.printStackTrace();
            // Clearing the pending id stops the dialog from reopening on rotation after a cancel.
            BaseActivity.pendingDialogId = 0;
            activity.progressDialog.dismiss();
        } catch (Exception e) {
            /* Something went wrong - close the progress dialog */
            e.printStackTrace();
            // Any other failure resets the dialog state the same way as a cancel.
            BaseActivity.pendingDialogId = 0;
            activity.progressDialog.dismiss();
        }
    }
};
