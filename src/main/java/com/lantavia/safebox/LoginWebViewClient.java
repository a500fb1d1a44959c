/*
 * Drives the login WebView of WebViewActivity. Each navigation is intercepted. A safeboxlogin
 * redirect is parsed into the shared SafeBoxUtils credentials, then authentication starts and the
 * activity closes. Any other URL is loaded into the same view. Load errors are only logged. Page
 * start and finish show and hide the activity's progress spinner, touching its visibility only
 * when it actually changes.
 */
package com.lantavia.safebox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import transfer.TransferInfo;

final class LoginWebViewClient extends WebViewClient {
    
    private WebViewActivity activity;

    LoginWebViewClient(WebViewActivity activity) {
        this.activity = activity;
    }

    /** Handle user interaction with the request page */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {

        activity.log.logInfo("=>");

        if (url.startsWith("safeboxlogin://redirect")) {

            // A fresh TransferInfo receives the parse result: login name in fileName, password MD5
            // in label and the outcome in state.
            TransferInfo tInfo = new TransferInfo();
            SafeBoxUtils.parseRedirectResponse(url, tInfo);

            // STATE_COMPLETE means parseRedirectResponse found a login. The stored password is only the
            // mask, while the real credential is the MD5 from the redirect.
            if (tInfo.state == TransferInfo.STATE_COMPLETE) {

                SafeBoxUtils.username = tInfo.fileName;
                SafeBoxUtils.passwordMd5 = tInfo.label;
                SafeBoxUtils.accountPassword = SafeBoxUtils.passwordMask;

                Log.d("BDS", "account username=" + SafeBoxUtils.username);
                activity.log.logInfo("account username=" + SafeBoxUtils.username);

                // RESULT_OK is set before finish so the caller receives it, and authenticate runs
                // only after the shared credentials are filled in.
                activity.setResult(Activity.RESULT_OK);

                activity.transferManager.authenticate((Context) activity);

                activity.finish();

            } else {

                Log.d("BDS", "create account failed " + Integer.toString(tInfo.state));
                activity.log.logError("login with account " + SafeBoxUtils.username + " failed " + Integer.toString(tInfo.state));

                activity.finish();
            }

        } else {
            activity.log.logInfo("trying loagUrl(ur), url = " + url);
            // Other URLs are loaded into this same WebView rather than leaving it.
            view.loadUrl(url);

        }

        activity.log.logInfo("<=");

        // the login redirect is handled above, so the WebView does not load it
        return url.startsWith("safeboxlogin://redirect");
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        
        activity.log.logInfo("error received: " + description);
        activity.log.logInfo("failingURL: " + failingUrl);

        Log.d("change", "failingURL: " + failingUrl);
        Log.d("change", "error received: " + description);
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {

        // Checking first avoids a log line and a redundant visibility change when several page
        // starts arrive in a row.
        if (activity.findViewById(R.id.progressWorkingInBackground).getVisibility() != View.VISIBLE) {
            activity.log.logInfo("display spinner");
            activity.findViewById(R.id.progressWorkingInBackground).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {

        if (activity.findViewById(R.id.progressWorkingInBackground).getVisibility() != View.GONE) {
            activity.log.logInfo("hide spinner");
            activity.findViewById(R.id.progressWorkingInBackground).setVisibility(View.GONE);
        }

    }

}
