/*
 * Fetches current conditions from a templated URL and stores them in shared preferences, where
 * WeatherPanelView reads them. Each update fills the template with either coordinates or a
 * five-digit postal code, opens an HTTP connection, and parses the JSON body with
 * CurrentConditionsParser. On success it writes every field in a single commit. A failed request
 * or parse yields null, and the update is then skipped rather than thrown.
 */
package com.obdaro.android.mln.weather;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.web.ModifiableURL;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.android.tools.data.NetworkUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Locale;

public class WeatherProcessor {

    private static final String TAG = WeatherProcessor.class.getSimpleName();

    /**
     * Fetches, then stores. A null result, from a non-200 response or a caught I/O error, leaves
     * the stored conditions unchanged.
     */
    static void updateWeatherForLocation(final Context context, float latitude, float longitude,
            String overrideUrl) throws IOException {

        ConditionsData data = getWeatherForLocation(context, latitude, longitude, overrideUrl);
        if (data != null) {
            updateWeather(context, data);
        }
    }

    static void updateWeatherForZipCode(final Context context, int zipCode, String overrideUrl)
            throws IOException {

        ConditionsData data = getWeatherForZipCode(context, zipCode, overrideUrl);
        if (data != null) {
            updateWeather(context, data);
        }
    }

    static ConditionsData getWeatherForLocation(final Context context, float latitude, float longitude,
            String overrideUrl) throws IOException {

        // Coordinates are written with Float.toString, e.g. 40.7128f gives "40.7128".
        ModifiableURL url = getBaseUrl(context, overrideUrl);
        url.replaceFirstMatchingValue("_LATITUDE_", Float.toString(latitude));
        url.replaceFirstMatchingValue("_LONGITUDE_", Float.toString(longitude));

        return sendUpdateRequest(context, url.toString());
    }

    /**
     * For example, zip 2134 is sent as "02134".
     */
    static ConditionsData getWeatherForZipCode(final Context context, int zipCode, String overrideUrl) throws IOException {

        ModifiableURL url = getBaseUrl(context, overrideUrl);
        // Zips are five digits, so a leading zero lost in parsing is written back.
        url.replaceFirstMatchingValue("_POSTAL_CODE_", String.format(Locale.US, "%05d", zipCode));

        return sendUpdateRequest(context, url.toString());
    }

    private static ModifiableURL getBaseUrl(Context context, String overrideUrl) throws MalformedURLException {
        String baseUrl;
        // A null override falls back to the stored widget URL. The default postal code placeholder
        // is filled in either case, with "-999" when no default is stored.
        if (overrideUrl == null) {
            baseUrl = MobileLocalNews.getSharedPreferences(context).getString(MLNSettings.WEATHER_WIDGET_URL_KEY, null);
        } else {
            baseUrl = overrideUrl;
        }

        ModifiableURL url = ModifiableURL.parse(baseUrl);
        String defPostalCode = MobileLocalNews.getSharedPreferences(context).getString(MLNSettings.DEFAULT_ZIPCODE_KEY, "-999");

        url.replaceFirstMatchingValue("_DEFAULT_POSTAL_CODE_", defPostalCode);

        return url;
    }

    private static ConditionsData sendUpdateRequest(Context context, String url) throws IOException {
        HttpURLConnection urlConnection = null;
        ConditionsData cData = null;
        try {
            urlConnection = NetworkUtils.getHttpConnection(url);
            // Only HTTP 200 is parsed; any other status returns null without reading the body.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConnection.getInputStream();
                JsonFactory jsonFactory = DataUtils.getJsonFactory();
                JsonParser conditionsParser = jsonFactory.createJsonParser(is);
                cData = CurrentConditionsParser.processConditionUpdate(conditionsParser);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The connection is closed whether or not the request succeeded.
            NetworkUtils.closeHttpConnectionQuietly(urlConnection);
        }
        return cData;
    }

    private static void updateWeather(final Context context, ConditionsData cData) throws IOException {

        if (cData != null) {

            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // A field missing from the response is written as null, which SharedPreferences treats
            // as removing the key. A partial response therefore clears old values; for example, a
            // missing location name sends the panel back to its spinner.
            editor.putString(MLNSettings.CONDITIONS_CURRENT_TEMP_KEY, cData.getTemperature());
            editor.putString(MLNSettings.CONDITIONS_HIGH_TEMPERATURE_KEY, cData.getHighTemp());
            editor.putString(MLNSettings.CONDITIONS_LOW_TEMPERATURE_KEY, cData.getLowTemp());
            editor.putString(MLNSettings.CONDITIONS_LOCATION_NAME_KEY, cData.getLocationName());
            editor.putString(MLNSettings.CONDITIONS_IMAGE_KEY, cData.getImageKey());
            editor.putString(MLNSettings.CONDITIONS_IMAGE_URL_KEY, cData.getImageUrl());
            editor.putString(MLNSettings.CONDITIONS_TEMPERATURE_FORMAT_KEY, cData.getTempUnits());

            // The postal code is cached only when present, so CurrentConditionsService can reuse
            // it on later runs.
            String postalCode = cData.getPostalCode();
            if (postalCode != null) {
                MobileLocalNews.setCachedZipCode(postalCode);
            }

            // commit writes synchronously and then notifies listeners such as WeatherPanelView,
            // whose refresh reads the new values.
            editor.commit();

        } else {
            throw new IOException("Could not parse condition data from server.");
        }
    }
}
