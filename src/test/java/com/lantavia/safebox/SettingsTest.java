/*
 * Drives the settings screen and the screens it opens, using Robolectric shadows against the
 * shared server and preferences from the base class. Each test reaches settings from the file
 * list's menu through openSettings, which also keeps the request intent so the settings result can
 * later be handed back to the list. Row helpers build a row straight from the list adapter, so a
 * button's tag must also be its row position. Results between screens are passed by hand with
 * receiveResult rather than arriving on their own.
 */
package com.lantavia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import browser.FileBrowser;

public class SettingsTest extends AppTestSupport {

    /**
     * The intent the file list started for settings, saved by openSettings so that
     * unlinkClearsEverythingAndShowsSignIn can return the settings result to the list under the
     * same request.
     */
    private Intent settingsRequest;

    /** Opens the settings from the file list's menu. */
    private SettingsActivity openSettings(MainListActivity list) {
        // Menu item 4 is expected to start the intent with action goto_settings, and the assertion
        // below fails at once if the menu order changes.
        shadowOf(list).clickMenuItem(4);
        settingsRequest = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals("goto_settings", settingsRequest.getAction());
        return launch(SettingsActivity.class, settingsRequest);
    }

    /**
     * Treats the first child of the content frame as the settings ListView and asks its adapter
     * for a new view at this position with no recycled view, so a row can be read even if the list
     * was never laid out.
     */
    private static View row(SettingsActivity settings, int position) {
        ListView list = (ListView) ((android.view.ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(SettingsActivity settings, int position) {
        return ((TextView) row(settings, position).findViewById(R.id.settings_simple_item)).getText().toString();
    }

    /** Clicks the settings button that the adapter tags with this number. */
    private static void clickButton(SettingsActivity settings, int tag) {
        // The tag doubles as the row position; a row without a settings_button view is clicked as
        // a whole.
        View button = row(settings, tag).findViewById(R.id.settings_button);
        (button != null ? button : row(settings, tag)).performClick();
    }

    private static String buttonText(SettingsActivity settings, int tag) {
        return ((TextView) row(settings, tag).findViewById(R.id.settings_button)).getText().toString();
    }

    /** Types a passcode's digits into the screen's fields, from the first one on. */
    private static void typeCode(PasscodeActivity passcode, String digits, int firstField) {
        // Fields 0 to 3 are the first entry and 4 to 7 the confirmation, so firstField 4 with four
        // digits fills the second row; firstField plus the digit count must stay within 8.
        int[] ids = { R.id.passcode_first_1, R.id.passcode_first_2, R.id.passcode_first_3, R.id.passcode_first_4,
                R.id.passcode_second_1, R.id.passcode_second_2, R.id.passcode_second_3, R.id.passcode_second_4 };
        for (int i = 0; i < digits.length(); i++) {
            ((EditText) passcode.findViewById(ids[firstField + i])).setText(digits.substring(i, i + 1));
        }
    }

    @Test
    public void settingsShowAccountStorageAndVersion() throws Exception {
        // 2048 bytes are stored before sign-in so the storage row has some usage to report.
        server.store(USER, "notes.txt", new byte[2048]);
        SafeBoxStart start = launch(SafeBoxStart.class, new Intent(Intent.ACTION_MAIN));
        SignInTest.submit(start, USER, PASSWORD);
        waitForScreens(start);
        SettingsActivity settings = openSettings(launch(MainListActivity.class, new Intent()));

        assertEquals("E-mail: " + USER, rowText(settings, 1));
        // The server's quota of 2 * 1024 * 1024 KB is expected to show as 2048.0 MB, and the 2 KB
        // in use (bytes rounded up to whole KB) as 1%.
        assertEquals("1% of 2048.0 MB used", rowText(settings, 2));
        // Rows 1, 2 and 6 are the e-mail, storage and version rows, in the adapter's fixed order.
        assertEquals("Version 1.0", rowText(settings, 6));
    }

    @Test
    public void passcodeSetAskedAtStartThenDisabled() throws Exception {
        SettingsActivity settings = openSettings(openFileList());
        // Until a passcode exists, row 3's button shows the set label; it switches to the edit
        // label only after settings receives the OK result.
        assertEquals(settings.getString(R.string.settings_passcode_button), buttonText(settings, 3));
        clickButton(settings, 3);
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        PasscodeActivity passcode = launch(PasscodeActivity.class, request);
        // The same four digits in both rows confirm the code, and saving stores it as the int 1234
        // under PASSCODE.
        typeCode(passcode, "1234", 0);
        typeCode(passcode, "1234", 4);
        passcode.findViewById(R.id.passcode_save_button).performClick();
        assertEquals(1234, app.prefs.getInt("PASSCODE", -1));
        shadowOf(settings).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(settings.getString(R.string.settings_passcode_edit_button), buttonText(settings, 3));

        // the app starts again: the passcode is asked first
        ActivityController<SafeBoxStart> start = control(SafeBoxStart.class, new Intent(Intent.ACTION_MAIN));
        // With PASSCODE stored, the start screen first starts a check request and stays open to
        // wait for its result.
        Intent check = shadowOf(start.get()).getNextStartedActivity();
        assertEquals("check", check.getAction());
        assertFalse(start.get().isFinishing());
        // The start screen is paused while the check screen is shown and resumed only after its
        // result arrives.
        start.pause();
        ActivityController<PasscodeActivity> askedScreen = control(PasscodeActivity.class, check);
        PasscodeActivity asked = askedScreen.get();
        // One wrong four-digit entry uses one attempt, leaving 4 of the 5 that the next test
        // exhausts.
        typeCode(asked, "9999", 0);
        waitForToast(asked.getString(R.string.passcode_attempts_remaining, 4));
        // A non-digit is refused with a message of its own.
        typeCode(asked, "x", 0);
        waitForToast(asked.getString(R.string.use_only_nums));
        // leaving midway drops the digits typed so far
        typeCode(asked, "12", 0);
        askedScreen.pause().resume();
        typeCode(asked, "1234", 0);
        // The right code finishes the check screen without any save click; after the OK result and
        // a resume, the start screen goes on to the file list.
        assertTrue(asked.isFinishing());
        shadowOf(start.get()).receiveResult(check, Activity.RESULT_OK, null);
        start.resume();
        assertTrue(waitForScreens(start.get()).contains(MainListActivity.class.getName()));

        // Disabling from the same row removes the PASSCODE key entirely rather than storing
        // another value.
        clickButton(settings, 3);
        PasscodeActivity change = launch(PasscodeActivity.class, shadowOf(settings).getNextStartedActivityForResult().intent);
        change.findViewById(R.id.passcode_disable_button).performClick();
        assertFalse(app.prefs.contains("PASSCODE"));
    }

    @Test
    public void passcodeAskedOnReturnAndFiveWrongSignOut() throws Exception {
        openFileList();
        // The passcode is written after the list is open, so only the stop, restart and resume of
        // the list can raise the check, which the list starts for a result.
        app.prefs.edit().putInt("PASSCODE", 4321).commit();
        fileList.pause().stop();
        fileList.restart().start().resume();
        Intent check = shadowOf(fileList.get()).getNextStartedActivityForResult().intent;
        assertEquals("check", check.getAction());

        PasscodeActivity asked = launch(PasscodeActivity.class, check);
        // Five entries of 1111 against 4321 use up every attempt.
        for (int attempt = 0; attempt < 5; attempt++) {
            typeCode(asked, "1111", 0);
        }
        waitForToast(asked.getString(R.string.passcode_expired_attempts));
        // Result code 3 comes with LOGGED_IN no longer true; handed back to the list, it makes the
        // list finish.
        assertEquals(3, shadowOf(asked).getResultCode());
        assertFalse(app.prefs.getBoolean("LOGGED_IN", false));
        shadowOf(fileList.get()).receiveResult(check, 3, null);
        assertTrue(fileList.get().isFinishing());
    }

    @Test
    public void unlinkClearsEverythingAndShowsSignIn() throws Exception {
        // One file of each kind unlink must remove: a downloaded copy under the user's SafeBox
        // folder on external storage and a page in the app's cache directory.
        server.store(USER, "notes.txt", "hello".getBytes());
        MainListActivity list = openFileList();
        waitForNames(list, "notes.txt");
        File copy = new File(Environment.getExternalStorageDirectory(), "SafeBox/" + USER + "/notes.txt");
        copy.getParentFile().mkdirs();
        copy.createNewFile();
        File cached = new File(app.getCacheDir(), "page.html");
        cached.createNewFile();

        SettingsActivity settings = openSettings(list);
        // Row 4 is unlink: settings finishes with result code 4 and starts the sign-in screen.
        clickButton(settings, 4);
        assertEquals(4, shadowOf(settings).getResultCode());
        assertEquals(SafeBoxStart.class.getName(), waitForStarted(settings).getComponent().getClassName());
        // Only the copy's removal is polled for; the cache file, database, preferences and
        // in-memory file list are expected to be gone already.
        waitFor(() -> !copy.exists());
        assertFalse(cached.exists());
        assertFalse(app.getDatabasePath(DbConfig.DATABASE_NAME).exists());
        assertFalse(app.prefs.contains("USERNAME"));
        // With default true this passes only if LOGGED_IN is stored as false, not merely removed.
        assertFalse(app.prefs.getBoolean("LOGGED_IN", true));
        assertTrue(FileBrowser.getInstance().items.isEmpty());
        // Result 4, returned under the saved settingsRequest, makes the list finish, and a new
        // start screen shows the sign-in form again.
        shadowOf(list).receiveResult(settingsRequest, 4, null);
        assertTrue(list.isFinishing());
        assertTrue(launch(SafeBoxStart.class, new Intent()).findViewById(R.id.login_submit).isShown());
    }

    /**
     * A down at x 400, a move to 250 and an up at 50 on one y, over 100 ms, make a 350-pixel fling
     * to the left.
     */
    private static void swipeLeft(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 250, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 300, 0));
    }

    /**
     * Index of the first page dot whose drawable came from getting_started_active, or -1 when none
     * does; after one swipe it should be 1.
     */
    private static int activePage(GettingStartedActivity screen) {
        int[] ids = { R.id.imgPag1, R.id.imgPag2, R.id.imgPag3, R.id.imgPag4 };
        for (int i = 0; i < ids.length; i++) {
            ImageView page = (ImageView) screen.findViewById(ids[i]);
            if (shadowOf(page.getDrawable()).getCreatedFromResId() == R.drawable.getting_started_active) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void gettingStartedSwipesThroughFourPagesOnce() throws Exception {
        MainListActivity list = openFileList();
        // Removing the per-user key makes the guide act as unseen.
        app.prefs.edit().remove("SHOW_GETTING_STARTED" + USER).commit();
        shadowOf(list).clickMenuItem(3);
        GettingStartedActivity guide = launch(GettingStartedActivity.class, shadowOf(list).getNextStartedActivity());
        // Three swipes move from page 0 to page 3, each checked on both the flipper's child and
        // the highlighted dot; a fourth swipe on the last page finishes the guide.
        for (int page = 1; page < 4; page++) {
            swipeLeft(guide.viewFlipper);
            assertEquals(page, guide.viewFlipper.getDisplayedChild());
            assertEquals(page, activePage(guide));
        }
        assertFalse(guide.isFinishing());
        swipeLeft(guide.viewFlipper);
        assertTrue(guide.isFinishing());
        // Default true means the key must have been written as false.
        assertFalse(app.prefs.getBoolean("SHOW_GETTING_STARTED" + USER, true));
    }

    @Test
    public void feedbackPageCarriesTheLogin() throws Exception {
        SettingsActivity settings = openSettings(openFileList());
        // Row 10 opens feedback, whose loaded URL must carry the URL-encoded login and the
        // password's MD5 hex.
        clickButton(settings, 10);
        FeedbackActivity feedback = launch(FeedbackActivity.class, shadowOf(settings).getNextStartedActivity());
        String url = shadowOf((WebView) feedback.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url.contains("login=" + Uri.encode(USER) + "&passmd5=" + SafeBoxUtils.md5Hex(PASSWORD)));
    }
}
