/*
 * Drives a test build to the debug screen: the tester signs in and picks "Test Mode", an app-open
 * ad is closed if one shows, and the settings screen's debug button opens the screen. The test
 * then checks the screen's readouts and its buttons in a fixed order, because later steps depend
 * on earlier ones. The location readout changes only after updateLocation has started location
 * detection, a fix has arrived and refreshLocation is pressed. prepScreenshot needs images already
 * stored, which a synchronous content fetch provides. sendMetrics is checked last through the
 * outgoing mail intent.
 */
package com.obdaro.android.mln.debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.ExpirableActivityTest;
import com.obdaro.android.mln.application.LocationDetectionService;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.CategoryDao;
import com.obdaro.android.mln.content.ContentService;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.obdaro.android.mln.frontpage.AppOpenAdActivity;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.settings.SettingsActivity;
import com.obdaro.android.mln.tester.TesterAppSelectionActivity;
import com.obdaro.android.mln.tester.TesterLoginActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The debug button in test mode, and the debug screen of a test build. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
    AppHost host = new AppHost();

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Reads the integer at the end of a label after ": ", so "Requests: 12" gives 12, and a minus
     * sign is allowed. The test fails if the text has no such number.
     */
    private static int count(DebugActivity d, int id) {
        Matcher m = Pattern.compile(": (-?\\d+)$").matcher(text(d.findViewById(id)));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void testBuildShowsDebugScreenWhoseButtonsAct() throws Exception {
        TesterLoginActivityTest.signIn(TesterLoginActivityTest.testBuild(host), "tester", "letmein");
        TesterAppSelectionActivity select = host.until(TesterAppSelectionActivity.class);
        TesterLoginActivityTest.pick((ListView) select.findViewById(R.id.app_list), "Test Mode");
        // An app-open ad may show before the front page. When it does, its close button is tapped
        // to reach the front page.
        host.until(() -> host.top() instanceof AppOpenAdActivity || host.top() instanceof FrontPageActivity, 30000);
        if (host.top() instanceof AppOpenAdActivity) {
            host.top().findViewById(R.id.close).performClick();
        }
        host.until(FrontPageActivity.class).findViewById(R.id.settingsButton).performClick();
        View debugButton = host.until(SettingsActivity.class).findViewById(R.id.debugButton);
        assertEquals(View.VISIBLE, debugButton.getVisibility());
        // with no fix yet the screen shows -999
        debugButton.performClick();
        DebugActivity d = host.until(DebugActivity.class);

        assertEquals("-999", text(d.findViewById(R.id.latDisplay)));
        assertEquals("-999", text(d.findViewById(R.id.lngDisplay)));
        assertEquals(MobileLocalNews.getRunId(d), text(d.findViewById(R.id.runIdDisplay)));
        assertTrue(MobileLocalNews.getRunId(d).length() > 0);
        int requests = count(d, R.id.imageRequestDisplay);
        assertTrue(requests > 0);
        // Requests split into network requests and cache hits: 10 requests with 4 from the network
        // must show 6 cache hits.
        assertEquals(requests - count(d, R.id.imageNetRequestDisplay), count(d, R.id.imageCacheHitDisplay));

        // updateLocation starts location detection; a fix then shows on refreshLocation
        d.findViewById(R.id.updateLocation).performClick();
        // The click only starts LocationDetectionService, and peekNextStartedService shows which
        // service was asked for.
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertEquals(LocationDetectionService.class.getName(), started.getComponent().getClassName());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(-92.25);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The detected fix is held statically in MobileLocalNews. The readout keeps -999 until
        // refreshLocation reads it.
        host.until(() -> MobileLocalNews.getDetectedLocation() != null, 5000);
        assertEquals("-999", text(d.findViewById(R.id.latDisplay)));
        d.findViewById(R.id.refreshLocation).performClick();
        assertEquals("46.5", text(d.findViewById(R.id.latDisplay)));
        assertEquals("-92.25", text(d.findViewById(R.id.lngDisplay)));

        // prepScreenshot gives a category without a picture one of the stored images, here from
        // the news the user has read
        MLNDatabaseHelper db = OpenHelperManager.getHelper(d, MLNDatabaseHelper.class);
        try {
            CategoryDao categories = db.getCategoryDao();
            Category news = null;
            // The loop keeps the last category named News. Without one, news stays null and the
            // next line throws.
            for (Category c : categories.queryForAll()) {
                news = "News".equals(c.getName()) ? c : news;
            }
            // The synchronous fetch of News's first subcategory stores media entries, so
            // prepScreenshot has images to choose from.
            assertNotNull(host.service(ContentService.class).synchronousUpdateSubcategoryContent(
                    news.getId(), news.getSubcategories().get(0).getId(), true));
            assertFalse(db.getMediaEntryDao().queryForAllImages().isEmpty());
            Subcategory sub = news.getSubcategories().get(0);
            // Both the category's and the subcategory's pictures are cleared and saved, so
            // prepScreenshot has something to fill.
            Category.updateImage(news, null);
            categories.update(news);
            sub.setImageUrl(null);
            db.getSubcategoryDao().update(sub);
            d.findViewById(R.id.prepScreenshot).performClick();
            // both pictures are stored, not only set on the cached objects
            categories.clearObjectCache();
            db.getSubcategoryDao().clearObjectCache();
            String image = categories.queryForId(news.getId()).getImageUrl();
            assertNotNull(image);
            // The picture given must be the URL of a stored media entry, not any URL.
            assertFalse(db.getMediaEntryDao().queryForEq(MediaEntry.URL_FIELD_NAME, image).isEmpty());
            assertNotNull(db.getSubcategoryDao().queryForSubcategory(news.getId(), sub.getId()).getImageUrl());
        } finally {
            OpenHelperManager.releaseHelper();
        }

        // sendMetrics mails the run's metric lines
        d.findViewById(R.id.sendMetrics).performClick();
        // One step lets the send intent go out, and host.external keeps it as its newest entry.
        host.step();
        Intent mail = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Run " + MobileLocalNews.getRunId(d) + " Metrics", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertArrayEquals(new String[] {"qa@metrics.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body opens with a header line for app, version and phone. The metric entries follow
        // after a blank line, each tagged with this run's id.
        assertTrue(body, body.startsWith("AppId:1042 Version:1.0 revr1 Phone:"));
        assertTrue(body, body.contains("\n\nDebugMetricEntry{") && body.contains("entry=MLN|run=" + MobileLocalNews.getRunId(d)));
    }
}
