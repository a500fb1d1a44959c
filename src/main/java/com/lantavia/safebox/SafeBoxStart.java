/*
 * Entry screen that decides where the user goes: it starts the passcode check when one is stored,
 * remembers a file shared through ACTION_SEND, and on resume opens the main list (or the send-file
 * screen) when logged in, else shows the login form. Logging in runs attemptLogin, which validates
 * the form, stores the credentials in SafeBoxUtils and starts an account fetch behind progress
 * dialog 3. onTransferDone handles the reply: a reply containing "token" stores the login and
 * fetches again, any other complete reply finishes the login through the application and opens the
 * main screen. Form text, focus and keyboard state survive recreation through onSaveInstanceState
 * and showLoginForm.
 */
package com.lantavia.safebox;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import transfer.TransferInfo;

public class SafeBoxStart extends BaseActivity implements View.OnClickListener {

    /**
     * 1 when the keyboard was judged visible or fullscreen, 0 otherwise; saved as a string in the
     * state array.
     */
    private int keyboardFullscreen;

    /**
     * Stays null unless the activity was started with ACTION_SEND carrying a stream; non-null
     * makes openMainScreen open SendFileActivity.
     */
    private String sharedFilePath = null;

    private Logger logger = Logger.getInstance();

    /**
     * System.nanoTime() at the start of a login fetch; 0 means no login is being timed.
     */
    private long loginStartTime = 0;

    /**
     * Kept so showLoginForm, called later from onResume or onActivityResult, can restore the form.
     */
    private Bundle savedState;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        logger.logInfo("=>");
        // -1 means no passcode. The check uses request code 2, and the pending flag keeps onResume
        // from routing while it is shown.
        if (prefs.getInt("PASSCODE", -1) != -1) {
            app.passcodeCheckPending = true;
            Intent intent = new Intent(this, PasscodeActivity.class);
            intent.setAction("check");
            startActivityForResult(intent, 2);
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);

