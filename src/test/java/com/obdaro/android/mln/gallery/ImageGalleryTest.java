/*
 * The test opens the first news article through ArticleReaderTest and taps its picture to open the
 * gallery. It checks the page counter, the caption, the bitmap size, the arrow visibility and the
 * footer toggle. Sharing is checked twice. With the server up, a short-link request is recorded
 * and a share intent leaves the app. With the server stopped, an error dialog shows and no further
 * intent is sent.
 */
package com.obdaro.android.mln.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ModifiedViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.articles.ArticlePagerAdapter;
import com.obdaro.android.mln.articles.ArticleReaderTest;
import com.obdaro.android.mln.articles.ViewArticleSetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** The image gallery opened from an article's picture: pages, caption footer, share. */
@RunWith(RobolectricTestRunner.class)
public class ImageGalleryTest {
    AppHost host = new AppHost();


    private static String text(ViewImageGalleryActivity g, int id) {
        // Reads the text of a TextView by id from the gallery screen.
        return ((TextView) g.findViewById(id)).getText().toString();
    }

    /** A finger tap in the middle of the screen, confirmed once the double-tap time has passed. */
    private void tapScreen(ViewImageGalleryActivity g) {
        long t = SystemClock.uptimeMillis();
        // The tap point is fixed at 160 by 150 pixels, meant to fall on the image area of the
        // screen.
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 150, 0));
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 160, 150, 0));
        // The condition never holds, so this call only keeps the app running for 1500 ms before
        // returning.
        host.until(() -> false, 1500);
    }

    @Test
    public void imagesPageByPageWithCaptionFooterAndShare() {
        ViewArticleSetActivity r = ArticleReaderTest.openFirstNewsArticle(host);
        ArticlePagerAdapter pages = (ArticlePagerAdapter) ((ModifiedViewPager) r.findViewById(R.id.articlePager)).getAdapter();
        // Clicking the picture on the reader's first page is what opens the gallery.
        pages.getViewForObject(pages.getItem(0)).findViewById(R.id.articleImage).performClick();
        ViewImageGalleryActivity g = host.until(ViewImageGalleryActivity.class);
        ModifiedViewPager pager = g.findViewById(R.id.galleryPager);
        // The gallery has shown its first image only once its pager has an adapter and at least
        // one child page.
        assertTrue(host.until(() -> pager.getAdapter() != null && pager.getChildCount() > 0, 10000));
        GalleryPagerAdapter images = (GalleryPagerAdapter) pager.getAdapter();
        // The article has two pictures, so the counter starts at "1 of 2", and each caption is
        // numbered by its photo.
        assertEquals(2, images.getCount());
        assertEquals("1 of 2", text(g, R.id.indexText));
        assertEquals("City opens riverside park", text(g, R.id.descriptionTitle));
        assertEquals("Photo 1: City opens riverside park\n\nAnn Lee", text(g, R.id.descriptionContent));
        // each picture comes from the image service, resized into a screen-sized box
        GalleryPage first = (GalleryPage) images.getViewForObject(images.getItem(0));
        // Until the bitmap arrives, the page shows a different drawable, so the wait is on the
        // drawable's type.
        assertTrue(host.until(() -> first.getImageView().getDrawable() instanceof BitmapDrawable, 10000));
        DisplayMetrics screen = g.getResources().getDisplayMetrics();
        // The image service is asked for the screen's size, so the bitmap must match the display
        // metrics exactly in both width and height.
        assertEquals(screen.widthPixels, ((BitmapDrawable) first.getImageView().getDrawable()).getBitmap().getWidth());
        assertEquals(screen.heightPixels, ((BitmapDrawable) first.getImageView().getDrawable()).getBitmap().getHeight());
        g.findViewById(R.id.nextPage).performClick();
        // The step lets the page change settle before the counter and arrows are read.
        host.step();
        assertEquals("2 of 2", text(g, R.id.indexText));
        assertEquals("Photo 2: City opens riverside park\n\nAnn Lee", text(g, R.id.descriptionContent));
        // On the last page the next arrow is INVISIBLE rather than GONE, while the previous arrow
        // shows.
        assertEquals(View.INVISIBLE, g.findViewById(R.id.nextPage).getVisibility());
        assertEquals(View.VISIBLE, g.findViewById(R.id.prevPage).getVisibility());

        // a tap hides the caption footer and the next one brings it back
        View footer = g.findViewById(R.id.footerLayout);
        tapScreen(g);
        assertEquals(View.GONE, footer.getVisibility());
        tapScreen(g);
        assertEquals(View.VISIBLE, footer.getVisibility());

        // share asks the short-link service for the picture and hands its link to a share app
        int shorts = AppHost.server().requests("short").size();
        shadowOf(g).clickMenuItem(R.id.share);
        assertTrue(host.until(() -> !host.external.isEmpty(), 10000));
        Map<String, String> q = AppHost.server().requests("short").get(shorts);
        assertTrue(q.get("link").endsWith("/img/river.png"));
        assertEquals("Photo 2: City opens riverside park", q.get("description"));
        // The recorded intent carries the actual share intent in EXTRA_INTENT, and its subject is
        // the article title, not the photo caption.
        Intent share = host.external.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("City opens riverside park", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/s/" + shorts));

        // with the link service down the gallery says so and shares nothing
        AppHost.stopServer();
        try {
            shadowOf(g).clickMenuItem(R.id.share);
            String failure = g.getString(R.string.request_sharable_gallery_failed);
            // Success needs both a showing alert and the gallery's failure text, because an older
            // alert may still be the latest one.
            assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && failure.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000));
            // Still only the one intent from the successful share: the failed share sent nothing
            // outside the app.
            assertEquals(1, host.external.size());
        } finally {
            AppHost.server();
        }
    }
}
