/*
 * The test opens the front page, waits for the ticker to fill, and checks that it moves both when
 * scrolled by hand and on its own. It then scrolls until a headline lies wholly on screen, taps it
 * with raw touch events, and checks that the article reader opens on that headline. Every wait
 * uses the limit T from ArticleListTest.
 */
package com.obdaro.android.mln.frontpage;

import static com.obdaro.android.mln.categoryviewer.articlelist.ArticleListTest.T;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.support.v4.view.ModifiedViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticlePagerAdapter;
import com.obdaro.android.mln.articles.BreakingNewsArticleAdapter;
import com.obdaro.android.mln.articles.ViewArticleSetActivity;
import com.obdaro.android.mln.categoryviewer.articlelist.ArticleListTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The front page's breaking-news ticker. */
@RunWith(RobolectricTestRunner.class)
public class TickerTest {
    AppHost host = new AppHost();

    @Test
    public void headlinesMoveLeftAndATapOpensTheReader() {
        TickerStoryView ticker = host.frontPage().findViewById(R.id.itemList);
        // The ticker fills only after its adapter is set and it has laid out children.
        assertTrue(host.until(() -> ticker.getAdapter() != null && ticker.getChildCount() > 0, T));
        View first = ticker.getChildAt(0);
        int left = first.getLeft();
        ticker.scrollBy(10, 0);
        // scrollBy moves children to the left by the given amount. For example, a child at left 0
        // ends up at -10.
        assertEquals(left - 10, first.getLeft());
        // and it scrolls by itself while the front page shows
        assertTrue(host.until(() -> first.getLeft() < left - 10, T));

        // scroll until a whole headline is on screen, then tap it
        BreakingNewsArticleAdapter headlines = (BreakingNewsArticleAdapter) ticker.getAdapter();
        View target = null;
        int position = -1;
        // i cycles through the visible children and wraps to 0. Each wrap scrolls 20 more pixels
        // and brings new children in. The loop stops only when a type-1 child lies fully inside
        // the ticker. position is that child's adapter position, the first visible position plus
        // i.
        for (int i = 0; target == null; i = (i + 1) % ticker.getChildCount()) {
            if (i == 0) {
                ticker.scrollBy(20, 0);
            }
            View c = ticker.getChildAt(i);
            position = ticker.getFirstVisiblePosition() + i;
            if (headlines.getItemViewType(position) == 1 && c.getLeft() >= 0 && c.getRight() <= ticker.getWidth()) {
                target = c;
            }
        }
        // The tap goes to the centre of the chosen headline, at half the ticker's height.
        float x = (target.getLeft() + target.getRight()) / 2f, y = ticker.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        ticker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up 50 ms apart at the same point make a tap rather than a drag.
        ticker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ViewArticleSetActivity r = host.until(ViewArticleSetActivity.class);
        ModifiedViewPager pager = r.findViewById(R.id.articlePager);
        assertTrue(host.until(() -> pager.getAdapter() != null, T));
        // The reader must open on the tapped headline, so its current page title equals the
        // headline's text.
        assertEquals(((TextView) target).getText().toString(),
                ((ArticlePagerAdapter) pager.getAdapter()).getArticleTitle(pager.getCurrentItem()));
        // The footer shows the article index plus one. For example, article index 0 gives "1 of 2"
        // in the two-story breaking-news set.
        assertEquals((headlines.getArticleIndex(position) + 1) + " of 2",
                ((TextView) r.findViewById(R.id.footerMessage)).getText().toString());
    }
}
