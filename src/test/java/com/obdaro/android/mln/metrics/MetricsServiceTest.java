package com.obdaro.android.mln.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.blendad.BlendAdFrame;
import com.obdaro.android.mln.application.ExpirableActivityTest;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.ViewArticleSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.frontpage.LoadingActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Run ids, the generic metric per launch, view metrics, ad impressions and clicks. */
@RunWith(RobolectricTestRunner.class)
public class MetricsServiceTest {
    AppHost host = new AppHost();

    @Test
    public void launchesViewsAndAdsReachTheMetricServer() throws Exception {
        FrontPageActivity fp = host.frontPage();
        String run = MobileLocalNews.getRunId(host.app);
        assertEquals(32, run.length());
        assertTrue(host.until(() -> requests("generic", "run", run).size() == 1, 5000));
        assertEquals(1, requests("ad", "type", "16", "run", run).size());
        Map<String, String> generic = requests("generic", "run", run).get(0);
        assertEquals("1", generic.get("dt"));
        assertEquals(host.app.getPackageManager().getPackageInfo(host.app.getPackageName(), 0).versionName, generic.get("ver"));
        assertEquals(MobileLocalNews.getUniqueDeviceId(), generic.get("uuid"));
        // a new process's first launch has no run before it
        assertEquals("-1", generic.get("last"));
        assertTrue(host.until(() -> requests("mln", "run", run, "cat", "0", "sub", "0", "sel", "0", "title", "").size() == 1, 5000));

        // the front-page banner: its impression, then a click with the hash the metric server checks
        assertTrue(host.until(() -> requests("impression", "run", run, "ad", "9017", "type", "17", "cat", "0", "sub", "0").size() == 1, 10000));
        BlendAdFrame frame = fp.findViewById(R.id.adFrame);
        assertTrue(host.until(() -> frame.getChildCount() == 1, 5000));
        ViewGroup banner = (ViewGroup) frame.getChildAt(0);
        banner.getChildAt(banner.getChildCount() - 1).performClick();
        assertTrue(host.until(() -> requests("admetric", "ad", "9017", "click", "1").size() == 1, 10000));
        Map<String, String> click = requests("admetric", "ad", "9017", "click", "1").get(0);
        assertEquals("1", click.get("net"));
        assertEquals("clicked", click.get("status"));
        assertEquals("17", click.get("type"));
        assertEquals(run, click.get("run"));
        assertEquals(md5(run + "1" + "clicked" + click.get("ts") + "AD_NETWORK_REQUEST_SALT_PLACEHOLDER"), click.get("hash"));
        host.until(() -> host.top() == fp, 5000);

        // a category, then its 1st, 3rd and last story: the reader counts the one it opens on
        ViewCategoryActivity category = openNews(fp);
        assertTrue(host.until(() -> requests("mln", "cat", "5342", "sub", "53421", "sel", "1", "title", "").size() == 1, 5000));
        ListView list = articleList(category);
        List<Integer> stories = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Article) {
                stories.add(i);
            }
        }
        for (int i : new int[] {stories.get(0), stories.get(2), stories.get(stories.size() - 1)}) {
            String title = ((Article) list.getAdapter().getItem(i)).getTitle();
            list.performItemClick(null, i, list.getAdapter().getItemId(i));
            ViewArticleSetActivity reader = host.until(ViewArticleSetActivity.class);
            assertTrue(title, host.until(() -> requests("mln", "cat", "5342", "sub", "53421", "sel", "0",
                    "title", title, "run", run).size() == 1, 10000));
            reader.finish();
            host.until(() -> host.top() == category, 5000);
        }
        category.finish();
        host.until(() -> host.top() == fp, 5000);

        // every token of the settings' templates was filled
        for (String kind : new String[] {"generic", "mln", "impression", "admetric"}) {
            for (Map<String, String> request : requests(kind)) {
                assertTrue(kind + " " + request, request.values().stream().noneMatch(v -> v.matches(".*_[A-Z_]+_.*")));
            }
        }

        // an expiry reload, then a second load in the same process, each with its own run id
        ExpirableActivityTest.away(fp, Duration.ofMinutes(11));
        host.until(LoadingActivity.class);
        host.toFrontPage();
        String second = loadSent(run);
        host.frontPage();
        loadSent(second);
    }

    /**
     * The load that just ended took a new run id and sent with it its app-open ad request, its
     * front-page view and the generic metric naming the run before.
     */
    private String loadSent(String previous) {
        String run = MobileLocalNews.getRunId(host.app);
        assertNotEquals(previous, run);
        assertEquals(1, requests("ad", "type", "16", "run", run).size());
        assertTrue(host.until(() -> requests("mln", "run", run, "sel", "0", "title", "").size() == 1, 5000));
        assertTrue(host.until(() -> requests("generic", "run", run, "last", previous).size() == 1, 10000));
        assertTrue(Long.parseLong(requests("generic", "run", run).get(0).get("secs")) >= 0);
        return run;
    }

    /** A load waits for the run id set after it asked, not for one of an earlier load. */
    @Test
    public void eachLoadWaitsForItsOwnRunId() throws Exception {
        MobileLocalNews.setRunId(host.app, "first");
        MobileLocalNews.waitForRunId();
        Thread load = new Thread(() -> {
            try {
                MobileLocalNews.waitForRunId();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        load.start();
        load.join(500);
        assertTrue(load.isAlive());
        MobileLocalNews.setRunId(host.app, "second");
        load.join(5000);
        assertFalse(load.isAlive());
    }

    /** With the metric server down a view metric is lost, the app goes on, and the next one is sent. */
    @Test
    public void metricServerDownLosesOnlyThatMetric() {
        FrontPageActivity fp = host.frontPage();
        String run = MobileLocalNews.getRunId(host.app);
        String url = prefs().getString("100067", null);
        prefs().edit().putString("100067", url.replaceFirst("//[^/]+/", "//127.0.0.1:1/")).commit();
        ViewCategoryActivity category = openNews(fp);
        host.until(() -> false, 1000);
        assertEquals(0, requests("mln", "cat", "5342").size());
        category.finish();
        prefs().edit().putString("100067", url).commit();
        openNews(host.until(FrontPageActivity.class));
        assertTrue(host.until(() -> requests("mln", "cat", "5342", "sel", "1", "run", run).size() == 1, 5000));
    }

    private SharedPreferences prefs() {
        return MobileLocalNews.getSharedPreferences(host.app);
    }

    private ViewCategoryActivity openNews(FrontPageActivity fp) {
        GridView grid = fp.findViewById(R.id.categoryTileGrid);
        // the grid may show just the story tile while the content index is stored again
        assertTrue(host.until(() -> grid.getChildCount() > 0 && "News".equals(((Category) grid.getAdapter().getItem(0)).getName()), 10000));
        grid.getChildAt(0).performClick();
        return host.until(ViewCategoryActivity.class);
    }

    /** The shown article list of a category screen, once it has rows. */
    private ListView articleList(Activity screen) {
        ListView[] found = new ListView[1];
        assertTrue(host.until(() -> (found[0] = find(screen.getWindow().getDecorView())) != null, 10000));
        return found[0];
    }

    private static ListView find(View v) {
        if (v instanceof ListView && v.isShown() && ((ListView) v).getAdapter() != null
                && ((ListView) v).getAdapter().getCount() > 0) {
            return (ListView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView lv = find(((ViewGroup) v).getChildAt(i));
            if (lv != null) {
                return lv;
            }
        }
        return null;
    }

    private static String md5(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The recorded requests of a kind whose parameters have the given key/value pairs. */
    private List<Map<String, String>> requests(String kind, String... pairs) {
        return AppHost.server().requests(kind).stream().filter(m -> {
            for (int i = 0; i < pairs.length; i += 2) {
                if (!pairs[i + 1].equals(m.get(pairs[i]))) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toList());
    }
}
