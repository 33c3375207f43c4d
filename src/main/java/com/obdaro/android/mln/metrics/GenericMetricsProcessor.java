package com.obdaro.android.mln.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.debug.MetricsDebug;
import com.obdaro.android.mln.web.ModifiableURL;
import com.obdaro.android.tools.data.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Date;

/**
 * Core utility for performing component to handle generic metrics
 */
public class GenericMetricsProcessor {
	
    private static final String TAG = GenericMetricsProcessor.class.getSimpleName();

    /**
     * Sends a metric request to the webservice responsible for generic metric operations
     * @param activeSession the current metric session (has our most valid lat/long's)
     * @param recentlyExpired the previous metric session (has the prev run id we are reporting)
     */
    static boolean sendMetricSession(Context ctx, MetricSession activeSession, MetricSession recentlyExpired) {
        // Returns true only for HTTP 200. Any throwable, including a missing URL preference, is
        // swallowed and yields false.
        boolean theGreatSuccess = false;

        MetricsDebug.logSessionGeneric(recentlyExpired, activeSession);

        try {
            // Obtain the metrics URL we are to talk to
            SharedPreferences allSettings = MobileLocalNews.getSharedPreferences(ctx);
            String metricUrl = allSettings.getString(MLNSettings.RN_METRICS_WEBSERVICE_URL_KEY, null);
            if (metricUrl == null) {
                // This is thrown only to reach the catch below, so a missing metrics URL just
                // returns false.
                throw new IllegalArgumentException("Cannot send metric to null webservice");
            }

            // Construct the request URL with all of the metric parameters
            ModifiableURL metricUrlModder = ModifiableURL.parse(metricUrl);
            replaceGenericParams(metricUrlModder, activeSession, recentlyExpired);

            // Send the metric
            int status = sendMetricRequest(metricUrlModder);

            // Only exactly 200 counts as success. Any other status, or -1 from a failed
            // connection, reports failure.
            theGreatSuccess = (status == HttpURLConnection.HTTP_OK);
        } catch (Throwable t) {
            // Ignore
        }

        return theGreatSuccess;
    }

    /**
     * Replaces the generic metric parameters in the provided UrlModder
     * @param metricsUrl the url modder for the metrics operation
     * @param currentRun the current run, for getting recent lat/long
     * @param previousRun the previous run - used acquiring the last run id in prev metric req
     */
    static void replaceGenericParams(ModifiableURL metricsUrl, MetricSession currentRun, MetricSession previousRun) {
        // With a null url or current run, nothing is replaced and the template placeholders stay
        // as they are.
        if (metricsUrl != null && currentRun != null) {
            // First perform all of the basic params
            replaceBasicParams(metricsUrl, currentRun);

            // Determine if we need to (and are able to) get stuff from prior run
            boolean fedDataFromPreviousRun = false;
            if (previousRun != null) {
                double lastRunLatitude = previousRun.getLatitude();
                double lastRunLongitude = previousRun.getLongitude();
                Date lastRunStart = previousRun.getStartDate();
                Date lastRunEnd = previousRun.getEndDate();
                // The previous run is used only when both its dates are set. Its coordinates may
                // still hold INVALID_LAT_LNG.
                if (lastRunStart != null && lastRunEnd != null) {
                    long timeDiff = lastRunEnd.getTime() - lastRunStart.getTime();
                    // Integer division truncates, so 90,500 ms of run time reports 90 seconds.
                    long diffSeconds = timeDiff/1000;
                    metricsUrl.replaceFirstMatchingValue("_LAST_RUN_ID_", previousRun.getRunId());
                    metricsUrl.replaceFirstMatchingValue("_LAST_SECONDS_", Long.toString(diffSeconds));
                    metricsUrl.replaceFirstMatchingValue("_LAST_LATITUDE_", Double.toString(lastRunLatitude));
                    metricsUrl.replaceFirstMatchingValue("_LAST_LONGITUDE_", Double.toString(lastRunLongitude));
                    fedDataFromPreviousRun = true;
                }
            }

            // If we couldn't feed data - well, we feed the defaults
            if (!fedDataFromPreviousRun) {
                // The fallback sends "-999" because INVALID_LAT_LNG is a long. A run that never
                // got a location sends "-999.0" through Double.toString instead.
                metricsUrl.replaceFirstMatchingValue("_LAST_RUN_ID_", "-1");
                metricsUrl.replaceFirstMatchingValue("_LAST_SECONDS_", "-1");
                metricsUrl.replaceFirstMatchingValue("_LAST_LATITUDE_", MetricSession.INVALID_LAT_LNG+"");
                metricsUrl.replaceFirstMatchingValue("_LAST_LONGITUDE_", MetricSession.INVALID_LAT_LNG+"");
            }
        }
    }

    /**
     * Fills the placeholders shared by every metric type. The device type is always "1".
     */
    static void replaceBasicParams(ModifiableURL metricsUrl, MetricSession currentRun) {
        if (metricsUrl != null && currentRun != null) {
            metricsUrl.replaceFirstMatchingValue("_RUN_ID_", currentRun.getRunId());
            metricsUrl.replaceFirstMatchingValue("_APP_VERSION_", MobileLocalNews.getAppVersion());
            metricsUrl.replaceFirstMatchingValue("_DEVICE_TYPE_ID_", "1");
            metricsUrl.replaceFirstMatchingValue("_DEVICE_VERSION_", AppDataUtils.getOSVersion());
            metricsUrl.replaceFirstMatchingValue("_DEVICE_UUID_", MobileLocalNews.getUniqueDeviceId());
            String modelDescription = AppDataUtils.getPhoneModel();
            // Only the model text is URL-encoded here. The other values go in exactly as returned.
            modelDescription = URLEncoder.encode(modelDescription);
            metricsUrl.replaceFirstMatchingValue("_DEVICE_DESC_", modelDescription);
        }
    }

    /**
     * Formats and sends the provided metric request url
     * @param metricsUrl a modifiable url with all metric information ready to go
     * @return HTTP status or -1 on error
     */
    static int sendMetricRequest(ModifiableURL metricsUrl) {
        // The request is made by getResponseCode and no body is read. Returns -1 only on
        // IOException; any other exception reaches the caller.
        HttpURLConnection connection = null;
        int status = -1;

        try {
            connection = NetworkUtils.getHttpConnection(metricsUrl.toString());
            status = connection.getResponseCode();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            NetworkUtils.closeHttpConnectionQuietly(connection);
        }

        return status;
    }
}
