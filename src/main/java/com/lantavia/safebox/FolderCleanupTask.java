/*
 * Runs on an AsyncTask worker thread, reading the first parameter as a directory path string and
 * recursively emptying that directory through SafeBoxUtils.deleteDirectoryContents; it returns
 * null.
 */
package com.lantavia.safebox;

import android.os.AsyncTask;

import java.io.File;

final class FolderCleanupTask extends AsyncTask {
    
    private SafeBoxApplication application;

    FolderCleanupTask(SafeBoxApplication application) {
        this.application = application;
    }

    @Override
    protected final Object doInBackground(Object[] params) {

        String filePath = (String) params[0];
        
        SafeBoxUtils.deleteDirectoryContents(new File(filePath));
        
        return null;

    }

}
