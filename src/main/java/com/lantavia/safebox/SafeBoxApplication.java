/*
 * Holds process-wide state for the app: the "SafeBoxPrefs" preferences, the login flag, external
 * storage flags, the last activity name and the pending passcode-check flag. onCreate sets the
 * static instance, loads the saved user name and password MD5 into SafeBoxUtils, and registers a
 * receiver for media mount and removal. onLoginSuccess persists the credentials and creates the
 * Files table; logout undoes this by clearing login keys, dropping and deleting the database,
 * clearing the web cache, cleaning the user's folder and blanking the credentials. getUserAgent
 * builds its string once and reuses it.
 */
package com.lantavia.safebox;

import static org.acra.ReportField.*;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.util.Locale;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import browser.FileBrowser;
import browser.FileEntry;

/**
 * Crash reports are sent without asking the user (SILENT mode) and carry only the listed fields.
 */
@ReportsCrashes(formKey = "", formUri = "http://reports.example/errors", mode = ReportingInteractionMode.SILENT, customReportContent = {
        REPORT_ID, APP_VERSION_CODE, APP_VERSION_NAME, PACKAGE_NAME, FILE_PATH, PHONE_MODEL, BRAND, PRODUCT,
        ANDROID_VERSION, BUILD, TOTAL_MEM_SIZE, AVAILABLE_MEM_SIZE, CUSTOM_DATA, IS_SILENT, STACK_TRACE,
        INITIAL_CONFIGURATION, CRASH_CONFIGURATION, DISPLAY, USER_APP_START_DATE, USER_CRASH_DATE, DUMPSYS_MEMINFO,
        DEVICE_ID, INSTALLATION_ID, DEVICE_FEATURES, ENVIRONMENT, SHARED_PREFERENCES, SETTINGS_SYSTEM, SETTINGS_SECURE })
public class SafeBoxApplication extends Application {

    // Assigned in onCreate; getInstance returns null before that.
    private static SafeBoxApplication instance = null;

    // Same preferences file that the activities open by name.
    public SharedPreferences prefs;
    private BroadcastReceiver mediaReceiver;

    // In-memory flag that onCreate resets to false; the activities shown read the persisted
    // LOGGED_IN preference instead.
    private boolean loggedIn = false;
    public NotificationManager notificationManager = null;

    public FileEntry pendingEntry = null;

    public String lastActivityName = null;

    // Set by SafeBoxStart when it starts the passcode check; while true its onResume does not
    // route anywhere. logout resets it.
    public boolean passcodeCheckPending = false;

    // Both storage flags are recomputed by updateStorageState from the current external storage
    // state.
    private boolean storageAvailable = false;
    private boolean storageWritable = false;

    private Activity[] activities = null;

    // Built on the first getUserAgent call and reused.
    private String userAgent = null;

    private boolean initialized = false;

    @Override
    public void onCreate() {
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        super.onCreate();

        instance = this;

        prefs = getSharedPreferences("SafeBoxPrefs", MODE_PRIVATE);
        // Empty strings stand for no saved user.
        SafeBoxUtils.username = prefs.getString("USERNAME", "");
        SafeBoxUtils.passwordMd5 = prefs.getString("PASSWORD_MD5", "");

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        updateStorageState();

        // The receiver is built with this application and listens for media mounted and removed
        // broadcasts.
        mediaReceiver = new MediaMountReceiver(this);
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        registerReceiver(mediaReceiver, mediaFilter);

        updateStorageState();

        loggedIn = false;
    }

