package com.lantavia.safebox;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * @brief WebViewClient used to trigger Progress Dialog.
 */
final class FeedbackWebViewClient extends WebViewClient {

    /** The base activity. */
    private FeedbackActivity activity;

    /**
     * Constructor.
     * @param parent base activity
     */
    FeedbackWebViewClient(final FeedbackActivity parent) {
        activity = parent;
    }

    @Override
    public void onReceivedError(final WebView view, final int code, final String description, final String failingUrl) {
        // Load errors are only logged; the progress indicator is left as it is.
        Log.d("BDSE", "code=" + code + " descrioption=" + description);
    }

    /**
     * Load the url in the web view to display the feedback site.
     * @param view web view
     * @param url the feedback url {@link String}
     * @return false
     */
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // The URL is loaded in this same web view instead of handing it to an external browser.
        view.loadUrl(url);
        return false;
    }

    /**
     * Make the progress indicator visible.
     * @param view web view
     * @param url the feedback url {@link String}
     * @param favicon favicon
     */
    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // Assumes the feedback activity layout contains progressWorkingInBackground; otherwise
        // findViewById returns null and this throws.
        View sview = activity.findViewById(R.id.progressWorkingInBackground);
        sview.setVisibility(View.VISIBLE);
    }

    /**
     * When page is fully loaded, then make the progress indicator invisible.
     * @param view web view
     * @param url the feedback url {@link String}
     */
    @Override
    public void onPageFinished(final WebView view, final String url) {
        View sview = activity.findViewById(R.id.progressWorkingInBackground);
        // GONE rather than INVISIBLE, so the indicator takes no layout space once loading ends.
        sview.setVisibility(View.GONE);
    }

}
