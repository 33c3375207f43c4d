/*
 * The single test downloads settings to learn the app's logo URL and sets up ImageLoader with
 * ObdaRoImageRetriever. It then builds two WebImageViews from aspect-fill image-service URLs: one
 * for the logo and one for a file the server lacks. The first must show a 120 by 40 bitmap, and
 * the second must show the very fallback drawable it was given.
 */
package com.obdaro.android.mln.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import com.obdaro.android.common.images.ImageLoader;
import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.ContentService;
import com.obdaro.android.mln.content.MLNSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pictures from the image service, shown by WebImageView through ImageLoader and ObdaRoImageRetriever. */
@RunWith(RobolectricTestRunner.class)
public class ObdaRoImageServiceTest {
    AppHost host = new AppHost();

    @Test
    public void aspectFillPictureArrivesAtTheAskedSizeAndAnUnknownOneShowsTheNoImageDrawable() throws Exception {
        ContentService content = host.service(ContentService.class);
        // The step runs pending main-thread work from starting the service before the synchronous
        // settings call.
        host.step();
        content.synchronousUpdateSettings();
        // The logo URL exists only after the settings update has stored it.
        String logo = MobileLocalNews.getSharedPreferences(host.app).getString(MLNSettings.APP_LOGO_KEY, null);
        ImageLoader.initialize(host.app, 10);
        // The loader and its retriever are set before any WebImageView is built, because the views
        // load their pictures through them.
        ImageLoader.setImageRetriever(new ObdaRoImageRetriever());

        ObdaRoImageService.Config fill = new ObdaRoImageService.Config();
        // Aspect fill with a 120 by 40 box fixes the exact size the returned bitmap must have.
        fill.service = ObdaRoImageService.Service.ASPECTFILL;
        fill.width = 120;
        fill.height = 40;
        // One drawable object is passed to both views, so the identity check below can tell the
        // fallback apart from any downloaded image.
        ColorDrawable noImage = new ColorDrawable(Color.GRAY);
        WebImageView shown = new WebImageView(host.app,
                ObdaRoImageService.getImageServiceUrl(host.app, logo, fill), null, noImage, true);
        WebImageView unknown = new WebImageView(host.app,
                ObdaRoImageService.getImageServiceUrl(host.app, logo.replace("logo.png", "none.png"), fill), null, noImage, true);
        // Both views must have a drawable, either a downloaded picture or the fallback, before any
        // checks run.
        assertTrue(host.until(() -> shown.getImageView().getDrawable() != null
                && unknown.getImageView().getDrawable() != null, 60000));
        Bitmap picture = ((BitmapDrawable) shown.getImageView().getDrawable()).getBitmap();
        assertEquals(120, picture.getWidth());
        assertEquals(40, picture.getHeight());
        // assertSame demands the very object passed in, not merely an equal drawable.
        assertSame(noImage, unknown.getImageView().getDrawable());
    }
}
