/*
 * Collects an e-mail address, a password and its confirmation, checks them locally and then asks
 * the shared transfer manager to create the account, showing a cancelable spinner while the
 * request runs. The requestInFlight flag and the pendingRequest handle link the three parts:
 * attemptCreateAccount sets them, onTransferDone clears them and dismisses the spinner, and
 * onCancel clears them and cancels the task. On save, the entered text, a keyboard-visibility flag
 * and the focused view id are packed into one string array, and onCreate restores them. On success
 * the account details go into SafeBoxUtils static fields and the activity finishes with RESULT_OK.
 */
package com.lantavia.safebox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import transfer.TransferInfo;
import transfer.TransferListener;
import transfer.TransferTask;

public class CreateAccountActivity extends BaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener, TransferListener {

    private final static int DIALOG_WAIT = 0;

    /**
     * True from sending the create request until its result arrives or the spinner is cancelled;
     * onResume checks it to bring the wait dialog back.
     */
    private boolean requestInFlight = false;

    /**
     * Handle of the running create request, kept so that onCancel can stop it; null when no
     * request runs.
     */
    private TransferTask pendingRequest;

    private ProgressDialog waitDialog;

    /**
     * Set to 1 when the keyboard was judged visible at save time and 0 otherwise; it is written
     * into the saved array at index 3.
     */
    private int softInputMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_account_layout);
        // Default result, so leaving by back press or the cancel button reports RESULT_CANCELED;
        // only a completed registration replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        // initialize the UI (set listeners and focus to the first EditText
        // based on user's preferences)
        findViewById(R.id.create_register).setOnClickListener(this);
        findViewById(R.id.create_cancel).setOnClickListener(this);
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN); // to make sure the keyboard is not shown
        ((EditText) findViewById(R.id.create_confirm)).setOnEditorActionListener(new CreateAccountEditorListener(this));
        // Without a saved "lastState" array the keyboard stays hidden. Otherwise the array written
        // by onSaveInstanceState is read back in a fixed order: username, password, confirmation,
        // keyboard flag, then the focused view id.
        if (savedInstanceState == null || !savedInstanceState.containsKey("lastState")) {
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        } else {
            String[] fields = savedInstanceState.getStringArray("lastState");
            findViewById(R.id.hide_focus).clearFocus(); // to
                                                                     // override
                                                                     // the
                                                                     // default
                                                                     // behavior
                                                                     // of the
                                                                     // keyboard
            ((EditText) findViewById(R.id.create_username)).setText(fields[0]);
            ((EditText) findViewById(R.id.create_password)).setText(fields[1]);
            ((EditText) findViewById(R.id.create_confirm)).setText(fields[2]);
            // fields[4] is a view id saved as decimal text; parsing it and requesting focus puts
            // the cursor back where it was, or on hide_focus when nothing had focus.
            findViewById(Integer.parseInt(fields[4])).requestFocus();
            // Only "1" and "0" change the mode, so any other value keeps the hidden mode set
            // above.
            if (fields[3].equalsIgnoreCase("1")) {
                getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            } else if (fields[3].equalsIgnoreCase("0")) {
                getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        if (!SafeBoxUtils.isNetworkAvailable(this)) {
            Toast toast = Toast.makeText(this, getString(R.string.no_internet_conn_available), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        if (requestInFlight == true) {
            // Re-shows the spinner when this instance resumes while a request is still pending.
            showDialog(DIALOG_WAIT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        View src = findViewById(R.id.create_account_page_container);
        Rect r = new Rect();
        src.getWindowVisibleDisplayFrame(r);
        // Estimates keyboard visibility from how much of the root view the visible frame leaves
        // out. For example, a 1920-pixel root with a visible frame from 0 to 1100 gives a
        // difference of 820, which is above 127, so the keyboard counts as shown.
        int heightDiff = src.getRootView().getHeight() - (r.bottom - r.top);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (heightDiff > 127 || heightDiff < -127) {
            softInputMode = 1;
        } else { // sanity test
            // When the frame barely shrinks, a full-screen input method is still counted as
            // visible.
            if (imm.isFullscreenMode()) {
                softInputMode = 1;
            } else {
                softInputMode = 0;
            }
        }
        // The array order must match what onCreate reads: the text of the three fields, the
        // keyboard flag, then the id of the focused view, falling back to hide_focus when no view
        // has focus.
        String fields[] = new String[] { ((EditText) findViewById(R.id.create_username)).getText().toString(), ((EditText) findViewById(R.id.create_password)).getText().toString(),
                ((EditText) findViewById(R.id.create_confirm)).getText().toString(), Integer.toString(softInputMode),
                Integer.toString(getCurrentFocus() == null ? R.id.hide_focus : getCurrentFocus().findFocus().getId()), };
        outState.putStringArray("lastState", fields);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Ids other than DIALOG_WAIT return null.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_WAIT:
                waitDialog = new ProgressDialog(this);
                waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                waitDialog.setMessage(getString(R.string.create_loading_message));
                // Cancelable, so the back key closes the spinner; onCancel then also stops the
                // request.
                waitDialog.setCancelable(true);
                waitDialog.setOnCancelListener(this);
                dialog = waitDialog;
                break;
        }
        return dialog;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.create_register:
                // send to server for registering if the entered data is valid
                if (!SafeBoxUtils.isNetworkAvailable(this)) {
                    Toast toast = Toast.makeText(this, getString(R.string.no_internet_conn_available), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // The network is checked first, so with no connection nothing is validated or
                    // sent.
                    attemptCreateAccount();
                }
                break;
            case R.id.create_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    final void attemptCreateAccount() {

        String username = ((EditText) findViewById(R.id.create_username)).getText().toString();
        String password = ((EditText) findViewById(R.id.create_password)).getText().toString();
        String confirm = ((EditText) findViewById(R.id.create_confirm)).getText().toString();
        if (SafeBoxUtils.isValidEmail(username)) {
            if (password.equals(confirm)) {
                if (password.length() < 6) {
                    Toast.makeText(this, getString(R.string.create_pwd_too_short, 6), Toast.LENGTH_LONG).show();
                } else if (username.equals(password) || username.substring(0, username.indexOf("@")).equals(password)) {

                    Toast.makeText(this, getString(R.string.pwd_cannot_eq_mail), Toast.LENGTH_LONG).show();
                    findViewById(R.id.create_password).requestFocus();
                    ((EditText) findViewById(R.id.create_password)).setText("");
                    ((EditText) findViewById(R.id.create_confirm)).setText("");
                } else {

                    requestInFlight = true;
                    showDialog(DIALOG_WAIT);
                    // The returned task is kept so that cancelling the spinner can stop it.
                    pendingRequest = transferManager.createAccount(username, password);
                }
            } else {
                Toast.makeText(this, getString(R.string.create_pwd_doesnt_match), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.create_wrong_email), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public final void onTransferDone(TransferInfo response) {

        // Only ACTION_GET_REDIRECT results are handled here. States not listed show no message but
        // still clear the pending request and close the spinner below.
        switch (response.action) {
            case TransferInfo.ACTION_GET_REDIRECT:
                switch (response.state) {
                    case TransferInfo.STATE_COMPLETE: // successfully created the account
                        // response.fileName carries the username and response.label is stored as
                        // passwordMd5; the static account password is set to passwordMask.
                        SafeBoxUtils.username = response.fileName;
                        SafeBoxUtils.passwordMd5 = response.label;
                        SafeBoxUtils.accountPassword = SafeBoxUtils.passwordMask;
                        // The result is set before finish() so the caller receives RESULT_OK.
                        setResult(RESULT_OK);
                        transferManager.authenticate(this);
                        finish();
                        break;
                    case 7:
                        Toast.makeText(this, getString(R.string.create_already_exists), Toast.LENGTH_SHORT).show();
                        break;
                    case 12:
                        Toast.makeText(this, getString(R.string.create_account_pending), Toast.LENGTH_SHORT).show();
                        break;
                    case TransferInfo.STATE_ERROR_LOCATION:
                        Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show();
                        break;
                    case TransferInfo.STATE_ERROR_COMM:
                        Toast.makeText(this, getString(R.string.bad_connection), Toast.LENGTH_SHORT).show();
                        break;
                    case 10:
                        Toast.makeText(this, getString(R.string.create_long_name), Toast.LENGTH_SHORT).show();
                        break;
                    case 9:
                    	Toast.makeText(this, getString(R.string.create_wrong_email), Toast.LENGTH_SHORT).show();
                    	break;
                }
                pendingRequest = null;
                // The flag guards the dismissal: if the user already cancelled, onCancel has
                // dismissed the dialog and cleared the flag, so it is not dismissed a second time.
                if (requestInFlight) {
                    dismissDialog(DIALOG_WAIT);
                    requestInFlight = false;
                }
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // Runs when the spinner is cancelled. cancel(true) asks the running task to stop, and
        // clearing pendingRequest keeps a later cancel from touching it again.
        dialog.dismiss();
        requestInFlight = false;
        if (pendingRequest != null) {
            pendingRequest.cancel(true);
            pendingRequest = null;
        }
    }

    static class IMMResult extends ResultReceiver {

        private int resultCode;

        protected IMMResult() {
            super(null);
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
        }
    }
}
