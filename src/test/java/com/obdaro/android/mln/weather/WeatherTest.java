/*
 * Checks the front-page weather panel against the host's test server, whose "weather" requests are
 * recorded in asked. A GPS last known location leads to one request by latitude. Without a
 * location, the default zip from setting 100002 is used, and defaultZip() forces that setting
 * through a preference listener. With neither, no request is made and the panel hides after the
 * looper clock moves on 20 s. panel() waits for LocationDetectionService to stop, and
 * showsConditionsOf() checks the place, the temperature, the stored image URL, the loaded image
 * and whether the text stands out from the drawn page.
 */
package com.obdaro.android.mln.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.LocationDetectionService;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The detected place, or else the zip, gives the conditions that the front-page panel shows. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    AppHost host = new AppHost();
    /**
     * Request counts are compared with a size taken just before each action rather than with zero.
     */
    List<Map<String, String>> asked = AppHost.server().requests("weather");
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, so a
     * listener referenced nowhere else could be collected and stop firing.
     */
    SharedPreferences.OnSharedPreferenceChangeListener zipOverride;

    /** The settings' default zip (setting 100002) becomes this one, or none. */
    private void defaultZip(String zip) {
        // Whenever 100002 is written with a value other than zip, the listener writes zip back or
        // removes the key. Its own write fires the listener again, but by then the value matches
        // zip, or for null the key is gone and p.contains fails, so the loop stops.
        zipOverride = (p, key) -> {
            if ("100002".equals(key) && p.contains(key) && !p.getString(key, "").equals(zip)) {
                SharedPreferences.Editor e = p.edit();
                (zip == null ? e.remove(key) : e.putString(key, zip)).commit();
            }
        };
        MobileLocalNews.getSharedPreferences(host.app).registerOnSharedPreferenceChangeListener(zipOverride);
    }

    /** The front page, once the location detection has handed over to the conditions service. */
    private WeatherPanelView panel() {
        View panel = host.frontPage().findViewById(R.id.weatherPanel);
        // The panel is fetched first, then the test waits up to 20 s for the detection service to
        // stop running.
        assertTrue(host.until(() -> !host.running(LocationDetectionService.class), 20000));
        return (WeatherPanelView) panel;
    }

    private static String text(View panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    private void showsConditionsOf(WeatherPanelView panel, String place, String temperature, String picture) {
        // Waits up to 10 s for the place name; the temperature is then checked at once.
        assertTrue(host.until(() -> place.equals(text(panel, R.id.locationName)), 10000));
        assertEquals(temperature, text(panel, R.id.currentTemp));
        // The image URL is read from the stored setting, not from the view, and must end in
        // /img/<picture>.png, for example /img/cloudy.png.
        String url = MobileLocalNews.getSharedPreferences(host.app).getString(MLNSettings.CONDITIONS_IMAGE_URL_KEY, "");
        assertTrue(url, url.endsWith("/img/" + picture + ".png"));
        ImageView image = ((WebImageView) panel.findViewById(R.id.conditionImage)).getImageView();
        assertTrue(host.until(() -> image.getDrawable() instanceof BitmapDrawable, 10000));
        assertEquals(View.GONE, panel.findViewById(R.id.loadingSpinner).getVisibility());
        readable(panel.findViewById(R.id.locationName));
        readable(panel.findViewById(R.id.currentTemp));
    }

    /** On the drawn front page, the text's pixels stand out from those around them. */
    private static void readable(View text) {
        // Draws the whole root view into a bitmap of its size, then scans every pixel inside the
        // text view's rectangle in window coordinates.
        View root = text.getRootView();
        Bitmap page = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(page));
        int[] at = new int[2];
        text.getLocationInWindow(at);
        // Luminance runs from 0 (black) to 1 (white); starting the bounds at the opposite ends
        // lets the first pixel set both.
        float darkest = 1, lightest = 0;
        for (int x = at[0]; x < at[0] + text.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + text.getHeight(); y++) {
                float l = Color.luminance(page.getPixel(x, y));
                darkest = Math.min(darkest, l);
                lightest = Math.max(lightest, l);
            }
        }
        // The text's pixels must span more than half the luminance range: white text at 1.0 on a
        // background at 0.4 gives 0.6 and passes, while white on a grey at 0.8 gives 0.2 and
        // fails.
        assertTrue(darkest + " to " + lightest, lightest - darkest > 0.5f);
    }

    @Test
    public void theDetectedPlaceGivesItsConditions() {
        Location duluth = new Location(LocationManager.GPS_PROVIDER);
        duluth.setLatitude(46.79);
        duluth.setLongitude(-92.11);
        duluth.setTime(System.currentTimeMillis());
        // The detection reads the GPS provider's last known location, which is set here to Duluth.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, duluth);
        int before = asked.size();
        WeatherPanelView panel = panel();
        showsConditionsOf(panel, "Duluth", "58°", "cloudy");
        // The first request after the action carries lat 46.79, and it is the only one.
        assertEquals("46.79", asked.get(before).get("lat"));
        assertEquals(before + 1, asked.size());
    }

    @Test
    public void withoutAPlaceTheZipGivesTheConditions() {
        // No location is set here, so the conditions come from the zip.
        defaultZip("02134");
        int before = asked.size();
        WeatherPanelView panel = panel();
        showsConditionsOf(panel, "Boston", "64°", "cloudy");
        assertEquals("02134", asked.get(before).get("zip"));
    }

    @Test
    public void withoutAPlaceOrAZipNothingIsAskedAndThePanelHides() {
        // With null, the listener removes setting 100002 whenever it is written.
        defaultZip(null);
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(host.app);
        int before = asked.size();
        WeatherPanelView panel = panel();
        // Runs the host for 1 s so that a late request would be counted.
        host.until(() -> false, 1000);
        assertEquals(before, asked.size());
        // No place name is stored and the spinner still shows, so the panel is still waiting.
        assertFalse(prefs.contains(MLNSettings.CONDITIONS_LOCATION_NAME_KEY));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.loadingSpinner).getVisibility());
        // Moving the main looper's clock on by 20 s runs the panel's delayed work, after which the
        // panel must be GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(View.GONE, panel.getVisibility());
    }
}
