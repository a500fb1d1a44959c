/*
 * Covers the ways in from the start screen: password sign-in and its refusals, a device account,
 * account creation, password recovery, form text kept across recreation and the licence check.
 * type and submit are package-level so other tests can sign in the same way. Outcomes are read
 * through toasts, preferences, started intents and the shared server, and results between screens
 * are handed back by hand with receiveResult.
 */
package com.lantavia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import browser.FileBrowser;
import transfer.SafeBoxApi;
import transfer.TransferInfo;
import transfer.TransferListener;

public class SignInTest extends AppTestSupport {

    private SafeBoxStart start() {
        return launch(SafeBoxStart.class, new Intent(Intent.ACTION_MAIN));
    }

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Sets both fields directly and clicks submit; SettingsTest signs in through this too.
     */
    static void submit(SafeBoxStart start, String user, String password) {
        type(start, R.id.login_username, user);
        type(start, R.id.login_password, password);
        start.findViewById(R.id.login_submit).performClick();
    }

    @Test
    public void signInWithPasswordOpensFilesAndGettingStarted() throws Exception {
        SafeBoxStart start = start();
        submit(start, USER, PASSWORD);

        // A first sign-in starts the getting-started guide and then the file list, in that order.
        assertEquals(Arrays.asList(GettingStartedActivity.class.getName(), MainListActivity.class.getName()),
                waitForScreens(start));
        // Sign-in stores the flag, the user name and the raw properties, and the in-memory browser
        // gets a positive quota from the server.
        assertTrue(app.prefs.getBoolean("LOGGED_IN", false));
        assertEquals(USER, app.prefs.getString("USERNAME", null));
        assertTrue(app.prefs.getString("USER_PROPERTIES", "").contains(USER));
        assertTrue(FileBrowser.getInstance().storageQuota > 0);
    }

