package com.lantavia.safebox;

import android.os.FileObserver;

import transfer.TransferInfo;

/**
 * Observer for a file edited by the user. When the file is modified, its transfer paths are
 * recorded in the activity.
 */
final class FileChangeObserver
extends FileObserver {

    /**
     * Listener activity.
     */
    private BaseListActivity activity;
    /**
     * File path context.
     */
    private TransferInfo pathInfo;

    /**
     * Constructor.
     * @param ctx Listener activity.
     * @param path File path.
     * @param p Context.
     */
    FileChangeObserver(final BaseListActivity ctx, final String path, final TransferInfo p) {
        // The observer only reports events once startWatching is called by the code that created
        // it.
        super(path);
        activity = ctx;
        pathInfo = p;
    }

    /**
     * Event handling method.
     * @param event Event mask, file modified
     * @param s Path of the affected file.
     */
    @Override
    public void onEvent(final int event, final String s) {
        // Only exact MODIFY events count; a mask with other bits set alongside MODIFY is ignored.
        if (event == FileObserver.MODIFY) {
            // The recorded local and remote paths tell the activity which edited file is pending
            // upload.
            activity.pendingLocalPath = pathInfo.localPath;
            activity.pendingRemotePath = pathInfo.path;
        }
    }
}
