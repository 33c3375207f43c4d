/*
 * Covers the video screens reached from the front page's Video category. videoGrid() opens that
 * category and waits for its three clips, and tap() clicks a cell. The tests check which source
 * the player picks, the error layout for a clip with nothing to play or no clip at all, and
 * whether the YouTube entry goes to the in-app browser or to an app that handles vnd.youtube
 * links. They also check that the two standalone players load what their extras name.
 * stopsWhileSaving() counts onActivityStopped callbacks during onSaveInstanceState, and each call
 * to it here expects zero.
 */
package com.obdaro.android.mln.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.VideoView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.web.browser.WebBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Proxy;


/** The video grid's entries play in the player, YouTube entries open YouTube or the browser. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    AppHost host = new AppHost();

    /** Opens the Video category from the front page and waits for its grid of three clips. */
    private GridView videoGrid() {
        GridView tiles = host.frontPage().findViewById(R.id.categoryTileGrid);
        for (int i = 0; i < tiles.getCount(); i++) {
            if ("Video".equals(((Category) tiles.getItemAtPosition(i)).getName())) {
                tiles.performItemClick(tiles.getAdapter().getView(i, null, tiles), i, i);
            }
        }
        Activity category = host.until(ViewCategoryActivity.class);
        // Waits up to 30 s for the grid to exist, to have an adapter and for that adapter to hold
        // exactly three entries.
        assertTrue(host.until(() -> {
            GridView g = category.findViewById(R.id.gridview);
            return g != null && g.getAdapter() != null && g.getAdapter().getCount() == 3;
        }, 30000));
        return category.findViewById(R.id.gridview);
    }

    private static void tap(GridView grid, int position) {
        // Passes a freshly built cell view and uses the position as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
    }

    /** Saves the activity's state as the system does when the user leaves it; the stops it reported meanwhile. */
    private static int stopsWhileSaving(Activity activity) {
        // A one-element array lets the lambda change the count, since a captured local must be
        // effectively final.
        int[] stops = {0};
        // Activity.registerActivityLifecycleCallbacks reports only this activity's events. The
        // dynamic Proxy covers every interface method with one handler that counts only
        // onActivityStopped. Its int result is ignored, because every method of the interface
        // returns void.
        activity.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                Application.class.getClassLoader(), new Class<?>[] {Application.ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> stops[0] += method.getName().equals("onActivityStopped") ? 1 : 0));
        // Saves state through the instrumentation; any onActivityStopped reported during this call
        // is counted.
        ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(activity, new Bundle());
        return stops[0];
    }

    @Test
    public void playsTheEntryThatFitsTheScreenBest() {
        tap(videoGrid(), 0);
        VideoViewerActivity player = host.until(VideoViewerActivity.class);
        VideoView video = player.findViewById(R.id.videoView);
        ShadowVideoView shadow = shadowOf(video);
        // of a 1920x1080 clip at 2000, a 320x180 one at 800 and a 176x144 one at 200, the largest that fits
        assertTrue(shadow.getVideoURIString(), shadow.getVideoURIString().endsWith("/media/park.mp4"));
        // Calling the prepared listener by hand marks the media as ready, after which the player
        // must have started on its own.
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // One tap on the action button after start must pause playback.
        player.findViewById(R.id.actionButton).performClick();
        assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
        assertEquals(0, stopsWhileSaving(player));
        // Reaching the end of the clip finishes the player.
        shadow.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
    }

    @Test
    public void aClipWithNoPlayableEntryShowsTheError() {
        // it finishes in onCreate, so it is started here as the tap starts it, to keep its instance
        Article clip = (Article) videoGrid().getAdapter().getItem(2);
        VideoViewerActivity player = host.start(VideoViewerActivity.class,
                new Intent().putExtra(VideoViewerActivity.EXTRA_ARTICLE_ID, clip.getId()));
        assertEquals(View.VISIBLE, player.findViewById(R.id.errorLayout).getVisibility());
        // No video URI may be set on the VideoView.
        assertEquals(null, shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoURIString());
        assertTrue(player.isFinishing());

        // so does one given nothing to play, also when the user leaves it
        player = host.start(VideoViewerActivity.class, null);
        assertEquals(View.VISIBLE, player.findViewById(R.id.errorLayout).getVisibility());
        // Saving the state of the errored player also reports no stop.
        assertEquals(0, stopsWhileSaving(player));
    }

    @Test
    public void aYouTubeEntryOpensYouTubeOrElseTheBrowser() {
        GridView grid = videoGrid();
        // While no installed app handles vnd.youtube links, tapping the YouTube entry opens the
        // in-app browser on a /web/youtube-<id> page.
        tap(grid, 1);
        WebBrowserActivity browser = host.until(WebBrowserActivity.class);
        assertTrue(browser.getIntent().getDataString(), browser.getIntent().getDataString().endsWith("/web/youtube-dQw4w9WgXcQ"));
        // The browser is closed, and the test waits for the category screen before the second tap.
        browser.finish();
        host.until(ViewCategoryActivity.class);

        // Registers an activity with a VIEW/DEFAULT filter for the vnd.youtube scheme, so intent
        // resolution now finds an app for such links.
        ComponentName youTube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("vnd.youtube");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(youTube);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(youTube, filter);
        tap(grid, 1);
        assertTrue(host.until(() -> !host.external.isEmpty(), 5000));
        assertEquals(Uri.parse("vnd.youtube://dQw4w9WgXcQ"), host.external.get(0).getData());
        assertTrue(host.top() instanceof ViewCategoryActivity);
    }

    @Test
    public void thePlayersPlayWhatTheyAreGiven() {
        Intent extras = new Intent().putExtra(YouTubePlayerActivity.EXTRA_VIDEO_ID, "dQw4w9WgXcQ");
        YouTubePlayerActivity yt = host.start(YouTubePlayerActivity.class, extras);
        // The player's WebView is the first child of webContainer; its page is read from the last
        // loadDataWithBaseURL call and must contain the video id.
        WebView web = (WebView) ((ViewGroup) yt.findViewById(R.id.webContainer)).getChildAt(0);
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("videoId: 'dQw4w9WgXcQ'"));
        // Without the id extra, the player finishes at once.
        assertTrue(host.start(YouTubePlayerActivity.class, null).isFinishing());

        String url = "http://127.0.0.1:" + AppHost.PORT + "/media/clip.mp4";
        // The common module's player, which has the same simple name, takes a direct URL and must
        // set it unchanged on its VideoView.
        extras = new Intent().putExtra(com.obdaro.android.common.video.VideoViewerActivity.EXTRA_DIRECT_URL, url);
        Activity player = host.start(com.obdaro.android.common.video.VideoViewerActivity.class, extras);
        ShadowVideoView shadow = shadowOf((VideoView) player.findViewById(com.obdaro.android.common.R.id.videoView));
        assertEquals(url, shadow.getVideoURIString());
        shadow.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        assertEquals(0, stopsWhileSaving(player));
    }
}
