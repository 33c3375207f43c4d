/*
 * Launches the app with the stored open count set to 9, so this launch is the tenth and the review
 * dialog is expected. The test then checks the order of the category tiles, the first tile's
 * picture, the ticker's headlines and the weather line. Next, a tile, the settings button and the
 * options menu item must each open their screen, and the test comes back from each one. Finally,
 * the preference "100040" is set to "0" and the front page is started again: the story tile is
 * gone and no dialog shows.
 */
package com.obdaro.android.mln.frontpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The front page. */
@RunWith(RobolectricTestRunner.class)
public class FrontPageActivityTest {
    AppHost host = new AppHost();

    /**
     * Names come from the grid's adapter, not from its child views, so tiles off screen are
     * counted too.
     */
    private List<String> tileNames(FrontPageActivity front) {
        GridView grid = front.findViewById(R.id.categoryTileGrid);
        assertTrue(host.until(() -> grid.getAdapter() != null && grid.getChildCount() > 0, 60000));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((Category) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Finishes the screen that was opened and waits for the front page to be on top again, ready
     * for the next click.
     */
    private void comeBackFrom(Class<? extends android.app.Activity> opened) {
        host.until(opened).finish();
        host.until(FrontPageActivity.class);
    }

    @Test
    public void frontPageShowsTilesTickerWeatherAndOpensCategorySettingsAndReviewOnTenthOpen() {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(host.app);
        // commit writes synchronously, so the launch that follows reads the count of 9.
        prefs.edit().putInt(MobileLocalNews.APP_OPEN_COUNT, 9).commit();
        host.launch();
        FrontPageActivity front = host.toFrontPage();
        assertTrue(host.until(() -> front.getSupportFragmentManager().findFragmentByTag("dialog")
                instanceof MarketReviewFragment, 60000));

        // breaking news left out; the story tile (100040 is 1) sits fourth
        assertEquals(Arrays.asList("News", "Video", "Photos", "Share Your Story", "Weather", "Radio", "Community"),
                tileNames(front));
        GridView grid = front.findViewById(R.id.categoryTileGrid);
        // The grid is still scrolled to the top, so child 0 is the first tile, "News".
        FrontpageCategoryTileView tile = (FrontpageCategoryTileView) grid.getChildAt(0);
        assertEquals("News", ((TextView) tile.findViewById(R.id.itemTitle)).getText().toString());
        WebImageView picture = tile.findViewById(R.id.itemImage);
        assertTrue(host.until(() -> picture.getImageView().getDrawable() instanceof BitmapDrawable, 60000));

        TickerStoryView ticker = front.findViewById(R.id.itemList);
        assertTrue(host.until(() -> ticker.getAdapter() != null, 60000));
        ListAdapter headlines = ticker.getAdapter();
        // The ticker's first item is a plain string heading, and the headlines after it are
        // Articles.
        assertEquals("Breaking News", headlines.getItem(0));
        assertEquals("Storm warning until 9 PM", ((Article) headlines.getItem(1)).getTitle());
        assertEquals("Lake Street closed at 5th Avenue", ((Article) headlines.getItem(2)).getTitle());

        TextView place = front.findViewById(R.id.locationName);
        assertTrue(host.until(() -> "Minneapolis".contentEquals(place.getText()), 60000));
        assertFalse(((TextView) front.findViewById(R.id.currentTemp)).getText().toString().isEmpty());

        tile.performClick();
        assertEquals("5342", host.until(ViewCategoryActivity.class).getIntent()
                .getStringExtra(ViewCategoryActivity.EXTRA_CATEGORY_ID));
        comeBackFrom(ViewCategoryActivity.class);
        front.findViewById(R.id.settingsButton).performClick();
        comeBackFrom(SettingsActivity.class);
        // RoboMenu stands in for the system options menu, so the activity fills it and handles the
        // item directly.
        RoboMenu menu = new RoboMenu(front);
        front.onCreateOptionsMenu(menu);
        front.onOptionsItemSelected(menu.findItem(R.id.preferences));
        comeBackFrom(SettingsActivity.class);

        // a later open asks no more, and without 100040 there is no story tile
        prefs.edit().putString("100040", "0").commit();
        // The second start passes no extras. It must read the changed preference and, with the
        // review already asked, show no dialog.
        FrontPageActivity again = host.start(FrontPageActivity.class, null);
        assertEquals(Arrays.asList("News", "Video", "Photos", "Weather", "Radio", "Community"), tileNames(again));
        assertNull(again.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
