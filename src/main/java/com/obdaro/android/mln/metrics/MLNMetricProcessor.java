package com.obdaro.android.mln.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.debug.MetricsDebug;
import com.obdaro.android.mln.web.ModifiableURL;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

/**
 * Sends a category or article metric to the URL stored under "100067".
 */
public class MLNMetricProcessor {
	
    private static final String TAG = MLNMetricProcessor.class.getSimpleName();

    static boolean sendMLNMetric(Context ctx, MetricSession activeSession, String catId, String subcatId, boolean isCatSelected, String articleTitle) {
        boolean theGreatSuccess = false;
        
        try {
            // Obtain the metrics URL we are to talk to
            SharedPreferences allSettings = MobileLocalNews.getSharedPreferences(ctx);
            // Unlike the generic metric, a missing value is not checked here. Any throwable that
            // follows is caught below and yields false.
            String metricUrl = allSettings.getString(MLNSettings.MLN_METRICS_WEBSERVICE_URL_KEY, null);

            // Construct the request URL with all of the metric parameters
            ModifiableURL metricUrlModder = ModifiableURL.parse(metricUrl);
            replaceMLNParams(metricUrlModder, activeSession, catId, subcatId, isCatSelected, articleTitle);

            // Send the metric
            int status = GenericMetricsProcessor.sendMetricRequest(metricUrlModder);

            // Track it for debugging purposes
            MetricsDebug.logMLNMetric(ctx, activeSession, catId, subcatId, isCatSelected, articleTitle);

            theGreatSuccess = (status == HttpURLConnection.HTTP_OK);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        
        return theGreatSuccess;
    }

    /**
     * Replaces the MLN metric parameters in the provided UrlModder
     * @param metricsUrl the url modder for the metrics operation
     * @param currentRun the current run, for getting recent lat/long
     */
    static void replaceMLNParams(ModifiableURL metricsUrl, MetricSession currentRun, String catId, String subcatId, boolean isCatSelected, String articleTitle) {
        // With a null url or current run, nothing is replaced.
        if (metricsUrl != null && currentRun != null) {
            // First perform all of the basic params
            GenericMetricsProcessor.replaceBasicParams(metricsUrl, currentRun);

            // Perform the MLN-specific params
            metricsUrl.replaceFirstMatchingValue("_CATEGORY_ID_", catId);
            metricsUrl.replaceFirstMatchingValue("_SUBCATEGORY_ID_", subcatId);
            if (isCatSelected) {
                metricsUrl.replaceFirstMatchingValue("_SELECTED_CATEGORY_", "1");
            } else {
                metricsUrl.replaceFirstMatchingValue("_SELECTED_CATEGORY_", "0");
            }
            // "Unknown" goes in unencoded. Every other value is encoded, including the empty
            // string MetricsService sends when no link extra exists.
            if (!"Unknown".equals(articleTitle)) {
            	// MetricsService never passes null here: a null link becomes "Unknown". So encode
            	// does not see null from that caller.
            	articleTitle = URLEncoder.encode(articleTitle);
            }
            metricsUrl.replaceFirstMatchingValue("_ARTICLE_TITLE_", articleTitle);
            
            // Lastly get the lat/long
            double latitude = currentRun.getLatitude();
            double longitude = currentRun.getLongitude();
            metricsUrl.replaceFirstMatchingValue("_LATITUDE_", Double.toString(latitude));
            metricsUrl.replaceFirstMatchingValue("_LONGITUDE_", Double.toString(longitude));
        }
    }

}