                String scheme = uri.getScheme();
                // Content URIs are resolved through the MediaStore DATA column; if the column is
                // missing or the cursor is empty the path stays null.
                if (scheme.equals("content")) {
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null) {
                        int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (column != -1 && cursor.moveToFirst()) {
                            sharedFilePath = cursor.getString(column);
                        }
                        cursor.close();
                    }
                } else if (scheme.equals("file")) {
                    // File URIs already carry the path.
                    sharedFilePath = uri.getPath();
                }
            }
        }
        savedState = savedInstanceState;
        logger.logInfo("<=");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View activityRootView = findViewById(R.id.login_linear_layout_container);
        // The container only exists while the login form is shown, so nothing is saved from the
        // main-screen path.
        if (activityRootView != null) {
            Rect r = new Rect();
            activityRootView.getWindowVisibleDisplayFrame(r);

            // Difference between the root height and the visible frame height; e.g. root 1280 and
            // visible 800 give 480, past the ±127 threshold, so keyboardFullscreen becomes 1.
            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (heightDiff > 127 || heightDiff < -127) {
                // keyboard is shown
                keyboardFullscreen = 1;
            } else {
                // With no large height change, a fullscreen input method still counts as shown.
                if (mInputMethodManager.isFullscreenMode()) {
                    keyboardFullscreen = 1;
                } else {
                    keyboardFullscreen = 0;
                }
            }

            // Order is read back by index in showLoginForm: 0 user name, 1 password, 2 keyboard
            // flag, 3 focused view id (hide_focus when nothing has focus).
            outState.putStringArray(
                    "lastState",
                    new String[] { ((EditText) findViewById(R.id.login_username)).getText().toString(),
                            ((EditText) findViewById(R.id.login_password)).getText().toString(),
                            Integer.toString(keyboardFullscreen), Integer.toString(getCurrentFocus() == null
                            ? R.id.hide_focus : getCurrentFocus().findFocus().getId()) });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
        // Request code 1 comes from the OAuth web views and account creation; on success the form
        // is rebuilt and a login is tried at once.
        case 1:
            if (resultCode == RESULT_OK) {
                showLoginForm();
                attemptLogin();
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is routed while the passcode check is pending. A logged-in user with no stored
        // dbPath gets the database created before the main screen opens.
        if (!app.passcodeCheckPending) {
            if (prefs.getBoolean("LOGGED_IN", false)) {
                if (!prefs.contains("dbPath")) {
                    app.createDatabase();
                }
                openMainScreen();
            } else {
                showLoginForm();
            }
        }
    }

    private void showLoginForm() {
        // The layout is set anew on each call, and the fields are filled from the SafeBoxUtils
        // user name and password.
        setContentView(R.layout.login_layout);
        findViewById(R.id.login_submit).setOnClickListener(this);
        findViewById(R.id.login_create_account_button).setOnClickListener(this);
        findViewById(R.id.login_forgot_password).setOnClickListener(this);
        findViewById(R.id.login_alternate_google).setOnClickListener(this);
        findViewById(R.id.login_alternate_facebook).setOnClickListener(this);

        ((EditText) findViewById(R.id.login_username)).setText(SafeBoxUtils.username);
        Log.d("BDS", "username=" + SafeBoxUtils.username);

        EditText passwordField = (EditText) findViewById(R.id.login_password);
        passwordField.setText(SafeBoxUtils.accountPassword);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        passwordField.setOnEditorActionListener(new SubmitOnDoneListener(this));

        // Saved state is applied only when no user name and password are stored; otherwise those
        // values stay in the fields.
        if (SafeBoxUtils.username.length() == 0 && SafeBoxUtils.accountPassword.length() == 0) {
            // no existing user, set windows attributes if there is a saved state
            String[] lastState = null;
            if (savedState != null && savedState.containsKey("lastState")) {
                lastState = savedState.getStringArray("lastState");
                findViewById(R.id.hide_focus).clearFocus();
                ((EditText) findViewById(R.id.login_username)).setText(lastState[0]);
                ((EditText) findViewById(R.id.login_password)).setText(lastState[1]);
                // Index 3 is a view id saved as a decimal string and gets focus again.
                findViewById(Integer.parseInt(lastState[3])).requestFocus();
                // Index 2 chooses the keyboard mode: "1" shows it, "0" hides it.
                if (lastState[2].equalsIgnoreCase("1")) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                } else {
                    if (lastState[2].equalsIgnoreCase("0")) {
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    }
                }
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        }
    }

    /**
     * Validates the form, stores the credentials in SafeBoxUtils and starts the account fetch
     * whose reply arrives in onTransferDone.
     */
    public final void attemptLogin() {
        String username = ((EditText) findViewById(R.id.login_username)).getText().toString();
        String password = ((EditText) findViewById(R.id.login_password)).getText().toString();

        Toast toast;

        if (!SafeBoxUtils.isValidEmail(username)) {
            toast = Toast.makeText(this, getString(R.string.login_wrong_email), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (password.length() == 0) {
            toast = Toast.makeText(this, getString(R.string.login_password_missing), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            // hide the keyboard
            EditText usernameField = (EditText) findViewById(R.id.login_username);
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);

            SafeBoxUtils.username = username;
            // A password equal to SafeBoxUtils.passwordMask leaves the stored password and its MD5
            // unchanged.
            if (!password.equals(SafeBoxUtils.passwordMask)) {
                SafeBoxUtils.accountPassword = password;
                SafeBoxUtils.passwordMd5 = SafeBoxUtils.md5Hex(password);
            }

            if (SafeBoxUtils.isNetworkAvailable(this)) {
                // 3: login progress dialog
                pendingDialogId = 3;
                loginStartTime = System.nanoTime();
                pendingTask = transferManager.fetchAccount();
                showDialog(pendingDialogId);
            } else {
                toast = Toast.makeText(this, getString(R.string.no_internet_conn_available), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    private void openMainScreen() {
        Intent intent = new Intent();
        // SINGLE_TOP reuses the target if it is already on top; this activity then finishes, so
        // back does not return to it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (sharedFilePath != null) {
            intent.setAction("send_file");
            intent.putExtra("file_name", sharedFilePath);
            intent.setClass(this, SendFileActivity.class);
        } else {
            intent.setClass(this, MainListActivity.class);
        }
        startActivity(intent);
        finish();

        // should we show getting started screen?
        if (prefs.getBoolean("SHOW_GETTING_STARTED" + SafeBoxUtils.username, true)) {
            intent = new Intent(this, GettingStartedActivity.class);
            startActivity(intent);
        }
    }

    public void onClick(View view) {
        Intent i;
        logger.logInfo("=>");
        // Each button needs a network; without one only the toast is shown.
        if (SafeBoxUtils.isNetworkAvailable(this)) {

            switch (view.getId()) {
            case R.id.login_submit:
                logger.logInfo("login_submit button clicked");
                attemptLogin();
                break;
            case R.id.login_forgot_password:
                logger.logInfo("login_forgot_password button clicked");
                i = new Intent(this, ForgotPasswordActivity.class);
                logger.logInfo("trying start forgotIntent activity");
                startActivity(i);
                logger.logInfo("forgotIntent activity successfully created");
                break;
            case R.id.login_alternate_google:
                // The Google web view is opened only when pickAccount() returns 0.
                if (pickAccount() == 0) {
                    logger.logInfo("login_alternate_google button clicked");
                    i = new Intent(this, WebViewActivity.class);
                    i.putExtra("oauth_provider", "google");
                    logger.logInfo("trying start GoogleAccount activity");
                    // Request code 1 brings the result back to onActivityResult, which logs in on
                    // RESULT_OK.
                    startActivityForResult(i, 1);
                    logger.logInfo("login with GoogleAccount activity successfully created");
                }
                break;
            case R.id.login_alternate_facebook:
                logger.logInfo("login_alternate_facebook button clicked");
                i = new Intent(this, WebViewActivity.class);
                i.putExtra("oauth_provider", "facebook");
                logger.logInfo("trying start FacebookAccount activity");
                startActivityForResult(i, 1);
                logger.logInfo("login with FacebookAccount activity successfully created");
                break;
            case R.id.login_create_account_button:
                logger.logInfo("login_create_account_button button clicked");
                i = new Intent(this, CreateAccountActivity.class);
                logger.logInfo("trying start createAccount activity");
                startActivityForResult(i, 1);
                logger.logInfo("createAccount activity successfully created");
                break;
            default:
                break;
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.no_internet_conn_available), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        logger.logInfo("<=");
    }

    @Override
    public final void onTransferDone(TransferInfo response) {
        // Only login responses are handled; others are ignored.
        if (response.action == TransferInfo.ACTION_LOGIN) {
            switch (response.state) {
            case TransferInfo.STATE_COMPLETE:
                // response received
                String json = new String(response.body);
                // A reply with "token" is stored and the account is fetched again, so the login
                // finishes on a later reply without "token".
                if (json.contains("token")) {
                    if (SafeBoxUtils.storeLoginFromJson(json)) {
                        pendingTask = transferManager.fetchAccount();
                    } else {
                        Toast.makeText(this, getString(R.string.bad_credentials), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // User properties are saved only when parsing succeeds; the login completes
                    // either way.
                    if (listManager.parseStorageInfo(json, false)) {
                        // save user properties to prefs;
                        app.prefs.edit().putString("USER_PROPERTIES", json).commit();
                    }

                    app.onLoginSuccess();
                    // Whole seconds from nanoseconds: a 2.5e9 ns login logs 2; the field is then
                    // reset to 0.
                    if (loginStartTime > 0) {
                        long duration = System.nanoTime() - loginStartTime;
                        loginStartTime = duration / 1000000000;
                    }
                    Log.d("change", "login duration: " + Long.toString(loginStartTime) + " second.");
                    loginStartTime = 0;

                    openMainScreen();
                }
                break;
            case 2:
                // unauthorized
                Toast.makeText(this, getString(R.string.bad_credentials), Toast.LENGTH_SHORT).show();
                break;
            case TransferInfo.STATE_ERROR_COMM:
                // connection error
                Toast.makeText(this, getString(R.string.bad_connection), Toast.LENGTH_SHORT).show();
                break;
            }
            // After each handled login state, including the token case that just reissued a fetch,
            // pendingTask is cleared and the progress dialog closed.
            if (pendingDialogId == 3) {
                pendingTask = null;
                dismissDialog(pendingDialogId);
                pendingDialogId = 0;
            }
        }
    }
}