    @Test
    public void signInRefusesBadInputWrongPasswordAndNoNetwork() throws Exception {
        SafeBoxStart start = start();
        // The e-mail form is checked first, then an empty password, then the server's refusal of a
        // wrong one; none of them signs in.
        submit(start, "not-an-email", PASSWORD);
        waitForToast(start.getString(R.string.login_wrong_email));
        submit(start, USER, "");
        waitForToast(start.getString(R.string.login_password_missing));
        submit(start, USER, "wrong-password");
        waitForToast(start.getString(R.string.bad_credentials));
        assertFalse(app.prefs.getBoolean("LOGGED_IN", false));

        // With the network off, the attempt is refused before any screen is started.
        network(false);
        submit(start, USER, PASSWORD);
        waitForToast(start.getString(R.string.no_internet_conn_available));
        assertEquals(null, shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void signInWithDeviceAccount() throws Exception {
        // the host's part: a Google account on the device, and the token Google gives for it
        Account account = new Account("bob@gmail.example", "com.google");
        // Robolectric's account manager gets the account and a token for the contacts scope, and
        // the server is told which e-mail that token belongs to, so its google call answers with
        // that login.
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "oauth2:https://www.google.com/m8/feeds", "token-1");
        server.addGoogleToken("token-1", "bob@gmail.example");

        SafeBoxStart start = start();
        // The alternate button lists device accounts in a dialog; item 0 is the only account, and
        // the server creates it on first use.
        start.findViewById(R.id.login_alternate_google).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        assertTrue(waitForScreens(start).contains(MainListActivity.class.getName()));
        assertEquals("bob@gmail.example", app.prefs.getString("USERNAME", null));
    }

    @Test
    public void createAccountThenSignIn() throws Exception {
        SafeBoxStart start = start();
        start.findViewById(R.id.login_create_account_button).performClick();
        Intent request = shadowOf(start).getNextStartedActivityForResult().intent;
        CreateAccountActivity create = launch(CreateAccountActivity.class, request);

        // Each refused fill shows one message: a mismatched confirmation, a password under 6
        // characters, a password equal to the e-mail's local part, then an e-mail the server
        // already has.
        fill(create, "newuser@example.com", "goodpass1", "goodpass2");
        waitForToast(create.getString(R.string.create_pwd_doesnt_match));
        fill(create, "newuser@example.com", "short", "short");
        waitForToast(create.getString(R.string.create_pwd_too_short, 6));
        fill(create, "newuser@example.com", "newuser", "newuser");
        waitForToast(create.getString(R.string.pwd_cannot_eq_mail));
        fill(create, USER, "goodpass1", "goodpass1");
        waitForToast(create.getString(R.string.create_already_exists));
        // Refusals leave the form open; only the accepted fill finishes it with RESULT_OK, which
        // the start screen turns into a sign-in once it receives it.
        assertFalse(create.isFinishing());

        fill(create, "newuser@example.com", "goodpass1", "goodpass1");
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        shadowOf(start).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(waitForScreens(start).contains(MainListActivity.class.getName()));
        assertEquals("newuser@example.com", app.prefs.getString("USERNAME", null));
    }

    private static void fill(CreateAccountActivity create, String user, String password, String confirm) {
        type(create, R.id.create_username, user);
        type(create, R.id.create_password, password);
        type(create, R.id.create_confirm, confirm);
        create.findViewById(R.id.create_register).performClick();
    }

    @Test
    public void recoverPassword() throws Exception {
        SafeBoxStart start = start();
        start.findViewById(R.id.login_forgot_password).performClick();
        ForgotPasswordActivity forgot = launch(ForgotPasswordActivity.class, shadowOf(start).getNextStartedActivity());

        // An empty name is refused on the screen; an unknown login comes back from the server as
        // error=wrong_login and keeps the screen open; a known one finishes it after the sent
        // message.
        forgot.findViewById(R.id.forgot_password_submit).performClick();
        waitForToast(forgot.getString(R.string.forgot_password_empty_username));
        type(forgot, R.id.forgot_password_username, "nobody@example.com");
        forgot.findViewById(R.id.forgot_password_submit).performClick();
        waitForToast(forgot.getString(R.string.forgot_password_wrong_login));
        assertFalse(forgot.isFinishing());

        type(forgot, R.id.forgot_password_username, USER);
        forgot.findViewById(R.id.forgot_password_submit).performClick();
        waitForToast(forgot.getString(R.string.forgot_password_email_sent));
        assertTrue(forgot.isFinishing());
    }

    /** Saves the screen's state and makes it anew from that state; no view of theirs holds the focus. */
    private static <T extends Activity> T recreate(Class<T> type, Intent intent, int field, String text) {
        // The second instance is built from the same intent and given only the saved bundle, so
        // the typed text can return through the saved state alone.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        type(screen.get(), field, text);
        Bundle state = new Bundle();
        screen.saveInstanceState(state);
        return Robolectric.buildActivity(type, intent).setup(state).get();
    }

    @Test
    public void formsWithoutFocusedViewKeepTypedText() throws Exception {
        SafeBoxStart start = recreate(SafeBoxStart.class, new Intent(Intent.ACTION_MAIN), R.id.login_username, USER);
        assertEquals(USER, ((EditText) start.findViewById(R.id.login_username)).getText().toString());
        CreateAccountActivity create = recreate(CreateAccountActivity.class, new Intent(), R.id.create_username, "new@example.com");
        assertEquals("new@example.com", ((EditText) create.findViewById(R.id.create_username)).getText().toString());
        // The forgot-password screen must at least come up from an empty intent without finishing.
        assertFalse(Robolectric.buildActivity(ForgotPasswordActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void licenceCheckIsRefusedAndNotRecorded() throws Exception {
        // Collects only finished login-action transfers, which carry the licence check.
        final List<TransferInfo> checks = new ArrayList<TransferInfo>();
        SafeBoxApi.getInstance().addListener(new TransferListener() {
            public void onTransferDone(TransferInfo result) {
                if (result.action == TransferInfo.ACTION_GET_LOGIN) {
                    checks.add(result);
                }
            }

            public void onTransferProgress(TransferInfo result) {
            }
        });
        openFileList();
        waitFor(() -> !checks.isEmpty());
        // The server answers the licence path with 403, which reaches the app as an HTTP error
        // state, and no LAST_LICENSE_CHECK time is stored for it.
        assertEquals(TransferInfo.STATE_ERROR_HTTP, checks.get(0).state);
        assertFalse(app.prefs.contains("LAST_LICENSE_CHECK"));
    }
}
