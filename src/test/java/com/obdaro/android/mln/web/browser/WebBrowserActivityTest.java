/*
 * Runs WebBrowserActivity under Robolectric. setUp starts it with a VIEW intent whose data is URL,
 * then looks up its title, WebView and spinner. The tests then drive the shadow WebView's clients
 * and back-history flag by hand to check loading, title and back behaviour.
 */
package com.obdaro.android.mln.web.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.ExpirableActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The in-app browser opens the URL in its intent's data. */
@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityTest {
    /**
     * Used only as intent data and compared as text, because the shadow WebView records the loaded
     * URL but fetches nothing.
     */
    private static final String URL = "http://127.0.0.1:8089/web/events?zip=55401";
    AppHost host = new AppHost();
    WebBrowserActivity browser;
    TextView title;
    WebView web;
    View spinner;

    @Before
    public void setUp() throws Exception {
        // started as the app starts it for a link (e.g. a YouTube entry without YouTube)
        host.app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL), host.app, WebBrowserActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        browser = host.until(WebBrowserActivity.class);
        title = browser.findViewById(R.id.title);
        web = browser.findViewById(R.id.webView);
        spinner = browser.findViewById(R.id.loadingSpinner);
    }

    @Test
    public void opensTheGivenUrlAndShowsItsTitleOnceLoaded() {
        ShadowWebView shadow = shadowOf(web);
        assertEquals(URL, shadow.getLastLoadedUrl());
        assertEquals(URL, title.getText().toString());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Both callbacks are invoked by hand, because the shadow never calls its clients. The page
        // finishing hides the spinner, and the received title replaces the URL.
        shadow.getWebViewClient().onPageFinished(web, URL);
        shadow.getWebChromeClient().onReceivedTitle(web, "Events");
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals("Events", title.getText().toString());
    }

    @Test
    public void backGoesBackThroughThePagesBeforeLeaving() {
        ShadowWebView shadow = shadowOf(web);
        // With history available, back calls goBack once and the activity stays open.
        shadow.setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        // Without history the goBack count stays at 1, so back no longer steps through the
        // WebView. This test does not check finishing.
        shadow.setCanGoBack(false);
        browser.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
    }
}
