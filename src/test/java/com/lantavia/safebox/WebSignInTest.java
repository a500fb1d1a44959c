/*
 * Tests sign-in through a provider's web page: a start-form button starts the web screen for a
 * result with the provider in oauth_provider, and the page's final redirect is fed to its
 * WebViewClient. A redirect with login and passmd5 finishes with RESULT_OK and signs in; one with
 * an error finishes with RESULT_CANCELED and leaves no user.
 */
package com.lantavia.safebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;

public class WebSignInTest extends AppTestSupport {

    /** Clicks a provider's button on the sign-in form and opens the web page it asks for. */
    private WebViewActivity openPage(SafeBoxStart start, int button, String provider) {
        start.findViewById(button).performClick();
        Intent request = shadowOf(start).getNextStartedActivityForResult().intent;
        assertEquals(provider, request.getStringExtra("oauth_provider"));
        WebViewActivity web = launch(WebViewActivity.class, request);
        assertTrue(shadowOf(page(web)).getLastLoadedUrl().startsWith("https://account.example/lv2/account?type="
                + provider + "&redirect_uri=" + AccountLinks.redirectUri));
        return web;
    }

    private static WebView page(WebViewActivity web) {
        return (WebView) web.findViewById(R.id.web_view);
    }

    /** The page's part: it ends in a redirect to this address. */
    private static void redirect(WebViewActivity web, String url) {
        // Robolectric's WebView loads nothing, so the redirect goes to the screen's WebViewClient
        // directly, as a navigation would.
        shadowOf(page(web)).getWebViewClient().shouldOverrideUrlLoading(page(web), url);
    }

    @Test
    public void facebookPageRedirectSignsIn() throws Exception {
        SafeBoxStart start = launch(SafeBoxStart.class, new Intent(Intent.ACTION_MAIN));
        WebViewActivity web = openPage(start, R.id.login_alternate_facebook, "facebook");
        redirect(web, "safeboxlogin://redirect#login=" + USER + "&passmd5=" + SafeBoxUtils.md5Hex(PASSWORD));
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        // Peeked, not taken, so the same intent serves as the request key for receiveResult.
        shadowOf(start).receiveResult(shadowOf(start).peekNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(waitForScreens(start).contains(MainListActivity.class.getName()));
        assertEquals(USER, app.prefs.getString("USERNAME", null));
    }

    @Test
    public void googlePageWithoutDeviceAccountAndRefusedRedirect() throws Exception {
        SafeBoxStart start = launch(SafeBoxStart.class, new Intent(Intent.ACTION_MAIN));
        // With no device account set up, this button opens the web page instead of the account
        // dialog.
        WebViewActivity web = openPage(start, R.id.login_alternate_google, "google");
        redirect(web, "safeboxlogin://redirect#error=user_refused");
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        assertFalse(app.prefs.getBoolean("LOGGED_IN", false));
        assertEquals("", SafeBoxUtils.username);
    }
}
