/*
 * Checks session expiry across screens. The away helper pauses and stops an activity, moves the
 * stored pause time back by the absence, runs the main looper for the same span, then restarts and
 * resumes the activity. After eleven minutes the open screens finish with result 100, and the
 * loading screen brings up a new front page that asks for weather again. After nine minutes the
 * same front page stays on top.
 */
package com.obdaro.android.mln.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.SharedPreferences;
import android.os.Looper;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.frontpage.AppOpenAdActivity;
import com.obdaro.android.mln.frontpage.FrontPageActivity;
import com.obdaro.android.mln.frontpage.LoadingActivity;
import com.obdaro.android.mln.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** A session ends after more than 10 minutes away and the app loads again. */
@RunWith(RobolectricTestRunner.class)
public class ExpirableActivityTest {
    AppHost host = new AppHost();

    /**
     * The user leaves the activity for the given time and comes back. MobileLocalNews times the
     * absence with new Date(), the wall clock, which the looper clock does not move, so the stored
     * pause time moves back by the same amount.
     */
    public static void away(Activity a, Duration d) {
        Instrumentation in = ShadowInstrumentation.getInstrumentation();
        // Pause comes first so the app writes the pause time that is read next.
        in.callActivityOnPause(a);
        in.callActivityOnStop(a);
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(a);
        long paused = prefs.getLong(MobileLocalNews.LAST_PAUSE_TIME_KEY, 0);
        // Without a stored time the default 0 would be moved back into a negative time.
        assertTrue(paused > 0);
        // Moving it back by d, for example 11 minutes as 660000 ms, makes the resume measure an
        // absence of d.
        prefs.edit().putLong(MobileLocalNews.LAST_PAUSE_TIME_KEY, paused - d.toMillis()).commit();
        // Runs main-looper work due within d, so the looper clock keeps step with the backdated
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(d);
        in.callActivityOnRestart(a);
        in.callActivityOnStart(a);
        in.callActivityOnResume(a);
    }

    @Test
    public void afterElevenMinutesAwayTheScreensFinishWith100AndTheAppLoadsAgain() {
        FrontPageActivity front = host.frontPage();
        List<Map<String, String>> conditions = AppHost.server().requests("weather");
        // Waits for the first weather request, so the second one later comes from the reload.
        assertTrue(host.until(() -> conditions.size() == 1, 20000));
        front.findViewById(R.id.settingsButton).performClick();
        SettingsActivity settings = host.until(SettingsActivity.class);
        away(settings, Duration.ofMinutes(11));
        assertTrue(settings.isFinishing());
        // Both the settings screen and the front page below it finish with 100.
        assertEquals(100, shadowOf(settings).getResultCode());
        host.until(LoadingActivity.class);
        assertTrue(front.isFinishing());
        assertEquals(100, shadowOf(front).getResultCode());
        // An app-open ad may come before the front page; either one ends the wait, and the ad is
        // closed if it is shown.
        host.until(() -> host.top() instanceof AppOpenAdActivity || host.top() instanceof FrontPageActivity, 30000);
        if (host.top() instanceof AppOpenAdActivity) {
            host.top().findViewById(R.id.close).performClick();
        }
        // A different front-page instance shows that the app started over.
        assertNotSame(front, host.until(FrontPageActivity.class));
        // the place is detected again, and its conditions asked for
        assertTrue(host.until(() -> conditions.size() == 2, 20000));
    }

    @Test
    public void backWithinTenMinutesNothingRestarts() {
        FrontPageActivity front = host.frontPage();
        away(front, Duration.ofMinutes(9));
        // Lets pending work run for half a second, so a restart would have time to begin before
        // the checks.
        host.until(() -> false, 500);
        assertFalse(front.isFinishing());
        assertSame(front, host.top());
    }
}
