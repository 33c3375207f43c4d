package com.obdaro.android.mln.ads.blendad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.google.ads.AdView;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adapters.AdFrame;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.frontpage.FrontPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Banner ads through BlendAdFrame, Adagogo (AdFrame) and AdMob backfill (AdMobAdapter). */
@RunWith(RobolectricTestRunner.class)
public class BlendAdFrameTest {
    AppHost host = new AppHost();
    /** This launch's run id: front pages of earlier tests in the JVM still rotate their banners. */
    String run;


    /** App 534 (ad_option_id 1): the front-page banner is the Adagogo ad, and it rotates. */
    @Test
    public void frontPageShowsAdagogoBannerAndRotates() {
        FrontPageActivity fp = host.frontPage();
        run = MobileLocalNews.getRunId(host.app);
        BlendAdFrame frame = fp.findViewById(R.id.adFrame);
        assertTrue(host.until(() -> frame.getVisibility() == View.VISIBLE && frame.getChildCount() == 1, 10000));
        AdFrame banner = (AdFrame) frame.getChildAt(0);
        WebView page = (WebView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/adpage/534/9017.html"));
        Map<String, String> request = requests("ad", "type", "17").get(0);
        assertEquals("0", request.get("catId"));
        assertEquals("0", request.get("feedId"));
        assertEquals("1", request.get("number"));
        assertEquals(1, requests("impression", "ad", "9017").size());
        // rotation: the Adagogo frame asks again after its 15 s interval and counts a new impression,
        // also after the platform has hidden its window and shown it again
        frame.getRootView().dispatchWindowVisibilityChanged(View.GONE);
        frame.getRootView().dispatchWindowVisibilityChanged(View.VISIBLE);
        assertTrue(host.until(() -> requests("ad", "type", "17").size() == 2, 25000));
        assertTrue(host.until(() -> requests("impression", "ad", "9017").size() == 2, 5000));
        assertEquals(banner, frame.getChildAt(0));
    }

    /**
     * The fill option in prefs picks the networks of the category screen's banner (type 10): no
     * inventory falls to AdMob with backfill but leaves the frame hidden with Adagogo alone until a
     * later request finds some; backfill alone asks AdMob only; none asks nobody and stays hidden.
     */
    @Test
    public void fillOptionPicksNetworksAndNoInventoryBackfills() {
        FrontPageActivity fp = host.frontPage();
        run = MobileLocalNews.getRunId(host.app);
        String adUrl = prefs().getString("100062", null);
        // type 1 (BANNER): the ad server has no inventory for it for app 534
        prefs().edit().putString("100062", adUrl.replace("_AD_TYPE_ID_", "1")).commit();

        BlendAdFrame frame = openCategory(fp, "1").findViewById(R.id.adFrame);
        assertTrue(host.until(() -> frame.getVisibility() == View.VISIBLE && frame.getChildCount() == 1, 10000));
        assertTrue(frame.getChildAt(0) instanceof AdView);
        assertEquals(1, requests("ad", "type", "1", "catId", "5342", "number", "1").size());
        Map<String, String> metric = requests("admetric", "net", "2", "cat", "5342").get(0);
        assertEquals("success", metric.get("status"));
        assertEquals("10", metric.get("type"));
        assertEquals("53421", metric.get("sub"));

        BlendAdFrame adagogoOnly = openCategory(back(), "2").findViewById(R.id.adFrame);
        assertTrue(host.until(() -> requests("ad", "type", "1", "catId", "5342", "number", "1").size() == 2, 10000));
        host.until(() -> false, 1000);
        assertEquals(View.GONE, adagogoOnly.getVisibility());
        assertEquals(0, adagogoOnly.getChildCount());
        assertEquals(1, requests("admetric", "net", "2", "cat", "5342").size());
        // a later request with inventory shows it
        prefs().edit().putString("100062", adUrl).commit();
        assertTrue(host.until(() -> adagogoOnly.getVisibility() == View.VISIBLE && adagogoOnly.getChildCount() == 1, 25000));

        BlendAdFrame backfillOnly = openCategory(back(), "3").findViewById(R.id.adFrame);
        assertTrue(host.until(() -> backfillOnly.getVisibility() == View.VISIBLE && backfillOnly.getChildCount() == 1, 10000));
        assertTrue(backfillOnly.getChildAt(0) instanceof AdView);
        assertEquals(2, requests("admetric", "net", "2", "cat", "5342").size());

        BlendAdFrame none = openCategory(back(), "4").findViewById(R.id.adFrame);
        host.until(() -> false, 1000);
        // no empty band where no ad comes
        assertEquals(View.GONE, none.getVisibility());
        assertEquals(0, none.getChildCount());
        assertEquals(1, requests("ad", "type", "10").size());
        assertEquals(3, requests("ad", "catId", "5342", "number", "1").size());
        assertEquals(2, requests("admetric", "net", "2", "cat", "5342").size());
    }

    private android.content.SharedPreferences prefs() {
        return MobileLocalNews.getSharedPreferences(host.app);
    }

    /** Sets the fill option, then taps the News tile. */
    private ViewCategoryActivity openCategory(FrontPageActivity fp, String fillOption) {
        prefs().edit().putString("ad_option_id", fillOption).commit();
        GridView grid = fp.findViewById(R.id.categoryTileGrid);
        // the grid may show just the story tile while the content index is stored again
        assertTrue(host.until(() -> grid.getChildCount() > 0 && "News".equals(((Category) grid.getAdapter().getItem(0)).getName()), 10000));
        grid.getChildAt(0).performClick();
        return host.until(ViewCategoryActivity.class);
    }

    private FrontPageActivity back() {
        host.top().finish();
        return host.until(FrontPageActivity.class);
    }

    /** This launch's recorded requests of a kind whose parameters have the given key/value pairs. */
    private List<Map<String, String>> requests(String kind, String... pairs) {
        return AppHost.server().requests(kind).stream().filter(m -> run.equals(m.get("run"))).filter(m -> {
            for (int i = 0; i < pairs.length; i += 2) {
                if (!pairs[i + 1].equals(m.get(pairs[i]))) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }
}
