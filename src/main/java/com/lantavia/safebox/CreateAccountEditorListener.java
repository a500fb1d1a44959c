/*
 * Forwards every editor action from the text field to the create-account activity's
 * attemptCreateAccount and returns true, so each action counts as handled whatever its id.
 */
package com.lantavia.safebox;

import android.view.KeyEvent;
import android.widget.TextView;

final class CreateAccountEditorListener implements TextView.OnEditorActionListener {

    private CreateAccountActivity activity;

    CreateAccountEditorListener(CreateAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        activity.attemptCreateAccount();
        return true;
    }

}
