/*
 * Checks the launcher entry: signed out it shows the sign-in form and starts nothing, signed in it
 * starts the file list, and a later launch shows kept files plus one added on the server
 * meanwhile.
 */
package com.lantavia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

public class StartTest extends AppTestSupport {

    @Test
    public void launchShowsSignInFormOrFileList() throws Exception {
        SafeBoxStart start = launch(SafeBoxStart.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertNotNull(start.findViewById(R.id.login_submit));
        assertEquals(null, shadowOf(start).getNextStartedActivity());

        signedIn();
        start = launch(SafeBoxStart.class, new Intent(Intent.ACTION_MAIN));
        assertEquals(MainListActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchAgainShowsKeptFilesAndCatchesUp() throws Exception {
        server.store(USER, "notes.txt", "hello".getBytes());
        waitForNames(openFileList(), "notes.txt");
        fileList.pause().stop().destroy();
        // Stored only after the list is destroyed, so it can appear only if the new list catches
        // up with the server.
        server.store(USER, "later.txt", "later".getBytes());

        SafeBoxStart start = launch(SafeBoxStart.class, new Intent(Intent.ACTION_MAIN));
        waitForNames(launch(MainListActivity.class, waitForStarted(start)), "later.txt", "notes.txt");
    }
}
