package com.lantavia.safebox;

import android.os.Bundle;
import android.webkit.WebView;

import java.util.Locale;

/**
 * Sign in through the web page of an outside provider ("google" or "facebook"); the page ends in
 * a redirect that LoginWebViewClient takes.
 */
public class WebViewActivity extends BaseActivity {

    Logger log = Logger.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_layout);
        String lang = Locale.getDefault().toString();
        // An empty locale, or one with only a country such as "_US", falls back to "EN".
        if (lang.length() == 0 || lang.startsWith("_")) {
            lang = "EN";
        }
        WebView web = (WebView) findViewById(R.id.web_view);
        web.getSettings().setJavaScriptEnabled(true);
        // Set before loadUrl, so LoginWebViewClient sees the redirect to AccountLinks.redirectUri.
        web.setWebViewClient(new LoginWebViewClient(this));
        web.loadUrl("https://account.example/lv2/account?type=" + getIntent().getStringExtra("oauth_provider")
                + "&redirect_uri=" + AccountLinks.redirectUri + "&lang=" + lang);
    }
}
