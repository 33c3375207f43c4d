/*
 * Exercises the category screen under Robolectric through one AppHost per test. Each test opens a
 * category from the front page, waits for the subcategory pager to get its adapter, and then
 * inspects the pager's pages and the header of subcategory tiles above it. walk is the main check:
 * tapping a header tile must move the pager to that page, each page must show the expected kind of
 * content, and a swipe or setCurrentItem must carry the header's selection and check mark along.
 * Every wait goes through host.until with ArticleListTest.T as its limit, and the test fails when
 * a condition never holds.
 */
package com.obdaro.android.mln.categoryviewer;

import static com.obdaro.android.mln.categoryviewer.articlelist.ArticleListTest.T;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticleTextView;
import com.obdaro.android.mln.categoryviewer.articlelist.ArticleListTest;
import com.obdaro.android.mln.categoryviewer.articlelist.ArticlePullDownList;
import com.obdaro.android.mln.categoryviewer.articlelist.SingleArticleAdapter;
import com.obdaro.android.mln.categoryviewer.articlelist.SubcategoryArticleListFragment;
import com.obdaro.android.mln.frontpage.FrontPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** A category's subcategory header and pager, and the page each subcategory type gets. */
@RunWith(RobolectricTestRunner.class)
public class CategoryBrowsingTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own AppHost.
     */
    AppHost host = new AppHost();

    /** A finger drag of dx pixels across the pager, then released. */
    public static void swipe(AppHost host, ViewPager pager, int dx) {
        // The drag is split into ten equal moves with a host.step() after each, so the pager sees
        // a running gesture: dx 200 gives ten 20-pixel moves. A positive dx pulls the content
        // right, which brings up the previous page. Idling the main looper for 500 ms afterwards
        // lets the settle scroll finish, so a caller can read getCurrentItem right away.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(dx / 10f);
            host.step();
        }
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** What a page shows: which list, the web page's path, or else the fragment's class. */
    private String kind(Fragment f) {
        if (f instanceof SubcategoryArticleListFragment) {
            ListView lv = ((ArticlePullDownList) f.getView().findViewById(R.id.list)).getRefreshableView();
            assertTrue(host.until(() -> lv.getAdapter() != null, T));
            return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() instanceof SingleArticleAdapter ? "single" : "list";
        }
        if (f instanceof WebViewFragment) {
            WebView web = f.getView().findViewById(R.id.webView);
            assertTrue(host.until(() -> shadowOf(web).getLastLoadedUrl() != null, T));
            return "web " + shadowOf(web).getLastLoadedUrl().replaceAll("^http://[^/]+|\\?.*$", "");
        }
        return f.getClass().getSimpleName();
    }

    /**
     * Returns null when the activity has no fragment tagged "header". walk uses that to check that
     * a category with one subcategory has no header.
     */
    private static SubcategoryListView header(ViewCategoryActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("header");
        return f == null ? null : (SubcategoryListView) ((ViewGroup) f.getView()).getChildAt(0);
    }

    private static boolean checked(SubcategoryListView tiles, int position) {
        // Only rows on screen have child views, so the adapter position is turned into a child
        // index by subtracting the first visible position. The row must be visible, or getChildAt
        // returns null.
        return ((Checkable) tiles.getChildAt(position - tiles.getFirstVisiblePosition())).isChecked();
    }

    /** Opens the category, taps each header tile in turn and checks its page, then swipes back. */
    private void walk(FrontPageActivity fp, String name, String... kinds) {
        // Each entry in kinds is the expected label of one page, in page order, so its length must
        // equal the pager's page count.
        ViewCategoryActivity a = ArticleListTest.openCategory(host, fp, name);
        SubcategoryViewPager pager = a.findViewById(R.id.subcategoryPager);
        assertTrue(host.until(() -> pager.getAdapter() != null, T));
        SubcategoryPagerAdapter pages = (SubcategoryPagerAdapter) pager.getAdapter();
        assertEquals(kinds.length, pages.getCount());
        SubcategoryListView tiles = header(a);
        // the header is there only to choose between subcategories
        assertEquals(kinds.length > 1, tiles != null);
        for (int i = 0; i < kinds.length; i++) {
            final int page = i;
            // Page 0 is already current when the category opens, so only the later pages need a
            // tile tap.
            if (i > 0) {
                tiles.performItemClick(tiles.getChildAt(i - tiles.getFirstVisiblePosition()), i, 0);
                assertTrue(host.until(() -> pager.getCurrentItem() == page, T));
            }
            // The check waits on this fragment's view, so it relies on getItem returning the
            // fragment the pager shows.
            Fragment f = pages.getItem(i);
            assertTrue(host.until(() -> f.getView() != null, T));
            // getAdapterPosition maps a page's root view back to its index. It must agree with the
            // tile that was just tapped.
            assertEquals(i, pager.getAdapterPosition(f.getView()));
            assertEquals(name + " " + i, kinds[i], kind(f));
        }
        if (tiles != null) {
            // After the loop the last tile is checked. A 200-pixel swipe must move both the pager
            // and the header back one page, and setCurrentItem(0) followed by one step must return
            // the header's selection to 0.
            int last = kinds.length - 1;
            assertTrue(checked(tiles, last));
            swipe(host, pager, 200);
            assertEquals(last - 1, pager.getCurrentItem());
            assertEquals(last - 1, tiles.getSelectedItemPosition());
            assertTrue(checked(tiles, last - 1));
            pager.setCurrentItem(0);
            host.step();
            assertEquals(0, tiles.getSelectedItemPosition());
        }
        // a view that is none of the pager's pages has no adapter position
        assertEquals(-1, pager.getAdapterPosition(new View(a)));
        // The next walk starts from the front page again, so the test waits until it is back on
        // top.
        a.finish();
        host.until(FrontPageActivity.class);
    }

    @Test
    public void headerAndPagerStayInStepAndEachTypeGetsItsPage() {
        FrontPageActivity fp = host.frontPage();
        // The lists pair each category with its expected page labels. A category given one label
        // has no header.
        walk(fp, "News", "list", "single");
        walk(fp, "Video", "MultiGalleryFragment");
        walk(fp, "Photos", "GalleryGridFragment", "MultiGalleryFragment", "GalleryGridFragment");
        walk(fp, "Weather", "web /web/weather", "web /web/radar", "web /web/traffic");
        walk(fp, "Radio", "RadioFragment", "RadioFragment", "RadioFragment");
        walk(fp, "Community", "web /web/events", "GalleryGridFragment");
        // a subcategory the factory has no page for gets the placeholder page
        ViewCategoryActivity a = ArticleListTest.openCategory(host, fp, "Community");
        // The subcategory id is passed straight to the factory, and the fragment is added outside
        // the pager. The placeholder text shown then includes the literal "null".
        Fragment f = SubcategoryFragmentFactory.createSubcategoryView("5347", null);
        a.getSupportFragmentManager().beginTransaction().add(R.id.baseCategoryViewerLayout, f).commit();
        host.step();
        assertTrue(AppHost.describe(f.getView()).contains("\"Unsupported null\""));
    }

    @Test
    public void aTapOnTheTopStorysSecondLinkOpensThatLink() {
        ViewCategoryActivity a = ArticleListTest.openCategory(host, host.frontPage(), "News");
        ArticleTextView text = ArticleListTest.list(host, a, 1).findViewById(R.id.articleTextComponent);
        assertTrue(host.until(() -> text.getHeight() > 0, T));
        // where "Radar" sits, beside "Weather" on the last line, below the thumbnail
        Layout l = ReflectionHelpers.getField(text, "mBottomLayout");
        // Offsetting two characters into "Radar" puts the tap inside the word, not on its edge. y
        // moves from layout to view coordinates: it assumes the bottom layout ends at the bottom
        // padding, so the layout's top is height − paddingBottom − layout height. The line's
        // baseline is added to that, and 2 is taken off to land just above the baseline.
        int off = l.getText().toString().indexOf("Radar") + 2, line = l.getLineForOffset(off);
        float x = l.getPrimaryHorizontal(off), y = text.getHeight() - text.getPaddingBottom() - l.getHeight() + l.getLineBaseline(line) - 2;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP with the same time and point make a tap.
        text.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        text.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        host.step();
        // host.external collects intents sent out of the app, and the newest one is the link the
        // tap opened.
        assertTrue(host.external.get(host.external.size() - 1).getDataString().endsWith("/web/radar"));
    }

    @Test
    public void aPhotoGridWhoseFirstStoryHasNoImagesSaysSo() {
        ViewCategoryActivity a = ArticleListTest.openCategory(host, host.frontPage(), "Community");
        SubcategoryViewPager pager = a.findViewById(R.id.subcategoryPager);
        assertTrue(host.until(() -> pager.getAdapter() != null, T));
        // Page 1 is the second page of Community, a photo grid in the walk above. Its first story
        // has no images, so it must show the no-content text.
        pager.setCurrentItem(1);
        Fragment notices = ((SubcategoryPagerAdapter) pager.getAdapter()).getItem(1);
        String none = a.getString(R.string.list_no_content);
        assertTrue(host.until(() -> notices.getView() != null && AppHost.describe(notices.getView()).contains(none), T));
    }

    @Test
    public void selectedSubcategoryOpensItsPageAndAnUnknownOneTheFirst() {
        host.frontPage();
        // Each pair is a selected subcategory id and the page it must open on. The known id opens
        // page 2, and the unknown one falls back to page 0.
        for (String[] c : new String[][] {{"53443", "2"}, {"99999", "0"}}) {
            Intent extras = new Intent();
            extras.putExtra(ViewCategoryActivity.EXTRA_CATEGORY_ID, "5344");
            extras.putExtra(ViewCategoryActivity.EXTRA_SELECTED_SUBCATEGORY_ID, c[0]);
            ViewCategoryActivity a = host.start(ViewCategoryActivity.class, extras);
            SubcategoryViewPager pager = a.findViewById(R.id.subcategoryPager);
            // The selection is applied once both the pager and the header have adapters. The extra
            // step lets that update reach the views.
            assertTrue(host.until(() -> pager.getAdapter() != null && header(a).getAdapter() != null, T));
            host.step();
            int page = Integer.parseInt(c[1]);
            // c[0] is the assertion message, so a failure names the case.
            assertEquals(c[0], page, pager.getCurrentItem());
            assertEquals(c[0], page, header(a).getSelectedItemPosition());
            assertTrue(checked(header(a), page));
            a.finish();
            host.until(FrontPageActivity.class);
        }
    }
}
