/*
 * Robolectric tests drive the app through an AppHost, which launches screens, steps the main
 * looper, waits on conditions and records both the requests reaching a local test server and the
 * intents that leave the app. Each test launches the loading screen and checks what start-up
 * leaves behind: stored preferences, database rows, metric and ad requests, dialogs, and the
 * screen it ends on. Tests that stop the server bring it back through AppHost.server() in a
 * finally block, so the remaining steps and later tests still have it even when an assertion
 * fails.
 */
package com.obdaro.android.mln.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Button;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.ContentService;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Start-up, start-up failure and retry, the update check and the app-open ad. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
    /**
     * JUnit builds a new test instance for each test method, so every test gets its own host.
     */
    AppHost host = new AppHost();

    private Dialog shownDialog() {
        // The result of host.until is ignored here. After the 180000 ms limit the method returns
        // whatever dialog came last, which may be null or already hidden, and the caller's checks
        // then fail on that.
        host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 180000);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startUpFetchesSettingsContentImagesAndBreakingNewsThenOpensFrontPage() throws Exception {
        // launch returns the first screen, which must be the loading screen showing its splash
        // logo.
        assertTrue(host.launch() instanceof LoadingActivity);
        assertNotNull(host.top().findViewById(R.id.splashLogo));
        host.toFrontPage();
        // the server's latest_version equals the app's, so no update dialog came up
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Start-up stores the downloaded settings in the app's shared preferences. The debug flag
        // is read with a default of true, so the false check proves a stored false rather than a
        // missing key.
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(host.app);
        assertEquals("Obdaro News", prefs.getString(MLNSettings.APP_NAME_KEY, null));
        assertEquals("1", prefs.getString(MLNSettings.AD_FILL_OPTION_KEY, null));
        assertTrue(prefs.getString(MLNSettings.CONTENT_FEEDS_INDEX_URL_KEY, "").endsWith("/content/534/index.json"));
        // The float is compared within 0.0001, so small rounding in storage does not fail the
        // check.
        assertEquals(44.9778f, prefs.getFloat(MLNSettings.DEFAULT_LATITUDE_KEY, 0), 0.0001f);
        assertFalse(prefs.getBoolean(MLNSettings.DEBUG_KEY, true));

        // The helper from OpenHelperManager is released in the finally block, so each getHelper
        // here is paired with exactly one releaseHelper, even when a check fails.
        MLNDatabaseHelper db = OpenHelperManager.getHelper(host.app, MLNDatabaseHelper.class);
        try {
            List<String> names = new ArrayList<>();
            for (Category c : db.getCategoryDao().queryForAll()) {
                names.add(c.getName());
            }
            // the category that is not live is left out
            assertEquals(Arrays.asList("Breaking News", "News", "Video", "Photos", "Weather", "Radio", "Community"), names);
            // the image index gave the subcategory its description and picture
            Subcategory local = db.getSubcategoryDao().queryForSubcategory("5342", "53421");
            // Only the image index supplies this description and picture, so these checks show
            // that the index was merged into the stored subcategory.
            assertEquals("What happened around town", local.getDescription());
            assertTrue(local.getImageUrl().endsWith("/img/skyline.png"));
            // a subcategory for another device is left out
            assertNull(db.getSubcategoryDao().queryForSubcategory("5342", "53423"));
            List<String> headlines = new ArrayList<>();
            for (Article a : db.getSubcategoryDao().queryForSubcategory("5341", "53411").getArticles()) {
                headlines.add(a.getTitle());
            }
            // The ticker subcategory keeps its articles in feed order, and the two titles must
            // match that order exactly.
            assertEquals(Arrays.asList("Storm warning until 9 PM", "Lake Street closed at 5th Avenue"), headlines);
        } finally {
            OpenHelperManager.releaseHelper();
        }

        // MetricsService set a run id and sent it with the generic metric
        assertTrue(host.until(() -> MobileLocalNews.getRunId(host.app) != null, 60000));
        String runId = MobileLocalNews.getRunId(host.app);
        // Matching on the run id ties the generic metric to this launch, not to a request left
        // over from an earlier test on the same server.
        assertTrue(host.until(() -> AppHost.server().requests("generic").stream()
                .anyMatch(q -> runId.equals(q.get("run"))), 60000));
        // LocationDetectionService ran, and the conditions it asked for arrived
        assertTrue(host.until(() -> "Minneapolis".equals(
                prefs.getString(MLNSettings.CONDITIONS_LOCATION_NAME_KEY, null)), 60000));
    }

    @Test
    public void failedStartUpOffersSettingsExitAndRetryAndRetryLoadsOnceTheServerIsBack() {
        // With the server stopped before launch, every start-up request fails and the failure
        // dialog appears instead of the front page.
        AppHost.stopServer();
        Dialog d;
        try {
            host.launch();
            d = shownDialog();
            assertTrue(host.top() instanceof LoadingActivity);
            // All three choices must be visible on the failure dialog while the loading screen is
            // still on top.
            for (int id : new int[] {R.id.settingsButton, R.id.exit, R.id.retry}) {
                assertTrue(d.findViewById(id).isShown());
            }
            d.findViewById(R.id.settingsButton).performClick();
            // The step lets the click's intent be recorded. host.external holds intents sent
            // outside the app, and the last one must open the wireless settings.
            host.step();
            assertEquals(Settings.ACTION_WIRELESS_SETTINGS, host.external.get(host.external.size() - 1).getAction());
        } finally {
            // The server is back before retry is pressed, so the retried load can succeed.
            AppHost.server();
        }
        // Retry must close the dialog at once, before the new load reaches the front page.
        d.findViewById(R.id.retry).performClick();
        assertFalse(d.isShowing());
        host.toFrontPage();
    }

    @Test
    public void leavingTheLoadingScreenAndComingBackOpensTheFrontPageOnce() {
        host.launch();
        // Waiting for the run id means loading is under way before another screen covers the
        // loading screen.
        host.until(() -> MobileLocalNews.getRunId(host.app) != null, 60000);
        // another screen comes over the loading one and goes
        host.start(Activity.class, null).finish();
        host.toFrontPage();
        // one app-open ad request: the front page is launched once
        assertFalse(host.until(() -> AppHost.server().requests("ad").stream()
                .filter(q -> "16".equals(q.get("type"))).count() > 1, 10000));
    }

    @Test
    public void newerLatestVersionShowsUpdateDialogAndIgnoreGoesOn() {
        // app 535's server data carries latest_version 2.0 against the app's 1.0
        MobileLocalNews.setAppId("535");
        host.launch();
        // The update dialog shows while the loading screen is still on top. Its positive button
        // reads Update and its negative button reads Ignore.
        AlertDialog d = (AlertDialog) shownDialog();
        assertEquals(host.app.getString(R.string.update), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Button ignore = d.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(host.app.getString(R.string.ignore), ignore.getText().toString());
        assertTrue(host.top() instanceof LoadingActivity);
        ignore.performClick();
        // 535's front page opens straight onto its category 5354 (setting 100082)
        ViewCategoryActivity opened = host.until(ViewCategoryActivity.class);
        assertEquals("5354", opened.getIntent().getStringExtra(ViewCategoryActivity.EXTRA_CATEGORY_ID));
        // Finishing the category screen uncovers the front page underneath it.
        opened.finish();
        host.until(FrontPageActivity.class);
    }

    @Test
    public void appOpenAdShowsMobileOpenAdAndCloseLeadsToFrontPage() {
        host.launch();
        AppOpenAdActivity ad = host.until(AppOpenAdActivity.class);
        // the MOBILE_OPEN ad request; banners of earlier tests' screens may still rotate meanwhile
        assertTrue(AppHost.server().requests("ad").stream().anyMatch(q -> "16".equals(q.get("type"))));
        WebView page = ad.findViewById(R.id.adView);
        // The ad page is loaded into the WebView. Its URL ends with ad id 9016, the same id the
        // impression below must carry.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/adpage/534/9016.html"));
        assertTrue(host.until(() -> AppHost.server().requests("impression").stream()
                .anyMatch(q -> "9016".equals(q.get("ad")) && "16".equals(q.get("type"))), 60000));
        // Closing the ad must lead on to the front page.
        ad.findViewById(R.id.close).performClick();
        host.until(FrontPageActivity.class);
    }

    @Test
    public void settingsCheckWithUnchangedSettingsKeepsDownloadedContent() throws Exception {
        host.frontPage();
        // The service is expected to return false here, because the server's settings have not
        // changed since start-up.
        assertFalse(host.service(ContentService.class).synchronousUpdateSettings());
        MLNDatabaseHelper db = OpenHelperManager.getHelper(host.app, MLNDatabaseHelper.class);
        try {
            Subcategory ticker = db.getSubcategoryDao().queryForSubcategory("5341", "53411");
            // The stored checksum and both articles are still present, so the unchanged settings
            // check did not clear the content downloaded at start-up.
            assertNotNull(ticker.getChecksum());
            assertEquals(2, ticker.getArticles().size());
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }
}
