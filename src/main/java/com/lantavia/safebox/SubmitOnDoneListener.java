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
        // Every editor action starts a login, whatever actionId is, but a hardware Enter comes as key
        // down and key up: only the key down starts it. Returning true marks the event as consumed.
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            activity.attemptLogin();
        }
        return true;
    }
}
