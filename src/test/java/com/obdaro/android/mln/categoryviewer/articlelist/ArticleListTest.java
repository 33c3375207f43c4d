/*
 * Checks the article list on the News category's first page against AppHost's local content
 * server. openCategory, list and the wait limit T are public and static because
 * CategoryBrowsingTest uses them too. rowsAdsRefreshAndTaps reads the rows with their text ads, a
 * row's views and thumbnail, then pulls to refresh, and finally taps a story row and an ad row.
 * The second test stops the server and follows the empty view from loading to the connection error
 * after ten seconds of looper time. It also checks that a pull with no server still stops
 * refreshing.
 */
package com.obdaro.android.mln.categoryviewer.articlelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.LauncherActivity;
import com.obdaro.android.mln.articles.ViewArticleSetActivity;
import com.obdaro.android.mln.categoryviewer.SubcategoryPagerAdapter;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.frontpage.FrontPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The News category's article list: rows, in-list text ads, pull to refresh and taps. */
@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {
    /**
     * The limit passed to host.until by these tests and by CategoryBrowsingTest.
     */
    public static final int T = 30000;
    AppHost host = new AppHost();


    /** Taps the named category's tile on the front page. */
    public static ViewCategoryActivity openCategory(AppHost host, FrontPageActivity fp, String name) {
        // The grid must contain a tile with that name. The search walks the adapter, not the views
        // on screen, and setSelection then scrolls the tile into view so it has a child view to
        // click.
        GridView grid = fp.findViewById(R.id.categoryTileGrid);
        host.until(() -> grid.getAdapter() != null && grid.getChildCount() > 0, T);
        int pos = 0;
        while (!name.equals(((Category) grid.getAdapter().getItem(pos)).getName())) {
            pos++;
        }
        final int p = pos;
        grid.setSelection(p);
        host.until(() -> grid.getChildAt(p - grid.getFirstVisiblePosition()) != null, T);
        grid.performItemClick(grid.getChildAt(p - grid.getFirstVisiblePosition()), p, 0);
        return host.until(ViewCategoryActivity.class);
    }

    /** The list of the category's page once its rows are shown. */
    public static ListView list(AppHost host, ViewCategoryActivity a, int page) {
        // getItem(page) must return the fragment on screen, since its view is searched for the
        // list. Waiting for more than one child makes sure rows are laid out, not just a single
        // view.
        ViewPager pager = a.findViewById(R.id.subcategoryPager);
        assertTrue(host.until(() -> pager.getAdapter() != null, T));
        ListView lv = ((ArticlePullDownList) ((SubcategoryPagerAdapter) pager.getAdapter()).getItem(page)
                .getView().findViewById(R.id.list)).getRefreshableView();
        assertTrue(host.until(() -> lv.getAdapter() != null && lv.getChildCount() > 1, T));
        return lv;
    }

    /**
     * Positions skip the list's header and footer views. Any item that is not an Article is read
     * as an AdagogoAd, listed as "ad " plus its title, e.g. "ad Snow removal".
     */
    private static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++) {
            Object o = lv.getItemAtPosition(i);
            out.add(o instanceof Article ? ((Article) o).getTitle() : "ad " + ((AdagogoAd) o).getTextAd().getTitle());
        }
        return out;
    }

    /**
     * Counts the ad requests the server logged whose "type" parameter is "2". The test compares
     * this count before and after a refresh.
     */
    private static int feedAdRequests() {
        return (int) AppHost.server().requests("ad").stream().filter(q -> "2".equals(q.get("type"))).count();
    }

    @Test
    public void rowsAdsRefreshAndTaps() {
        ViewCategoryActivity a = openCategory(host, host.frontPage(), "News");
        ListView lv = list(host, a, 0);
        // Rows begin after h header views, and the first position is on screen. Row n therefore
        // has child index h + n: h+1 is the "Snow removal" ad and h+3 is "Council meets Tuesday".
        int h = lv.getHeaderViewsCount();
        // the feed's articles in order, with the FEED text ads at positions 2 and 5
        assertEquals(List.of("City opens riverside park", "ad Snow removal", "Bakery wins state award",
                "Council meets Tuesday", "ad Lake cruises", "Library extends hours", "Farmers market returns"), rows(lv));
        ArticleListAdapter.ViewHolder first = (ArticleListAdapter.ViewHolder) lv.getChildAt(h).getTag();
        assertEquals("City opens riverside park", first.articleTitle.getText().toString());
        assertTrue(first.articleSummary.getText().toString().startsWith("The new park has trails"));
        assertEquals(View.VISIBLE, first.articlePhotoOverlay.getVisibility());
        // the thumbnail is the image service's 164 x 164 aspect fill
        assertTrue(host.until(() -> first.articleThumbnail.getImageView().getDrawable() instanceof BitmapDrawable, T));
        BitmapDrawable thumb = (BitmapDrawable) first.articleThumbnail.getImageView().getDrawable();
        assertEquals(164, thumb.getBitmap().getWidth());
        assertEquals(164, thumb.getBitmap().getHeight());
        // A story without a picture hides its whole thumbnail frame, not just the image.
        assertEquals(View.GONE, ((ArticleListAdapter.ViewHolder) lv.getChildAt(h + 3).getTag()).articleThumbnailFrame.getVisibility());
        assertEquals("Snow removal", ((TextView) lv.getChildAt(h + 1).findViewById(R.id.adTitle)).getText().toString());

        // a finger pull loads the feed again: a new adapter, with its FEED ads asked for again
        int ads = feedAdRequests();
        ListAdapter before = lv.getAdapter();
        // The list sits two levels below the pull view, so its grandparent receives the touches.
        ArticlePullDownList pull = (ArticlePullDownList) lv.getParent().getParent();
        pullDown(pull);
        // A refresh counts as done when the adapter has been replaced and the spinner has stopped.
        // Checking only one of them could pass too early.
        assertTrue(host.until(() -> lv.getAdapter() != before && !pull.isRefreshing(), T));
        assertEquals(ads + 1, feedAdRequests());
        assertEquals(7, rows(lv).size());

        // a row opens the reader at its article, an ad row the ad launcher
        lv.performItemClick(lv.getChildAt(h + 2), h + 2, 0);
        ViewArticleSetActivity reader = host.until(ViewArticleSetActivity.class);
        assertTrue(host.until(() -> "2 of 5".equals(((TextView) reader.findViewById(R.id.footerMessage)).getText().toString()), T));
        reader.finish();
        host.until(ViewCategoryActivity.class);
        lv.performItemClick(lv.getChildAt(h + 1), h + 1, 0);
        LauncherActivity launcher = host.until(LauncherActivity.class);
        // The ad travels to the launcher as a serializable extra. The launcher's title is taken
        // from the ad.
        assertEquals("9002", ((AdagogoAd) launcher.getIntent().getSerializableExtra(LauncherActivity.EXTRA_AD_DATA)).getId());
        assertEquals("Snow Pros", launcher.getTitle().toString());
    }

    /**
     * Sends one DOWN at y 20, MOVEs every 20 pixels up to 320, then an UP at 320: a 300-pixel pull
     * in 16 events, all with the same timestamp.
     */
    private static void pullDown(ArticlePullDownList pull) {
        long t = SystemClock.uptimeMillis();
        for (int y = 20; y <= 320; y += 20) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 20 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 320, 0));
    }

    @Test
    public void contentServerDownShowsTheConnectionErrorAfterTenSeconds() {
        FrontPageActivity fp = host.frontPage();
        // stopServer is static, so the finally block calls AppHost.server() on every exit, pass or
        // fail.
        AppHost.stopServer();
        try {
            ViewCategoryActivity a = openCategory(host, fp, "News");
            assertTrue(host.until(() -> a.findViewById(R.id.list) != null, T));
            View empty = ((ArticlePullDownList) a.findViewById(R.id.list)).getRefreshableView().getEmptyView();
            String error = a.getString(R.string.list_connection_error);
            assertEquals(View.VISIBLE, empty.findViewById(R.id.loadingLayout).getVisibility());
            assertFalse(AppHost.describe(empty).contains(error));
            // Only after ten seconds of main-looper time does the spinner give way to the error
            // text. Before that the empty view shows loading.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(View.GONE, empty.findViewById(R.id.loadingLayout).getVisibility());
            assertTrue(AppHost.describe(empty).contains(error));
            // a pull that can't fetch the feed either ends
            ArticlePullDownList pull = a.findViewById(R.id.list);
            pullDown(pull);
            // The pull starts refreshing at once and must still end when the feed can't be
            // fetched.
            assertTrue(pull.isRefreshing());
            assertTrue(host.until(() -> !pull.isRefreshing(), T));
        } finally {
            AppHost.server();
        }
    }
}
