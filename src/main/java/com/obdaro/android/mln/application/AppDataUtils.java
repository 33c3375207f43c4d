/*
 * Fills placeholder tokens in a ModifiableURL with device, app, location and run data, reading
 * them from Build and from the static state kept by MobileLocalNews. Each apply method passes one
 * token and its value to replaceFirstMatchingValue, so a URL is completed by calling the apply
 * methods whose tokens it carries.
 */
package com.obdaro.android.mln.application;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.obdaro.android.mln.web.ModifiableURL;

public class AppDataUtils {

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    /**
     * Apply the app and phone data on the current url
     */
    public static void applyAppAndPhoneData(ModifiableURL url) {
        url.replaceFirstMatchingValue("_DEVICE_TYPE_ID_", "1");
        // App version and device id are MobileLocalNews statics set in its onCreate, so before
        // that they are null.
        url.replaceFirstMatchingValue("_APP_VERSION_", MobileLocalNews.getAppVersion());
        url.replaceFirstMatchingValue("_DEVICE_DESC_", getPhoneModel());
        url.replaceFirstMatchingValue("_DEVICE_VERSION_", getOSVersion());
        url.replaceFirstMatchingValue("_DEVICE_UUID_", MobileLocalNews.getUniqueDeviceId());
    }

    /**
     * Apply the current location data on the current URL
     */
    public static void applyLocationData(ModifiableURL url) {
        Location loc = MobileLocalNews.getDetectedLocation();
        // With no detected location both coordinates get "-999", the same marker MobileLocalNews
        // uses for an unset zip code.
        if (loc != null) {
            url.replaceFirstMatchingValue("_LATITUDE_", Double.toString(loc.getLatitude()));
            url.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(loc.getLongitude()));
        } else {
            url.replaceFirstMatchingValue("_LATITUDE_", "-999");
            url.replaceFirstMatchingValue("_LONGITUDE_", "-999");
        }
    }

    public static void applyRunData(ModifiableURL url, Context ctx) {
        // The run id is read from shared preferences and is null until setRunId has stored one.
        url.replaceFirstMatchingValue("_RUN_ID_", MobileLocalNews.getRunId(ctx));
    }

}
