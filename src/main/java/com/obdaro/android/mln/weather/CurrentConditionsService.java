/*
 * Refreshes current weather on the IntentService worker thread by settling on one location and
 * handing it to WeatherProcessor, which fetches conditions and stores them in shared preferences.
 * Candidates are tried in a fixed order, stopping at the first that is usable: a zip code from the
 * intent, then a latitude/longitude pair from the intent, the app's cached zip code, the detected
 * device location, and finally the default zip code from settings. If none succeeds, nothing is
 * fetched.
 */
package com.obdaro.android.mln.weather;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.tools.data.DataUtils;

public class CurrentConditionsService extends IntentService {

    private static final String TAG = CurrentConditionsService.class.getSimpleName();

    /**
     * All four extras carry strings rather than numbers and are parsed in onHandleIntent. Each key
     * is prefixed with the class name.
     */
    public static final String EXTRA_WEATHER_WIDGET_URL = TAG + ".EXTRA_WEATHER_WIDGET_URL";
    public static final String EXTRA_ZIP_CODE = TAG + ".EXTRA_ZIP_CODE";
    public static final String EXTRA_LATITUDE = TAG + ".EXTRA_LATITUDE";
    public static final String EXTRA_LONGITUDE = TAG + ".EXTRA_LONGITUDE";

    /**
     * Instantiates a new {@link CurrentConditionsService}.
     */
    public CurrentConditionsService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            Bundle b = intent.getExtras();
            // When the intent has no bundle these stay null, and the lookup goes straight to the
            // cached and stored fallbacks.
            String injectedZipCode = null, injectedLatitude = null, injectedLongitude = null, injectedUrl = null;
            if (b != null) {
                injectedZipCode = b.getString(EXTRA_ZIP_CODE);
                injectedLatitude = b.getString(EXTRA_LATITUDE);
                injectedLongitude = b.getString(EXTRA_LONGITUDE);
                injectedUrl = b.getString(EXTRA_WEATHER_WIDGET_URL);
            }

            // -1 and -999 mark unset values. At the end the zip route is taken only when zipCode
            // is non-negative; otherwise the coordinate pair is used.
            int zipCode = -1;
            float latitude = -999f;
            float longitude = -999f;
            boolean locationAcquired = false;

            if (injectedZipCode != null && injectedZipCode.length() > 0) {
                Integer iZip = DataUtils.quietlyParseInteger(injectedZipCode);
                if (iZip != null) {
                    zipCode = iZip;
                    locationAcquired = true;
                }
            }

            if (!locationAcquired) {
                // Both coordinates must be present and parse. If either parse returns null, the
                // whole pair is dropped; for example, latitude "40.7" with longitude "abc" falls
                // through to the cached zip.
                if (injectedLatitude != null && injectedLatitude.length() > 0 && injectedLongitude != null
                        && injectedLongitude.length() > 0) {
                    Float lat = DataUtils.quietlyParseFloat(injectedLatitude);
                    Float lng = DataUtils.quietlyParseFloat(injectedLongitude);
                    if (lat != null && lng != null) {
                        latitude = lat;
                        longitude = lng;
                        locationAcquired = true;
                    }
                }
            }

            if (!locationAcquired) {
                String cachedZip = MobileLocalNews.getCachedZipCode();
                // "-999" counts as no cached zip; it is the same value WeatherProcessor
                // substitutes when no default zip is stored.
                if (cachedZip != null && !"-999".equals(cachedZip)) {
                    Integer iZip = DataUtils.quietlyParseInteger(cachedZip);
                    if (iZip != null) {
                        zipCode = iZip;
                        locationAcquired = true;
                    }
                }
            }

            if (!locationAcquired) {
                Location detectedLocation = MobileLocalNews.getDetectedLocation();
                if (detectedLocation != null) {
                    // The detected coordinates are narrowed from double to float here.
                    latitude = (float) detectedLocation.getLatitude();
                    longitude = (float) detectedLocation.getLongitude();
                    locationAcquired = true;
                }
            }

            if (!locationAcquired) {
                SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
                String defaultZip = prefs.getString(MLNSettings.DEFAULT_ZIPCODE_KEY, null);
                if (defaultZip != null) {
                    Integer iZip = DataUtils.quietlyParseInteger(defaultZip);
                    if (iZip != null) {
                        zipCode = iZip;
                        locationAcquired = true;
                    }
                }
            }

            // Any failure while fetching or storing is printed and dropped, and it is not retried.
            // The next intent starts the lookup over.
            if (locationAcquired) {
                try {
                    if (zipCode >= 0) {
                        WeatherProcessor.updateWeatherForZipCode(this, zipCode, injectedUrl);
                    } else {
                        WeatherProcessor.updateWeatherForLocation(this, latitude, longitude, injectedUrl);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    }
}
