/*
 * Exercises uploads from the device: one file into the folder the list shows, select-all, and a
 * file shared by another app. Device files are written under FileEntry.storageRoot, openUpload
 * browses into its Download folder, and each upload is checked on the server's stored bytes and
 * the notification tickers.
 */
package com.lantavia.safebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import browser.FileEntry;

public class UploadTest extends AppTestSupport {

    /** The host's part: a file on the device. */
    private static File deviceFile(String path, String content) throws Exception {
        // Paths are relative to the storage root the upload screen lists, so Download/a.txt shows
        // inside Download.
        File file = new File(FileEntry.storageRoot.path, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file;
    }

    /** Opens the upload screen from the file list's menu, in the folder "Download" of the device. */
    private ActivityController<UploadActivity> openUpload(MainListActivity list) throws Exception {
        shadowOf(list).clickMenuItem(0);
        Intent request = shadowOf(list).getNextStartedActivity();
        assertEquals("upload_file", request.getAction());
        ActivityController<UploadActivity> screen = control(UploadActivity.class, request);
        UploadActivity upload = screen.get();
        // The list loads in the background; the .. row shows the Download folder has been entered.
        waitFor(() -> names(upload).contains("Download"));
        tap(upload, "Download");
        waitFor(() -> names(upload).contains(".."));
        return screen;
    }

    /** Taps the file on the upload screen, which closes. */
    private static void uploadOne(ActivityController<UploadActivity> screen, String name) {
        // A single tap closes the screen at once; the upload itself is checked later on the
        // server.
        tap(screen.get(), name);
        assertTrue(screen.get().isFinishing());
        screen.pause();
    }

    @Test
    public void uploadOneFileIntoShownFolderAndRefusedUpload() throws Exception {
        server.store(USER, "docs/report.txt", "report".getBytes());
        deviceFile("Download/a.txt", "local a");
        deviceFile("Download/b.txt", "local b");
        MainListActivity list = openFileList();
        waitForNames(list, "docs");
        tap(list, "docs");
        // The upload goes to the folder the list shows, so a.txt must land at docs/a.txt.
        waitForNames(list, "..", "report.txt");

        uploadOne(openUpload(list), "a.txt");
        waitForNames(list, "..", "a.txt", "report.txt");
        assertArrayEquals("local a".getBytes(), server.file(USER, "docs/a.txt"));
        assertTrue(tickers().contains(list.getString(R.string.uploading_item_complete, "a.txt")));

        // A wrong cached hash fails the server's Basic check with 401, so this upload ends in the
        // error ticker.
        SafeBoxUtils.passwordMd5 = "not-the-password";
        uploadOne(openUpload(list), "b.txt");
        waitFor(() -> tickers().contains(list.getString(R.string.error_transferring_item, "b.txt")));
    }

    @Test
    public void selectAllUploadsEveryFile() throws Exception {
        deviceFile("Download/a.txt", "local a");
        deviceFile("Download/b.txt", "local b");
        ActivityController<UploadActivity> screen = openUpload(openFileList());
        UploadActivity upload = screen.get();
        // Three rows: .. and the two files.
        waitFor(() -> names(upload).size() == 3);

        upload.findViewById(R.id.upload_select).performClick();
        CheckBox all = (CheckBox) upload.findViewById(R.id.ckAll);
        assertEquals(View.VISIBLE, all.getVisibility());
        all.setChecked(true);
        // the rows already shown take the selection too: the files' boxes show, checked
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is the parent-folder row, so only rows 1 and 2 are checked.
        for (int row = 1; row < 3; row++) {
            CheckBox box = (CheckBox) upload.listView.getChildAt(row).findViewById(R.id.ckSelect);
            assertEquals(View.VISIBLE, box.getVisibility());
            assertTrue(box.isChecked());
        }
        upload.findViewById(R.id.upload_selected).performClick();
        assertTrue(upload.isFinishing());
        screen.pause();
        // Uploads from the root list land at root paths.
        waitFor(() -> server.exists(USER, "a.txt") && server.exists(USER, "b.txt"));
        assertArrayEquals("local b".getBytes(), server.file(USER, "b.txt"));
    }

    @Test
    public void fileSharedByAnotherAppLandsInRoot() throws Exception {
        File shared = deviceFile("DCIM/photo.jpg", "jpeg bytes");
        signedIn();
        // A SEND intent with a file URI makes the start screen pass it on as send_file; that
        // screen starts the list, closes, and the file lands at the root under its own name.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        SafeBoxStart start = launch(SafeBoxStart.class, send);
        Intent sendFile = waitForStarted(start);
        assertEquals("send_file", sendFile.getAction());

        SendFileActivity screen = launch(SendFileActivity.class, sendFile);
        assertEquals(MainListActivity.class.getName(), waitForStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        waitFor(() -> server.exists(USER, "photo.jpg"));
        assertArrayEquals("jpeg bytes".getBytes(), server.file(USER, "photo.jpg"));

        // a share whose content URI gives no file path opens the file list
        send.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.gallery/photos/1"));
        start = launch(SafeBoxStart.class, send);
        assertEquals(MainListActivity.class.getName(), waitForStarted(start).getComponent().getClassName());
    }
}
