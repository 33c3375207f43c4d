/*
 * Drives the settings screen the way a user does: open() taps the front page's settings button and
 * takes the SettingsActivity the host reports, and labelled() finds buttons by their visible text.
 * tap() clicks one such button, lets the host run one step and requires exactly one new intent
 * sent to another app, which it returns for checks on action, extras and data. The second test
 * removes two settings and then checks that the terms and privacy buttons send nothing out and the
 * settings screen stays on top.
 */
package com.obdaro.android.mln.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.ExpirableActivityTest;
import com.obdaro.android.mln.application.MobileLocalNews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** The settings screen from the front page's settings button. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * JUnit builds a new test object for each test method, so each test gets its own host.
     */
    AppHost host = new AppHost();

    /** The view that shows the string, as a user finds a button by its label. */
    public static View labelled(Activity a, int res) {
        // The search starts at the window's decor view, so views outside the content layout can
        // match as well. The label is the resolved string resource, so the match follows the text
        // actually shown.
        View v = find(a.getWindow().getDecorView(), a.getString(res));
        // Failing with the label text names the missing button in the report, instead of handing
        // the caller a null to click.
        if (v == null) {
            throw new AssertionError("no view labelled " + a.getString(res));
        }
        return v;
    }

    /**
     * Depth-first, pre-order search: a view is checked before its children, and children in index
     * order, so the first match wins when several views show the same text. contentEquals compares
     * characters, so styled CharSequence text matches too. Returns null when no view matches.
     */
    private static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The click on the front page starts the settings screen, and until() hands back that
     * SettingsActivity instance once it appears.
     */
    private SettingsActivity open() {
        host.frontPage().findViewById(R.id.settingsButton).performClick();
        return host.until(SettingsActivity.class);
    }

    /** Taps the button and returns what it sent to another app. */
    private Intent tap(Activity a, int label) {
        // Counting before the click lets the check require exactly one new outgoing intent, so an
        // extra or a missing launch fails. get(before) is then the intent this tap caused.
        int before = host.external.size();
        labelled(a, label).performClick();
        host.step();
        assertEquals(before + 1, host.external.size());
        return host.external.get(before);
    }

    @Test
    public void showsVersionAndSharesEmailsAndOpensTermsAndPrivacy() throws Exception {
        SettingsActivity s = open();
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(s);
        assertEquals("Version 1.0", ((TextView) s.findViewById(R.id.appVersionText)).getText().toString());
        assertEquals("2014-06-01, r1", ((TextView) s.findViewById(R.id.appBuildText)).getText().toString());

        // The share button wraps ACTION_SEND in a chooser, so the real intent is read from
        // EXTRA_INTENT. The shared text is a link whose title, image and link query values are
        // each URL-encoded as UTF-8; for example, the spaces in the title become '+'.
        Intent chooser = tap(s, R.string.settings_share_app);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Check out the Obdaro News app", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The image value is read from the stored setting at run time rather than fixed here.
        assertEquals("http://share.newsapp.example/app?title=" + URLEncoder.encode("Check out the Obdaro News app", "UTF-8")
                + "&image=" + URLEncoder.encode(prefs.getString("100029", null), "UTF-8")
                + "&link=" + URLEncoder.encode("market://details?id=com.obdaro.android.mln", "UTF-8"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        Intent email = tap(s, R.string.settings_email_support);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {"support@newsapp.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("App Support Request", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the prefix of the body is fixed. The whole text is passed as the assertion message,
        // so a mismatch prints it.
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT), email.getStringExtra(Intent.EXTRA_TEXT).startsWith("AppId:534Version:1.0 revr1 Phone:"));

        Intent terms = tap(s, R.string.settings_terms);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("http://127.0.0.1:8089/web/terms", terms.getDataString());
        Intent privacy = tap(s, R.string.settings_privacy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://127.0.0.1:8089/web/privacy", privacy.getDataString());
    }

    @Test
    public void outsideTestModeNoDebugButtonAndWithoutUrlsTermsAndPrivacyOpenNothing() {
        SettingsActivity s = open();
        // The debug button is in the layout but must be GONE outside test mode.
        assertEquals(View.GONE, s.findViewById(R.id.debugButton).getVisibility());
        // commit() writes synchronously, so both settings are gone before the clicks.
        MobileLocalNews.getSharedPreferences(s).edit().remove("100072").remove("100073").commit();
        labelled(s, R.string.settings_terms).performClick();
        labelled(s, R.string.settings_privacy).performClick();
        // A condition that never holds makes the host run for the full 200 ms, which gives a
        // delayed launch time to appear before the count is checked.
        host.until(() -> false, 200);
        assertEquals(0, host.external.size());
        // The same activity still on top shows that no in-app screen opened either.
        assertEquals(s, host.top());
    }
}
