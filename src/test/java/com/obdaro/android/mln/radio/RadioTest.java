/*
 * Each test goes from the front page to the Radio category, opens one subcategory page, and waits
 * until that page shows the radio service's status. Each registers a ShadowMediaPlayer MediaInfo
 * for the data source the player should receive, presses the action button, and follows the status
 * text through loading, playing, paused or failure. The player is read by reflection from the
 * service's radioPlayer field, so that its shadow can fire errors and report state.
 */
package com.obdaro.android.mln.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;


/** The radio page resolves its playlist, plays, pauses and sets the volume. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    /**
     * The stream lives on the local test server, at the port AppHost listens on.
     */
    static final String STREAM = "http://127.0.0.1:" + AppHost.PORT + "/radio/stream.mp3";
    /**
     * Notification id checked while playing and after pause or error.
     */
    static final int NOTIFY_ID = 41511616;
    AppHost host = new AppHost();

    /** From the front page, the Radio category's page at position, once it shows the service's status. */
    private View page(int position) {
        GridView tiles = host.frontPage().findViewById(R.id.categoryTileGrid);
        // Every tile named Radio is clicked, each time with a view built by the adapter.
        for (int i = 0; i < tiles.getCount(); i++) {
            if ("Radio".equals(((Category) tiles.getItemAtPosition(i)).getName())) {
                tiles.performItemClick(tiles.getAdapter().getView(i, null, tiles), i, i);
            }
        }
        ViewCategoryActivity radio = host.until(ViewCategoryActivity.class);
        View pager = radio.findViewById(R.id.subcategoryPager);
        // Page 0 shows first, so only later pages need a header tap.
        if (position > 0) {
            // the user taps the subcategory in the header
            AdapterView<?> header = (AdapterView<?>) ((ViewGroup) radio.getSupportFragmentManager()
                    .findFragmentByTag("header").getView()).getChildAt(0);
            // The header must have more children than the position, or getChildAt(position) would
            // return null.
            assertTrue(host.until(() -> header.getAdapter() != null && header.getChildCount() > position, 10000));
            header.performItemClick(header.getChildAt(position), position, position);
        }
        // This tag follows the FragmentPagerAdapter naming, pager id then position, which finds
        // the fragment for the chosen page.
        String tag = "android:switcher:" + pager.getId() + ":" + position;
        assertTrue(host.until(() -> {
            Fragment f = radio.getSupportFragmentManager().findFragmentByTag(tag);
            // A non-empty status line means the page has received the service's state.
            return f != null && f.getView() != null && status(f.getView()).length() > 0;
        }, 20000));
        host.step(); // the service connection, posted at bind time
        return radio.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static String status(View page) {
        return ((TextView) page.findViewById(R.id.statusLine)).getText().toString();
    }

    private MediaPlayer player() {
        // The service keeps its MediaPlayer in a private field named radioPlayer, read here by
        // reflection.
        return ReflectionHelpers.getField(host.service(StreamingRadioService.class), "radioPlayer");
    }

    private ShadowMediaPlayer shadowPlayer() {
        return Shadow.extract(player());
    }

    @Test
    public void aPlsStationPlaysPausesAndSetsTheVolume() {
        // MediaInfo gives the stream a 60000 ms duration and a 200 ms preparation delay, so the
        // page shows the loading state before it plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(60000, 200));
        View page = page(0);
        assertEquals("Stopped", status(page));
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);

        page.findViewById(R.id.actionButton).performClick();
        assertTrue(host.until(() -> "Loading…".equals(status(page)), 10000));
        assertEquals(View.VISIBLE, page.findViewById(R.id.actionProgressBar).getVisibility());
        assertTrue(host.until(() -> "Playing".equals(status(page)), 10000));
        // A .pls station still ends up playing STREAM, so the playlist was resolved to its stream
        // URL before being handed to the player.
        assertEquals(DataSource.toDataSource(STREAM), shadowPlayer().getDataSource());
        assertTrue(player().isPlaying());
        // The notification shows only while playing. The next press pauses and removes it.
        assertNotNull(shadowOf(nm).getNotification(NOTIFY_ID));

        page.findViewById(R.id.actionButton).performClick();
        assertTrue(host.until(() -> "Paused".equals(status(page)), 5000));
        assertFalse(player().isPlaying());
        assertNull(shadowOf(nm).getNotification(NOTIFY_ID));

        SeekBar volume = page.findViewById(R.id.seekBar);
        AudioManager am = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        volume.setProgress(3);
        // A seek bar progress of 3 sets the music stream volume to exactly 3.
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        // covered, shown and covered again before the service answers, the page lets go of it each time
        Activity settings = host.start(SettingsActivity.class, null);
        // The connection count with settings on top is the baseline. Equal counts after hiding and
        // covering again mean no binding was added each time.
        int held = shadowOf(host.app).getBoundServiceConnections().size();
        settings.finish();
        host.step();
        host.start(SettingsActivity.class, null);
        host.step();
        assertEquals(held, shadowOf(host.app).getBoundServiceConnections().size());

        // once the service is done with, its player is released
        host.service(StreamingRadioService.class).onDestroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowPlayer().getState());
    }

    @Test
    public void anM3uStationPlaysItsStream() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new MediaInfo(60000, 200));
        View page = page(1);
        page.findViewById(R.id.actionButton).performClick();
        assertTrue(host.until(() -> "Playing".equals(status(page)), 10000));
        assertEquals(DataSource.toDataSource(STREAM), shadowPlayer().getDataSource());

        // the stream fails while playing: its notification goes, and play loads it anew
        shadowPlayer().invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        host.step();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(NOTIFY_ID));
        page.findViewById(R.id.actionButton).performClick();
        assertTrue(host.until(() -> "Playing".equals(status(page)), 10000));
    }

    @Test
    public void aPlaylistWithoutAStreamIsHandedOnAsItIsAndItsFailureShows() {
        String playlist = "http://127.0.0.1:" + AppHost.PORT + "/radio/archive.pls";
        // the device's player cannot prepare a playlist: it reports an error
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist), new MediaInfo(60000, -1));
        View page = page(2);
        page.findViewById(R.id.actionButton).performClick();
        assertTrue(host.until(() -> "Loading…".equals(status(page)), 10000));
        // Without a stream inside, the playlist URL itself is handed to the player unchanged.
        assertEquals(DataSource.toDataSource(playlist), shadowPlayer().getDataSource());
        // The test fires the error itself, and the step lets the page handle it.
        shadowPlayer().invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.step();
        assertEquals("Unable to load the stream.", status(page));
        // After the failure text shows, the action button stays visible, so the user can try
        // again.
        assertEquals(View.VISIBLE, page.findViewById(R.id.actionButton).getVisibility());
    }
}
