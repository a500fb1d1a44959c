package com.lantavia.safebox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import browser.FileBrowser;
import browser.FileEntry;
import stubs.SafeBoxServer;
import transfer.SafeBoxApi;

/**
 * What every test needs: the stand-in server with one account, fresh app singletons, a device id,
 * and ways to wait for the app's background tasks and to follow the screens it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    static final String USER = "ann@example.com";
    static final String PASSWORD = "secret77";

    SafeBoxServer server;
    SafeBoxApplication app;
    ActivityController<MainListActivity> fileList;

    @Before
    public void setUpApp() throws Exception {
        server = SafeBoxServer.start();
        // Reset so that no account or file from an earlier test remains.
        server.reset();
        server.addAccount(USER, PASSWORD);
        // singletons live as long as the class loader: each test starts from new ones
        for (Class<?> type : new Class<?>[] { FileBrowser.class, SafeBoxApi.class }) {
            // Each singleton's static field must be named instance; a rename breaks every test.
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Static state outlives a test: the dialog id, the database and the account password are
        // cleared.
        BaseActivity.pendingDialogId = 0;
        SafeBoxUtils.database = null;
        SafeBoxUtils.accountPassword = "";
        app = (SafeBoxApplication) RuntimeEnvironment.getApplication();
        // the host's part: the device has an id
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Every test starts online on Wi-Fi.
        network(true);
    }

    /** The host's part: the device's Wi-Fi, connected or not, and no mobile data. */
    void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            // Only Wi-Fi can be up; mobile data is always disconnected.
            boolean up = connected && type == ConnectivityManager.TYPE_WIFI;
            NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up);
            // The type name is set apart, since newInstance takes no name.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(cm).setNetworkInfo(type, info);
        }
    }

    /** Lets the app's last requests and their follow-ups end, so that none reaches the next test. */
    @After
    public void settleTasks() throws Exception {
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // An array, so the lambda can count consecutive idle checks.
        final int[] quiet = { 0 };
        waitFor(() -> {
            boolean idle = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet[0] = idle ? quiet[0] + 1 : 0;
            // Idle has to hold on five checks in a row, at least 80 ms apart from the first, so a
            // follow-up that a task posts late is still caught.
            return quiet[0] >= 5;
        });
    }

    /** Runs the main looper until the condition holds, while background tasks go on. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 20 seconds with an AssertionError.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Main-thread work that background tasks posted runs before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the activity starts another screen, and returns that intent. */
    static Intent waitForStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so each started screen is
        // returned only once.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits until the activity starts other screens, and returns their class names, the last started first. */
    static List<String> waitForScreens(Activity activity) throws Exception {
        List<String> screens = new ArrayList<String>();
        // Keeps taking intents until none is left.
        for (Intent next = waitForStarted(activity); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            screens.add(next.getComponent().getClassName());
        }
        return screens;
    }

    /** Waits until a toast with this text shows. */
    static void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return control(type, intent).get();
    }

    static <T extends Activity> ActivityController<T> control(Class<T> type, Intent intent) {
        // Focus is set between create and start, once the views exist.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).create();
        // the host's part: the window's focused view, which Robolectric leaves to the test
        shadowOf(screen.get()).setCurrentFocus(screen.get().getWindow().getDecorView().findFocus());
        return screen.start().postCreate(null).resume().visible();
    }

    /** The preferences and session of a user who signed in before. */
    void signedIn() {
        SafeBoxUtils.username = USER;
        // The session holds the MD5 hex of the password, the same form the requests send.
        SafeBoxUtils.passwordMd5 = SafeBoxUtils.md5Hex(PASSWORD);
        app.onLoginSuccess();
        // With getting started off for this user, the start screen leads straight to the file
        // list.
        app.prefs.edit().putBoolean("SHOW_GETTING_STARTED" + USER, false).commit();
    }

    /** Starts the app signed in and returns the file list once it has fetched the files. */
    MainListActivity openFileList() throws Exception {
        signedIn();
        SafeBoxStart start = launch(SafeBoxStart.class, new Intent(Intent.ACTION_MAIN));
        // The intent the start screen fired is driven by hand, since Robolectric does not start
        // it.
        fileList = control(MainListActivity.class, waitForStarted(start));
        // The file list has fetched its files once JOURNAL_LAST_EVENT is stored.
        waitFor(() -> app.prefs.contains("JOURNAL_LAST_EVENT"));
        return fileList.get();
    }

    /** The names that a list screen shows, in order. */
    static List<String> names(BaseListActivity list) {
        List<String> names = new ArrayList<String>();
        for (Object entry : list.items) {
            names.add(((FileEntry) entry).name);
        }
        return names;
    }

    static void waitForNames(final BaseListActivity list, String... names) throws Exception {
        final List<String> expected = Arrays.asList(names);
        try {
            waitFor(() -> expected.equals(names(list)));
        } catch (AssertionError timeout) {
            assertEquals(expected, names(list));
        }
    }

    /** The ticker texts of the notifications that show. */
    List<String> tickers() {
        List<String> tickers = new ArrayList<String>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            tickers.add(notification.tickerText.toString());
        }
        return tickers;
    }

    /** Taps the row that shows this name. */
    static void tap(BaseListActivity list, String name) {
        int position = names(list).indexOf(name);
        // The row position doubles as the item id.
        list.listView.performItemClick(null, position, position);
    }

    /** The host's part: an installed app whose activity takes this action on this type. */
    static void installApp(String packageName, String action, String type, String scheme) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action, type);
        // Implicit intents only match filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(component);
        pm.addIntentFilterForActivity(component, filter);
    }
}
