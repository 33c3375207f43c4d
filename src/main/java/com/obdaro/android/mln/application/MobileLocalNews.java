/*
 * Application class that holds the app's shared static state: device id, app id and version, user
 * agent, detected location, cached zip code, a shared thread pool and session timing. onCreate
 * fills the device and app values, and location detection calls onLocationDetectionFinished to
 * start the current-conditions service. Run id and session pause time live in private shared
 * preferences, and setRunId releases a latch that waitForRunId blocks on. Activities record a
 * pause time through updateSessionExpireTime, and shouldFinishSession compares it with the current
 * time against a ten-minute limit, latching finishForRestart until resetSessionExpireTime clears
 * it.
 */
package com.obdaro.android.mln.application;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.weather.CurrentConditionsService;
import com.obdaro.android.tools.data.StringUtils;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA.init at the top of onCreate activates this configuration, which sends only the listed
 * report fields.
 */
@ReportsCrashes(
        formKey = "",
        formUri = "http://crash-reports.example:58080/error",
        customReportContent = {
                ReportField.PACKAGE_NAME,
                ReportField.APP_VERSION_CODE,
                ReportField.ANDROID_VERSION,
                ReportField.PHONE_MODEL,
                ReportField.DEVICE_ID,
                ReportField.STACK_TRACE,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE
        }
)
public class MobileLocalNews extends Application {

    public static final String TAG = MobileLocalNews.class.getSimpleName();

    // The preference keys and actions share the simple class name as a prefix; APP_OPEN_COUNT uses
    // TAG, which holds that same name.
    public static final String SHARED_PREFS_NAME
            = MobileLocalNews.class.getSimpleName() + ".SHARED_PREFS_NAME";
    public static final String APP_START_TIME_KEY
            = MobileLocalNews.class.getSimpleName() + ".APP_START_TIME";
    public static final String APP_RUN_ID_KEY
            = MobileLocalNews.class.getSimpleName() + ".APP_RUN_ID_KEY";
    public static final String LAST_START_TIME_KEY
            = MobileLocalNews.class.getSimpleName() + ".LAST_START_TIME_KEY";
    public static final String LAST_PAUSE_TIME_KEY
            = MobileLocalNews.class.getSimpleName() + ".LAST_PAUSE_TIME_KEY";
    public static final String APP_OPEN_COUNT
            = TAG + ".APP_OPEN_COUNT";
    public static final String LOCATION_UPDATE_ACTION
            = MobileLocalNews.class.getSimpleName() + ".LOCATION_UPDATE_ACTION";
    public static final String WEATHER_UPDATE_ACTION
            = MobileLocalNews.class.getSimpleName() + ".WEATHER_UPDATE_ACTION";

    private static final String USER_AGENT_FORMAT = "Mozilla/5.0 (%s; %s; %s) MLN/%s (%s)";
    private static final String USER_AGENT_DEVICE_TYPE = "Android";

    /**
     * Application ID that puts the app in test mode
     */
    public static final String TEST_MODE_APP_ID = "1042";
    /**
     * After 10 minutes away, the session expires and the app restarts.
     */
    private static final long APP_TIMEOUT_LENGTH = 10 * 60 * 1000;

    // Cached pool handed out by getSharedExecutor; onTerminate calls shutdownNow on it.
    private static ExecutorService executorService
            = Executors.newCachedThreadPool();

    // Set through setDetectedLocation; it stays null until a live fix or a last-known location
    // arrives.
    private static Location currentDetectedLocation = null;

    /**
     * Zip code currently in use; "-999" when none is set.
     */
    private static String currentCachedZipCode = "-999";

    private static String userAgent = null;
    private static String uniqueDeviceMd5 = null;

    private static String appName = null;
    private static String appId = null;
    private static String appVersion = null;
    private static boolean inTestMode = false;

    /**
     * Released once the run id has been set; each wait then takes a new one for the next load.
     */
    private static volatile CountDownLatch waitForRunIdLatch = new CountDownLatch(1);


    // Set by shouldFinishSession when the time away exceeds the limit. While it is set, pause
    // times are not written and every check returns true, until resetSessionExpireTime clears it.
    private static boolean finishForRestart = false;

    @Override
    public void onCreate() {
        // Running ACRA.init first means the setup below runs with crash reporting already in
        // place.
        ACRA.init(this);
        super.onCreate();

        Log.d(TAG, "Starting Mobile Local News");

        // Set up a few static values that will be reused throughout the application
        setUniqueDeviceId(this);
        // The app id and the version must be set before setUserAgentString, because it reads both;
        // in the other order they would be formatted as "null".
        setAppId(getString(R.string.app_id));
        setAppVersion(this);
        setUserAgentString();
    }

    public void onLocationDetectionFinished() {
        // Start the current conditions service
        Intent i = new Intent(this, CurrentConditionsService.class);
        // Called when location detection ends, whether or not a location was found.
        startService(i);
    }

    @Override
    public void onTerminate() {
        executorService.shutdownNow();
        super.onTerminate();
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    }

    // Returns -1 when no start time has been stored.
    public static long getStartTime(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        return prefs.getLong(APP_START_TIME_KEY, -1);
    }

