/*
 * Drives the file list through a signed-in session against the test server: browsing, refreshing,
 * opening, downloading, sharing, deleting and creating folders. Most tests store files on the
 * server, open the list through openFileList, then poll with waitForNames or waitForToast, since
 * each action runs as a background request whose result reaches the main looper later. Options
 * menu items are chosen by numeric id, and context menu choices are built by hand with an
 * AdapterContextMenuInfo holding the row position, as no real long press happens.
 */
package com.lantavia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class FileJobsTest extends AppTestSupport {

    /**
     * Gives the root a docs folder and notes.txt, with docs holding report.txt and a sub folder;
     * the tests expect folders listed before files.
     */
    private void storeFiles() {
        server.store(USER, "docs/report.txt", "report".getBytes());
        server.store(USER, "docs/sub/deep.txt", "deep".getBytes());
        server.store(USER, "notes.txt", "hello".getBytes());
    }

    /** Opens the file list on the stored files' root folder. */
    private MainListActivity openStoredFiles() throws Exception {
        storeFiles();
        MainListActivity list = openFileList();
        waitForNames(list, "docs", "notes.txt");
        return list;
    }

    /**
     * Sends a full press, down then up, as a device would.
     */
    private static void back(MainListActivity list) {
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        list.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Chooses an item of the row's context menu. */
    private static void contextAction(MainListActivity list, String name, int itemId) {
        // The position is looked up by name when called, so it follows the current listing; an
        // unknown name gives -1.
        final int position = names(list).indexOf(name);
        list.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    @Test
    public void browseFoldersUpAndBack() throws Exception {
        MainListActivity list = openStoredFiles();

        tap(list, "docs");
        // A ".." row heads every folder below the root, but not the root itself.
        waitForNames(list, "..", "sub", "report.txt");
        tap(list, "sub");
        waitForNames(list, "..", "deep.txt");
        tap(list, "..");
        waitForNames(list, "..", "sub", "report.txt");
        // Back from docs returns to the root without finishing; only a second back at the root
        // finishes the activity.
        back(list);
        waitForNames(list, "docs", "notes.txt");
        assertFalse(list.isFinishing());
        back(list);
        assertTrue(list.isFinishing());
    }

    @Test
    public void emptyAccountShowsOverlay() throws Exception {
        MainListActivity list = openFileList();
        // With no stored files the list stays empty and an overlay view shows in its place.
        waitFor(() -> list.findViewById(R.id.empty_list_overlay).getVisibility() == View.VISIBLE);
        assertTrue(list.items.isEmpty());
    }

    @Test
    public void refreshShowsServerChanges() throws Exception {
        server.store(USER, "notes.txt", "hello".getBytes());
        server.store(USER, "old.txt", "old".getBytes());
        server.store(USER, "trip/photo.jpg", "jpeg".getBytes());
        MainListActivity list = openFileList();
        waitForNames(list, "trip", "notes.txt", "old.txt");

        server.store(USER, "new.txt", "new".getBytes());
        server.delete(USER, "old.txt");
        // Deleting trip removes the folder with its photo; menu item 1 fetches again, and the list
        // must then show just the server's current files.
        server.delete(USER, "trip");
        shadowOf(list).clickMenuItem(1);
        waitForNames(list, "new.txt", "notes.txt");
    }

    @Test
    public void openFileOffersViewerAndUploadsEdits() throws Exception {
        MainListActivity list = openStoredFiles();

        // With no app for text/plain the tap only raises a toast; the viewer installed next takes
        // file URIs, so the second tap offers a chooser whose target points at a local copy
        // holding the file's bytes.
        tap(list, "notes.txt");
        waitForToast(list.getString(R.string.no_app_available));

        installApp("com.example.viewer", Intent.ACTION_VIEW, "text/plain", "file");
        tap(list, "notes.txt");
        Intent chooser = waitForStarted(list);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File copy = new File(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());
        assertEquals("hello", new String(Files.readAllBytes(copy.toPath())));

        // the viewer changes the copy while the app is in the background
        fileList.pause().stop();
        try (FileOutputStream out = new FileOutputStream(copy)) {
            out.write("edited".getBytes());
        }
        waitFor(() -> list.pendingRemotePath != null);
        fileList.restart().start().resume();
        waitFor(() -> "edited".equals(new String(server.file(USER, "notes.txt"))));
    }

    @Test
    public void downloadShowsProgressThenDone() throws Exception {
        MainListActivity list = openStoredFiles();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Item 1 downloads into SafeBox/<user>/ on external storage; the five bytes of "hello"
        // mark the file as done, and the completion ticker replaces the starting notification
        // rather than adding a second one.
        contextAction(list, "notes.txt", 1);
        assertEquals(list.getString(R.string.downloading_item_starting, "notes.txt"),
                shadowOf(manager).getAllNotifications().get(0).tickerText.toString());
        File local = new File(Environment.getExternalStorageDirectory(), "SafeBox/" + USER + "/notes.txt");
        waitFor(() -> local.exists() && local.length() == 5);
        waitFor(() -> tickers().contains(list.getString(R.string.downloading_item_complete, "notes.txt")));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void shareOffersOtherAppsAndReportsMissingFile() throws Exception {
        MainListActivity list = openStoredFiles();
        installApp("com.example.mail", Intent.ACTION_SEND, "text/plain", null);

        // Item 2 shares a link: the chooser targets the mail app with an https text and no extra
        // initial intents. Once the file is gone from the server, the same action toasts a server
        // error and starts nothing.
        contextAction(list, "notes.txt", 2);
        Intent chooser = waitForStarted(list);
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail", target.getPackage());
        assertTrue(target.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://"));
        assertEquals(0, ((Object[]) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)).length);

        server.delete(USER, "notes.txt");
        contextAction(list, "notes.txt", 2);
        waitForToast(list.getString(R.string.error_communicating_with_server));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void deleteFileAndFolder() throws Exception {
        storeFiles();
        server.store(USER, "keep.txt", "keep".getBytes());
        MainListActivity list = openFileList();
        waitForNames(list, "docs", "keep.txt", "notes.txt");

        // Item 3 deletes; deleting docs also removes its nested files on the server.
        contextAction(list, "notes.txt", 3);
        waitForNames(list, "docs", "keep.txt");
        assertFalse(server.exists(USER, "notes.txt"));
        contextAction(list, "docs", 3);
        waitForNames(list, "keep.txt");
        assertFalse(server.exists(USER, "docs/sub/deep.txt"));
    }

    @Test
    public void newFolderRefusesEmptyAndExistingNames() throws Exception {
        MainListActivity list = openStoredFiles();

        // Item 5 opens the new-folder dialog. An empty name and "DOCS" both keep it open, so the
        // existing-name check ignores case; a fresh name closes it and the folder shows among the
        // others.
        shadowOf(list).clickMenuItem(5);
        EditText name = (EditText) list.newFolderDialog.findViewById(R.id.file_item_new_name);
        View create = list.newFolderDialog.findViewById(R.id.upload_create_folder);
        create.performClick();
        waitForToast(list.getString(R.string.new_folder_no_empty_name));
        name.setText("DOCS");
        create.performClick();
        waitForToast(list.getString(R.string.new_folder_already_exists));
        assertTrue(list.newFolderDialog.isShowing());

        name.setText("music");
        create.performClick();
        assertFalse(list.newFolderDialog.isShowing());
        waitForNames(list, "docs", "music", "notes.txt");
        assertTrue(server.exists(USER, "music"));
    }
}
