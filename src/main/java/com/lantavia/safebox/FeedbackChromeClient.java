package com.lantavia.safebox;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Chrome client logging web console messages.
 */
final class FeedbackChromeClient extends WebChromeClient {
    /** Feedback activity.*/
    private FeedbackActivity activity;

    /**
     * Constructor.
     * @param acti Feedback activity.
     */
    FeedbackChromeClient(final FeedbackActivity acti) {
        this.activity = acti;
    }

    /**
     * Web console message handler.
     * @param message The message to be handled.
     * @param lineNumber The line on which the message appears.
     * @param sourceID The source file.
     */
    public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
        Log.v("BDSE", "invoked: onConsoleMessage() - " + sourceID + ":" + lineNumber + " - " + message);
        // The superclass is still called after logging, unlike the ConsoleMessage overload below.
        super.onConsoleMessage(message, lineNumber, sourceID);
    }

    /**
     * Web console message handler.
     * @param cm The message to be handled.
     * @return true
     */
    public boolean onConsoleMessage(final ConsoleMessage cm) {
        Log.v("BDSE", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
        // Returning true marks the message as handled, so the web view does not log it again.
        return true;
    }
}