    public static String getRunId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        return prefs.getString(APP_RUN_ID_KEY, null);
    }

    // Blocks until setRunId has been called since the last wait returned, so each load waits
    // for its own new run id.
    public static void waitForRunId() throws InterruptedException {
        // Waits on the current latch, then installs a fresh one. For example, after one setRunId
        // the first wait returns at once and a second wait blocks until the next setRunId.
        waitForRunIdLatch.await();
        waitForRunIdLatch = new CountDownLatch(1);
    }

    public static void setRunId(Context ctx, String runId) {
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(APP_RUN_ID_KEY, runId);
        // commit runs before countDown, so a thread released from waitForRunId already sees the
        // new id through getRunId.
        e.commit();
        waitForRunIdLatch.countDown();
    }

    /**
     * Gets a shared ExecutorService which services can use to submit
     * Runnable objects.
     *
     * @return The application's thread ExecutorService.
     */
    public static ExecutorService getSharedExecutor() {
        return executorService;
    }

    /**
     * Gets the location the application has detected for use throughout the run.
     *
     * @return The application's detected location.
     */
    public static Location getDetectedLocation() {
        return currentDetectedLocation;
    }

    static void setDetectedLocation(Location location) {
        // Each new location resets the cached zip code to "-999", so a zip chosen for the previous
        // location is not kept with the new one.
        setCachedZipCode("-999");
        MobileLocalNews.currentDetectedLocation = location;
    }

    /**
     * Gets the current zipcode the app is utilizing for determining location.
     *
     * @return The zipcode, as a string, used by the application.
     */
    public static String getCachedZipCode() {
        return currentCachedZipCode;
    }

    /**
     * Assigns a given zip code to be utilized by the
     * application.
     *
     * @param zip - Zip code to use.
     */
    public static void setCachedZipCode(String zip) {
        currentCachedZipCode = zip;
    }

    /**
     * Use a few APIs to construct useful User-Agent string builder
     */
    public static void setUserAgentString() {
        // Non-word characters are removed and the result is cut to 30 characters; for example
        // "Ab-C 5" becomes "AbC5".
        String devDesc = AppDataUtils.getPhoneModel().replaceAll("\\W", "");
        if (devDesc.length() > 30)
            devDesc = devDesc.substring(0, 30);
        String osVers = AppDataUtils.getOSVersion();
        String appVers = MobileLocalNews.getAppVersion();
        String appId = MobileLocalNews.getAppId();

        MobileLocalNews.userAgent = String.format(USER_AGENT_FORMAT,
                USER_AGENT_DEVICE_TYPE, devDesc, osVers, appVers, appId);
    }

    /**
     * Gets the appropriate User-Agent string for use with HTTP
     * requests from the application.
     *
     * @return The generated User-Agent for this application
     */
    public static String getUserAgentString() {
        return userAgent;
    }

    public static void setAppName(String name) {
        appName = name;
    }

    public static void setAppId(String id) {
        // Test mode is sticky: once an id equals TEST_MODE_APP_ID, later calls with other ids
        // leave it true.
        inTestMode = inTestMode || TEST_MODE_APP_ID.equals(id);
        appId = id;
    }

    private static void setAppVersion(Context context) {
        try {
            appVersion = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any failure, such as the package not being found, stores "Unknown" rather than
            // leaving the version null.
            appVersion = "Unknown";
        }
    }

    private static void setUniqueDeviceId(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String uniqueId = null;
        if (contentResolver != null) {
            uniqueId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        }

        // With no resolver or no ANDROID_ID, a fixed literal is used, so every such device ends up
        // with the same id.
        if (uniqueId == null) {
            uniqueId = "EMULATOR";
        }

        // The prefixed id is passed to StringUtils.md5, and only that result is kept.
        uniqueDeviceMd5 = StringUtils.md5("ANDROID_" + uniqueId);
    }

    public static String getUniqueDeviceId() {
        return uniqueDeviceMd5;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getAppName() {
        return appName;
    }

    public static String getAppId() {
        return appId;
    }

    public static boolean inTestMode() {
        return inTestMode;
    }

    public static void updateSessionExpireTime(Context context) {
        // While a restart is pending, no pause time is written, so the old stored time stays in
        // place.
        if (!finishForRestart) {
            Date pauseTime = new Date();
            SharedPreferences prefs = getSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(LAST_PAUSE_TIME_KEY, pauseTime.getTime());
            Log.d(TAG, "Expire time set to: " + pauseTime.getTime());
            editor.commit();
        }
    }

    public static void resetSessionExpireTime(Context context) {
        finishForRestart = false;
        SharedPreferences prefs = getSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Removing the key makes the next shouldFinishSession read -1 and keep the session.
        editor.remove(LAST_PAUSE_TIME_KEY);
        Log.d(TAG, "Unset expire time!");
        editor.commit();
    }

    public static boolean shouldFinishSession(Context context) {
        // Starting at true makes a pending restart return true without reading preferences.
        boolean result = true;
        if (!MobileLocalNews.finishForRestart) {
            Date resumeTime = new Date();
            SharedPreferences prefs = getSharedPreferences(context);
            long pauseLong = prefs.getLong(LAST_PAUSE_TIME_KEY, -1);
            Log.d(TAG, "Read pause value from time:" + pauseLong);
            // A missing pause time is read as -1, which counts as no time away and keeps the
            // session.
            if (pauseLong > 0) {
                long resumeLong = resumeTime.getTime();
                long awayDuration = (resumeLong - pauseLong);
                Log.d(TAG, "Calculated away time of:" + awayDuration);
                // The limit is strict: a pause at 0 followed by a resume at 600001 ms expires the
                // session, while a resume at 600000 ms does not.
                if (awayDuration > APP_TIMEOUT_LENGTH) {
                    // The pause key is left in place here; only resetSessionExpireTime removes it
                    // and clears the flag.
                    MobileLocalNews.finishForRestart = true;
                    Log.d(TAG, "Should restart!");
                } else {
                    Log.d(TAG, "will not restart!");
                    SharedPreferences.Editor editor = prefs.edit();
                    // A valid resume clears the pause time, so a later check with no new pause in
                    // between also keeps the session.
                    editor.remove(LAST_PAUSE_TIME_KEY);
                    editor.commit();
                    result = false;
                }
            } else {
                result = false;
            }
        }

        return result;
    }

}
