package com.lantavia.safebox;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * @brief Controller used for performing the login process.
 */
final class SubmitOnDoneListener implements TextView.OnEditorActionListener {

    /** Private reference for the base activity. */
    private SafeBoxStart activity;

    /**
     * Constructor.
     * @param act base activity
     */
    SubmitOnDoneListener(final SafeBoxStart act) {
        activity = act;
    }

    /**
     * Try to connect.
     * @param v view
     * @param actionId editor action
     * @param event event
     * @return true
     */
    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
        // Every editor action starts a login, whatever actionId is; returning true marks the event
        // as consumed.
        activity.attemptLogin();
        return true;
    }
}
