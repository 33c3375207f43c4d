/*
 * Drives the app through Robolectric from a banner tap to the screen an ad click opens, and checks
 * what each tab of that screen does. Each test starts the app with AppHost and waits on host.until
 * for background work. It then reads back what the local server recorded: ad requests, impressions
 * and click metrics. The helpers tap the banner's shield, start a tab's content activity with the
 * launcher as its parent, and catch the intent a button starts by clearing the application's
 * started-activity queue around the click. The base field is set by frontPage, so frontPage must
 * run before any expected URL is built.
 */
package com.obdaro.android.mln.ads.adagogo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.cta.CouponCallToAction;
import com.obdaro.android.mln.ads.adapters.AdFrame;
import com.obdaro.android.mln.ads.blendad.AdNetworkType;
import com.obdaro.android.mln.ads.blendad.AdRequestAdvisor;
import com.obdaro.android.mln.ads.blendad.BlendAdFrame;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.video.VideoViewerActivity;
import com.obdaro.android.mln.video.YouTubePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An ad's click opens LauncherActivity, one tab per call to action. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    AppHost host = new AppHost();
    /**
     * Scheme and authority of the server the app talks to, read from a stored ad URL in frontPage;
     * it stays null until frontPage runs.
     */
    String base;


    /**
     * The front-page ad's single web action opens at once; the category banner's ad gets one tab
     * per action, each doing its part (remind me first without its service URL: failure dialog).
     */
    @Test
    public void bannerClickOpensOneTabPerCallToAction() {
        FrontPageActivity fp = frontPage();
        tapBanner(fp);
        // The front-page ad opens no launcher: its view intent goes out through host.external
        // while the front page stays on top, and the wait allows for the banner loading in the
        // background.
        assertTrue(host.until(() -> host.top() == fp && !host.external.isEmpty(), 10000));
        Intent web = host.external.get(0);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(base + "/web/river-outfitters", web.getDataString());
        // The list must equal both click types exactly and in this order, so the wait fails on a
        // missing or an extra metric.
        assertTrue(host.until(() -> clicks("9017").equals(List.of("1", "11")), 5000));

        GridView grid = fp.findViewById(R.id.categoryTileGrid);
        // the grid may show just the story tile while the content index is stored again
        assertTrue(host.until(() -> grid.getChildCount() > 0 && "News".equals(((Category) grid.getAdapter().getItem(0)).getName()), 10000));
        grid.getChildAt(0).performClick();
        // host.until with a class waits for an activity of that class and returns it, so the
        // banner tapped here is the category screen's.
        tapBanner(host.until(ViewCategoryActivity.class));
        LauncherActivity launcher = host.until(LauncherActivity.class);
        assertEquals("City Market", launcher.getTitle().toString());
        // The order must match exactly; tabs reads it by selecting each tab in turn.
        assertEquals(List.of("coupon", "email", "facebook", "twitter", "download", "reminder", "video", "youtube", "web"),
                tabs(launcher));
        // The tab's indicator view carries its label in R.id.title, so this checks the shown label
        // against the string resource rather than against the tag.
        View indicator = shadowOf(shadowOf(launcher.getTabHost()).getSpecByTag("coupon")).getIndicatorAsView();
        assertEquals(launcher.getString(R.string.coupon), ((TextView) indicator.findViewById(R.id.title)).getText().toString());

        // started on its own, with no parent: a save before the picture has come fails and keeps no entry
        Activity alone = Robolectric.buildActivity(CouponCallToAction.class,
                shadowOf(shadowOf(launcher.getTabHost()).getSpecByTag("coupon")).getContentAsIntent()).create().get();
        // The activity is only created here, and the picture has not arrived, so save has nothing
        // to write; click returns null because no activity is started.
        assertNull(click(alone, R.id.saveButton));
        assertEquals(launcher.getString(R.string.coupon_save_failed), dialogMessage());
        assertTrue(alone.findViewById(R.id.saveButton).isEnabled());
        // The failed save leaves one deleted media-store URI, which is why the later save's row is
        // the second.
        assertEquals(1, shadowOf(alone.getContentResolver()).getDeletedUris().size());

        // Unlike alone above, openTab gives this activity the launcher as its parent.
        Activity coupon = openTab(launcher, "coupon");
        Intent share = click(coupon, R.id.shareButton);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(base + "/web/coupon-9010", share.getStringExtra(Intent.EXTRA_TEXT));
        ImageView picture = ((WebImageView) coupon.findViewById(R.id.couponImage)).getImageView();
        // The save below needs the picture drawn, so the test waits for a BitmapDrawable before it
        // registers the output stream.
        assertTrue(host.until(() -> picture.getDrawable() instanceof BitmapDrawable, 10000));
        // the platform's part: the media store hands out a stream for the new picture's row (the
        // second: the failed save's came first)
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(coupon.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2"), saved);
        // A successful save starts no activity either; it reports through a dialog.
        assertNull(click(coupon, R.id.saveButton));
        assertEquals(launcher.getString(R.string.coupon_saved), dialogMessage());
        // After success the button is disabled, while the failed save above left it enabled.
        assertFalse(coupon.findViewById(R.id.saveButton).isEnabled());
        assertEquals("City Market Coupon", shadowOf(coupon.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.TITLE));
        // The first two bytes show that the picture's bytes reached the stream registered for the
        // inserted row.
        assertEquals((byte) 0xFF, saved.toByteArray()[0]);
        assertEquals((byte) 0xD8, saved.toByteArray()[1]);

        // The email tab starts an intent that carries the send intent under EXTRA_INTENT, so the
        // addresses are read from that inner intent.
        Intent email = click(openTab(launcher, "email"), R.id.sendButton).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"deals@citymarket.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The social, download and web tabs each start a view intent, and getDataString is the
        // link it opens.
        assertEquals(base + "/web/facebook-citymarket", click(openTab(launcher, "facebook"), R.id.viewButton).getDataString());
        assertEquals(base + "/web/twitter-citymarket", click(openTab(launcher, "twitter"), R.id.viewButton).getDataString());
        assertEquals(base + "/web/app-citymarket", click(openTab(launcher, "download"), R.id.downloadButton).getDataString());

        Activity remind = openTab(launcher, "reminder");
        // The reminder tab reads its service URL from prefs when it is clicked. With the key
        // removed, the click starts nothing and shows the failure dialog. With the key restored,
        // the same button opens the URL with the reminder text encoded, so a space becomes %20.
        String reminderUrl = prefs().getString("100056", null);
        prefs().edit().remove("100056").commit();
        assertNull(click(remind, R.id.remindButton));
        assertEquals(launcher.getString(R.string.remind_me_failure), dialogMessage());
        prefs().edit().putString("100056", reminderUrl).commit();
        assertEquals(base + "/web/reminder?value=Sale%20ends%20Sunday", click(remind, R.id.remindButton).getDataString());

        // The direct video goes to the in-app viewer with its URL as an extra, while the hosted
        // one goes to the other player with only its id.
        Intent video = click(openTab(launcher, "video"), R.id.playButton);
        assertEquals(VideoViewerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(base + "/media/market.mp4", video.getStringExtra(VideoViewerActivity.EXTRA_DIRECT_URL));
        Intent youtube = click(openTab(launcher, "youtube"), R.id.playButton);
        assertEquals(YouTubePlayerActivity.class.getName(), youtube.getComponent().getClassName());
        assertEquals("dQw4w9WgXcQ", youtube.getStringExtra(YouTubePlayerActivity.EXTRA_VIDEO_ID));
        assertEquals(base + "/web/citymarket", click(openTab(launcher, "web"), R.id.openButton).getDataString());

        // the click, then each tab opened, reaches the metric server with its click type
        assertTrue(host.until(() -> clicks("9010").size() == 11, 5000));
        // Metrics may arrive in any order, so they are sorted by numeric value: a string sort
        // would put 10 before 3.
        assertEquals(List.of("1", "3", "3", "5", "6", "7", "8", "9", "10", "11", "12"), clicks("9010").stream()
                .sorted((a, b) -> Integer.parseInt(a) - Integer.parseInt(b)).collect(java.util.stream.Collectors.toList()));
    }

    /** The interstitial page shows its ad once the page has loaded; a tap opens its call and map tabs. */
    @Test
    public void interstitialShowsLoadedAdAndOpensItsTabs() {
        FrontPageActivity fp = frontPage();
        // the article pager's part: fetch the interstitial ad and make its page (no feed has the five
        // pages the pager needs before it places one)
        AdagogoAdResponse response = AdagogoRequestProcessor.requestAd(AdagogoRequestUtils.getAdRequestUrl(fp, new AdRequestAdvisor() {
            public AdagogoRequestUtils.AdLocation getAdLocation() {
                return AdagogoRequestUtils.AdLocation.MOBILE_INTERSTITIAL;
            }

            public AdNetworkType getTargetNetwork() {
                return AdNetworkType.ADAGOGO;
            }

            public Map<String, String> getAdRequestParams() {
                return new HashMap<>(Map.of("catId", "5342", "feedId", "53421"));
            }
        }));
        InterstitialAdView page = new InterstitialAdView(fp);
        fp.addContentView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        page.setAd(response.getAds().get(0));
        // onShown is called twice, and one impression is expected below, so a repeated show must
        // not count again.
        page.onShown();
        page.onShown();
        WebView ad = page.findViewById(R.id.adView);
        View spinner = page.findViewById(R.id.loadingSpinner);
        assertEquals(base + "/adpage/534/9015.html", shadowOf(ad).getLastLoadedUrl());
        // Until the page finishes loading, the web view is invisible and the spinner is visible.
        assertEquals(View.INVISIBLE, ad.getVisibility());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // the platform's part: the page finishes loading
        shadowOf(ad).getWebViewClient().onPageFinished(ad, shadowOf(ad).getLastLoadedUrl());
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());
        assertTrue(host.until(() -> impressions("9015").size() == 1, 5000));
        // The impression carries the category id given in the advisor's params.
        assertEquals("5342", impressions("9015").get(0).get("cat"));
        assertEquals("15", impressions("9015").get(0).get("type"));

        // The tap goes to the shield laid over the ad, not to the web view.
        page.findViewById(R.id.clickShield).performClick();
        LauncherActivity launcher = host.until(LauncherActivity.class);
        assertEquals(List.of("call", "coupon", "map"), tabs(launcher));
        Activity call = openTab(launcher, "call");
        assertEquals("6125550199", ((TextView) call.findViewById(R.id.contactInfo)).getText().toString());
        Intent dial = click(call, R.id.callButton);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:6125550199", dial.getDataString());

        // The map tab first loads its page. After onPageFinished it loads a javascript: URL that
        // builds the points and calls initialize, so the last loaded URL changes.
        WebView map = openTab(launcher, "map").findViewById(R.id.webView);
        assertEquals(base + "/web/map", shadowOf(map).getLastLoadedUrl());
        shadowOf(map).getWebViewClient().onPageFinished(map, base + "/web/map");
        String js = shadowOf(map).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:") && js.contains("new MapPoint(44.9801, -93.2690, 'Park Cafe', '1 Riverside Dr', '',0)")
                && js.endsWith("initialize(points);})()"));
        // The click types must equal these three exactly and in this order.
        assertTrue(host.until(() -> clicks("9015").equals(List.of("1", "2", "4")), 5000));
    }

    private FrontPageActivity frontPage() {
        FrontPageActivity fp = host.frontPage();
        base = "http://" + Uri.parse(prefs().getString("100062", null)).getAuthority();
        return fp;
    }

    private SharedPreferences prefs() {
        return MobileLocalNews.getSharedPreferences(host.app);
    }

    /** Taps the shield over the screen's Adagogo banner once it shows. */
    private void tapBanner(Activity screen) {
        BlendAdFrame frame = screen.findViewById(R.id.adFrame);
        // The wait needs exactly one child and requires it to be an AdFrame, so no other network's
        // view is tapped.
        assertTrue(host.until(() -> frame.getChildCount() == 1 && frame.getChildAt(0) instanceof AdFrame, 10000));
        ViewGroup banner = (ViewGroup) frame.getChildAt(0);
        // The shield is the banner's last child, so it is the one tapped.
        banner.getChildAt(banner.getChildCount() - 1).performClick();
    }

    /** The tags of the launcher's tabs, in order (Robolectric's TabHost keeps the specs only). */
    private static List<String> tabs(LauncherActivity launcher) {
        TabHost tabHost = launcher.getTabHost();
        List<String> tags = new ArrayList<>();
        // Each index is selected in turn and its tag read; the walk ends at the first index whose
        // current tag reads null. Selecting tabs leaves the host's current tab changed.
        for (int i = 0; ; i++) {
            tabHost.setCurrentTab(i);
            if (tabHost.getCurrentTabTag() == null) {
                return tags;
            }
            tags.add(tabHost.getCurrentTabTag());
        }
    }

    /** The platform's part: starts a tab's content activity inside the launcher, as TabHost does. */
    private static Activity openTab(LauncherActivity launcher, String tag) {
        // The content intent names the activity class. The class is loaded by that name and built
        // with the same intent, so the child sees the extras the launcher put there.
        Intent content = shadowOf(shadowOf(launcher.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        try {
            ActivityController<? extends Activity> child = Robolectric.buildActivity(
                    Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content);
            // The parent is set before setup, so the child's lifecycle calls already see the
            // launcher as its parent.
            shadowOf(child.get()).setParent(launcher);
            return child.setup().get();
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded fails the test.
            throw new IllegalStateException(e);
        }
    }

    /** Taps a button; the intent it started, if any, taken from the host's queue. */
    private Intent click(Activity screen, int button) {
        // Clearing first drops intents queued by earlier steps, and clearing afterwards keeps this
        // one out of the next call; null means the click started nothing.
        shadowOf(host.app).clearNextStartedActivities();
        screen.findViewById(button).performClick();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        shadowOf(host.app).clearNextStartedActivities();
        return started;
    }

    private static String dialogMessage() {
        // Reads the latest alert dialog of the run, which may be one shown by an earlier step.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static List<Map<String, String>> impressions(String adId) {
        List<Map<String, String>> out = new ArrayList<>();
        // Filters by ad id only, not by run, so every recorded impression for that ad counts.
        for (Map<String, String> m : AppHost.server().requests("impression")) {
            if (adId.equals(m.get("ad"))) {
                out.add(m);
            }
        }
        return out;
    }

    /** The click types the metric server has recorded for an ad, in order. */
    private static List<String> clicks(String adId) {
        List<String> types = new ArrayList<>();
        // Keeps only this ad's clicked metrics, in the order the server recorded them.
        for (Map<String, String> m : AppHost.server().requests("admetric")) {
            if (adId.equals(m.get("ad")) && "clicked".equals(m.get("status"))) {
                types.add(m.get("click"));
            }
        }
        return types;
    }
}
