package com.lantavia.safebox;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * This media scan helper performs scanning of a given file.
 */
public final class MediaScanHelper implements MediaScannerConnection.MediaScannerConnectionClient {
    /** Scanner.*/
    private MediaScannerConnection scanner;
    /** Path to scan.*/
    private String path;
    /** Media type.*/
    private String mimeType;

    /**
     * Simple constructor.
     * @param context Context used to scan
     * @param toScanPath To be scanned path
     * @param mime Media type
     */
    public MediaScanHelper(final Context context, final String toScanPath, final String mime) {
        path = toScanPath;
        mimeType = mime;
        // The connection is built now but does not connect until startScan.
        scanner = new MediaScannerConnection(context, this);
    }

    /**
     * Start the scan.
     */
    public void startScan() {
        scanner.connect();
    }

    /**
     * Start scanning a file after connection is made with the media scanner service.
     */
    public void onMediaScannerConnected() {
        // The connection stays open until the scan completes, so that the scan is not cancelled.
        scanner.scanFile(path, mimeType);
    }

    /**
     * Disconnect once the scan completes.
     * @param s unused.
     * @param uri unused.
     */
    public void onScanCompleted(final String s, final Uri uri) {
        scanner.disconnect();
    }
}
