/*
 * Exercises the article reader opened from the News list. One helper opens the first article, and
 * another taps views found by content description, such as action-bar items. The test covers
 * button and swipe paging, and the footer count that leaves out the ad page. It also covers the
 * action bar hiding on that page, the text-size overlay stored in prefs, and sharing through the
 * short-link service, with its failure dialog when the server is stopped. It ends with Up
 * navigation and a reader with no articles that shares nothing.
 */
package com.obdaro.android.mln.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ModifiedViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.InterstitialAdView;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.CategoryBrowsingTest;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.categoryviewer.articlelist.ArticleListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** The article reader opened from the News list: paging, footer, interstitial, text size, share, Up. */
@RunWith(RobolectricTestRunner.class)
public class ArticleReaderTest {
    AppHost host = new AppHost();


    /** Front page, News tile, the first article row: the reader once its pages are in. */
    public static ViewArticleSetActivity openFirstNewsArticle(AppHost host) {
        ViewCategoryActivity cat = ArticleListTest.openCategory(host, host.frontPage(), "News");
        android.widget.ListView lv = ArticleListTest.list(host, cat, 0);
        // Row positions count header views, so the first article row is at getHeaderViewsCount and
        // not at 0.
        lv.performItemClick(lv.getChildAt(lv.getHeaderViewsCount()), lv.getHeaderViewsCount(), 0);
        ViewArticleSetActivity r = host.until(ViewArticleSetActivity.class);
        ModifiedViewPager pager = r.findViewById(R.id.articlePager);
        // Pages arrive in the background, so the reader is returned only once the pager has an
        // adapter and at least one child.
        assertTrue(host.until(() -> pager.getAdapter() != null && pager.getChildCount() > 0, 10000));
        return r;
    }

    /** Taps the view in the activity's window whose content description starts with text. */
    public static void tap(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        // performClick is false when no listener ran, so the text in the message names the view
        // that failed.
        assertTrue(text, v != null && v.performClick());
    }

    private static View find(View v, String text) {
        // Searches depth first, checking the parent before its children; the first match in child
        // order is returned, and null if none.
        if (v.getContentDescription() != null && v.getContentDescription().toString().startsWith(text)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesFooterInterstitialTextSizeShareAndUp() {
        ViewArticleSetActivity r = openFirstNewsArticle(host);
        ModifiedViewPager pager = r.findViewById(R.id.articlePager);
        ArticlePagerAdapter pages = (ArticlePagerAdapter) pager.getAdapter();
        View next = r.findViewById(R.id.nextPage), prev = r.findViewById(R.id.prevPage);
        assertEquals("News", r.getActionBar().getTitle().toString());
        // The footer counts articles only, five here, without the ad page.
        assertEquals("1 of 5", text(r, R.id.footerMessage));
        assertEquals(View.INVISIBLE, prev.getVisibility());
        // the MOBILE_INTERSTITIAL ad is gated in four pages on
        assertTrue(host.until(() -> pages.getCount() == 6, 10000));
        assertTrue(pages.getItem(4) instanceof com.obdaro.android.mln.ads.adagogo.AdagogoAd);
        next.performClick();
        // host.step lets the page change take effect before the pager is read.
        host.step();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 of 5", text(r, R.id.footerMessage));
        assertEquals(View.VISIBLE, prev.getVisibility());
        prev.performClick();
        host.step();
        assertEquals("1 of 5", text(r, R.id.footerMessage));
        // A negative swipe offset moves forward one page, to index 1.
        CategoryBrowsingTest.swipe(host, pager, -200);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Bakery wins state award", pages.getArticleTitle(pager.getCurrentItem()));
        // From index 3, next lands on the ad page, where the footer reads Advertisement and the
        // action bar is hidden.
        pager.setCurrentItem(3);
        host.step();
        next.performClick();
        host.until(() -> false, 300);
        assertEquals("Advertisement", text(r, R.id.footerMessage));
        assertTrue(pages.getViewForObject(pages.getItem(4)) instanceof InterstitialAdView);
        assertFalse(r.getActionBar().isShowing());
        next.performClick();
        host.step();
        // Past the ad the footer goes on at 5 of 5, and next hides on the last page.
        assertEquals("5 of 5", text(r, R.id.footerMessage));
        assertTrue(r.getActionBar().isShowing());
        assertEquals(View.INVISIBLE, next.getVisibility());

        // the text size overlay offers five sizes, starts at the stored one and stores the pick
        tap(r, "Adjust Text");
        RadioGroup sizes = (RadioGroup) r.findViewById(R.id.size1).getParent();
        assertEquals(5, sizes.getChildCount());
        assertEquals(R.id.size2, sizes.getCheckedRadioButtonId());
        r.findViewById(R.id.size5).performClick();
        // The fifth size stores 22 and sets font index 4, counted from zero, on a page already
        // built.
        assertEquals(22, MobileLocalNews.getSharedPreferences(r).getInt(ArticleTextView.TEXT_SIZE_PREF, 0));
        assertEquals(4, ((ScrollableArticlePage) pages.getViewForObject(pages.getItem(5))).getFontSizeIndex());
        r.findViewById(R.id.overlayShield).performClick();
        assertEquals(View.GONE, sizes.getVisibility());
        tap(r, "Adjust Text");
        assertEquals(View.VISIBLE, sizes.getVisibility());
        assertEquals(R.id.size5, sizes.getCheckedRadioButtonId());
        r.findViewById(R.id.overlayShield).performClick();

        // share asks the short-link service for the article and hands its link to a share app
        int shorts = AppHost.server().requests("short").size();
        tap(r, "Share");
        assertTrue(host.until(() -> !host.external.isEmpty(), 10000));
        Map<String, String> q = AppHost.server().requests("short").get(shorts);
        assertEquals("Farmers market returns", q.get("title"));
        assertTrue(q.get("link").endsWith("/web/story-53421-4"));
        assertEquals("53421", q.get("feedId"));
        Intent share = host.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Farmers market returns", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/s/" + shorts));

        // with the link service down the reader says so and shares nothing
        AppHost.stopServer();
        try {
            tap(r, "Share");
            String failure = r.getString(R.string.request_sharable_article_failed);
            assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && failure.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000));
            // Still only the intent from the first share.
            assertEquals(1, host.external.size());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        } finally {
            // Calling server() in finally brings the server back even when an assertion above
            // fails.
            AppHost.server();
        }

        // action-bar Up closes the reader
        tap(r, "News, Navigate up");
        host.until(ViewCategoryActivity.class);

        // a reader with no articles has nothing to share
        ViewArticleSetActivity none = host.start(ViewArticleSetActivity.class,
                new Intent().putExtra(ViewArticleSetActivity.EXTRA_CATEGORY_ID, "5342")
                        .putExtra(ViewArticleSetActivity.EXTRA_SUBCATEGORY_ID, "99999"));
        tap(none, "Share");
        host.step();
        // Still one external intent: the empty reader started no share.
        assertEquals(1, host.external.size());
    }
}
