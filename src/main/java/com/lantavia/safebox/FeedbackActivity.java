/*
 * Opens an in-app web page for filing an issue, with JavaScript enabled and custom chrome and page
 * clients, passing the stored username and password hash as page parameters.
 */
package com.lantavia.safebox;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

public class FeedbackActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_layout);
        WebView mWeb = (WebView) findViewById(R.id.web_view);
        mWeb.getSettings().setJavaScriptEnabled(true);
        mWeb.setWebChromeClient(new FeedbackChromeClient(this));
        mWeb.setWebViewClient(new FeedbackWebViewClient(this));
        // Uri.encode percent-encodes the username so that characters such as "@" stay intact in
        // the page address.
        mWeb.loadUrl("https://my.account-portal.example/#page=beta.safebox.addissue&login=" + Uri.encode(SafeBoxUtils.username) + "&passmd5=" + SafeBoxUtils.passwordMd5);
    }
}