    public final String getUserAgent() {
        if (userAgent == null) {
            String version = "1.0.0";
            String ostype = "Android";
            String product = "Standalone";
            String osver = android.os.Build.VERSION.RELEASE;
            // If the package lookup throws, the version stays "1.0.0". Result shape:
            // "PRODUCT=Standalone;PRODUCTVER=<versionName>;OS=Android;OSVER=<release>;OSTYPE=arm;".
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                version = pInfo.versionName;
            } catch (Exception e) {
            }

            StringBuilder ua = new StringBuilder();
            ua.append("PRODUCT=")
                    .append(product)
                    .append(";PRODUCTVER=")
                    .append(version)
                    .append(";OS=")
                    .append(ostype)
                    .append(";OSVER=")
                    .append(osver)
                    .append(";OSTYPE=")
                    .append("arm")
                    .append(";");

            userAgent = ua.toString();
        }
        return userAgent;
    }

    public static SafeBoxApplication getInstance() {
        return instance;
    }

    public final SQLiteDatabase openDatabase(String dbPath) {
        // Creates the file if needed; every open sets version 1, the default locale and locking
        // on.
        SQLiteDatabase sqlDB = openOrCreateDatabase(dbPath, SQLiteDatabase.CREATE_IF_NECESSARY, null);
        sqlDB.setVersion(1);
        sqlDB.setLocale(Locale.getDefault());
        sqlDB.setLockingEnabled(true);
        return sqlDB;
    }

    // Expects SafeBoxUtils.username and passwordMd5 to be set already, as attemptLogin does before
    // the account fetch.
    public final void onLoginSuccess() {

        loggedIn = true;
        prefs.edit().putBoolean("LOGGED_IN", loggedIn)
                .putString("USERNAME", SafeBoxUtils.username)
                .putString("PASSWORD_MD5", SafeBoxUtils.passwordMd5).commit();

        createDatabase();
    }

    public final void createDatabase() {
        Log.d("sqlite", "creating database and table");
        SafeBoxUtils.database = openDatabase(DbConfig.DATABASE_NAME);

        // The path is stored under dbPath; SafeBoxStart creates the database again only when this
        // key is missing, and logout reopens from it.
        prefs.edit().putString("dbPath", SafeBoxUtils.database.getPath()).commit();
        Log.d("change", "location: " + SafeBoxUtils.database.getPath());
        // fullPath is UNIQUE, so one row per path in the Files table.
        String createTable = "(id INTEGER PRIMARY KEY AUTOINCREMENT, fName TEXT, fullPath TEXT NOT NULL UNIQUE,"
                + "parentPath TEXT,timestamp INTEGER, isFolder BIT) ";

        SafeBoxUtils.createTable("Files ", createTable);
    }

    public final void logout() {
        loggedIn = false;

        // dbPath is not among the removed keys, so the reopen below can still read it.
        prefs.edit().putBoolean("LOGGED_IN", loggedIn).remove("USERNAME").remove("PASSWORD_MD5")
                .remove("LATEST_FILE_LIST").remove("PASSCODE").remove("USER_PROPERTIES")
                .remove("LAST_LICENSE_CHECK").remove("PASSCODE_ATTEMPTS")
                .remove("JOURNAL_LAST_EVENT").commit();

        Log.d("change", "location: " + SafeBoxUtils.database.getPath());
        // clean db
        if (SafeBoxUtils.database.isOpen() == false) {
            // A closed handle is reopened from the stored path so the table can be dropped before
            // the file is deleted.
            SafeBoxUtils.database = this.openDatabase(prefs.getString("dbPath", null));
        }
        SafeBoxUtils.dropTable("Files ");
        Log.d("sqlite", "deleting database");
        SafeBoxUtils.database.close();
        this.deleteDatabase(DbConfig.DATABASE_NAME);

        // clear web cache
        SafeBoxUtils.clearWebCache(this);

        // clean crypted files directory
        String path = android.os.Environment.getExternalStorageDirectory() + "/SafeBox/" + SafeBoxUtils.username + "/";
        FolderCleanupTask cf = new FolderCleanupTask(this);
        cf.execute(path);

        SafeBoxUtils.username = "";
        SafeBoxUtils.accountPassword = "";
        SafeBoxUtils.passwordMd5 = "";
        // Lets SafeBoxStart route normally on its next resume.
        passcodeCheckPending = false;
        FileBrowser.getInstance().reset();
    }

    // Mounted gives readable and writable, read-only mounted gives readable only, any other state
    // gives neither.
    final void updateStorageState() {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            storageWritable = true;
            storageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            storageAvailable = true;
            storageWritable = false;
        } else {
            // NO access
            storageWritable = false;
            storageAvailable = false;
        }
    }
}
