/*
 * Reports ad-network request outcomes (success, failure and click) to a metrics web service and
 * mirrors each one to a debug log. Each public method queues a Runnable on the app's shared
 * executor. That Runnable builds the metric URL from a stored or default base address, applies
 * app, phone, location and run data, fills the placeholder tokens, adds an MD5 hash, and opens a
 * connection whose response code is read and then discarded. URL and network errors are handled on
 * the worker thread rather than returned to the caller.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.util.Log;

import com.obdaro.android.mln.ads.blendad.AdNetworkType;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.debug.MetricsDebug;
import com.obdaro.android.mln.web.ModifiableURL;
import com.obdaro.android.tools.data.NetworkUtils;
import com.obdaro.android.tools.data.StringUtils;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;

public class MLNMetricServiceUtils {
	/**
	 * Appended as the final piece of the hashed string in getMLNAdMetricUrl.
	 */
	private static final String SALT = "AD_NETWORK_REQUEST_SALT_PLACEHOLDER";
	
	/**
	 * Queues the success metric, and writes the debug entry right away on the calling thread.
	 */
	public static void logSuccess(final Context context, final AdNetworkType adNetwork, AdagogoRequestUtils.AdLocation location, String categoryId, String subcategoryId) {
		/*
		 *   Log Success 
		 */
		logAdMetric(context, adNetwork, AdMetricStatus.STATUS_SUCCESS, location, categoryId, subcategoryId);
		
		/*
		 *   Log Debug 
		 */
		MetricsDebug.logBackfillSuccess(context, adNetwork, location, categoryId, subcategoryId);
	}
	
	public static void logFailure(final Context context, final AdNetworkType adNetwork, AdagogoRequestUtils.AdLocation location, String categoryId, String subcategoryId) {
		/*
		 *   Log Failure 
		 */
		logAdMetric(context, adNetwork, AdMetricStatus.STATUS_FAILED, location, categoryId, subcategoryId);
		
		/*
		 *   Log Debug 
		 */
		MetricsDebug.logBackfillFailure(context, adNetwork, location, categoryId, subcategoryId);
	}
	
	public static void logClick(final Context context, final AdNetworkType adNetwork, AdagogoRequestUtils.AdLocation location, String categoryId, String subcategoryId) {
		/*
		 *   Log Click 
		 */
		logAdMetric(context, adNetwork, AdMetricStatus.STATUS_CLICKED, location, categoryId, subcategoryId);
		
		/*
		 *   Log Debug 
		 */
		MetricsDebug.logBackfillClick(context, adNetwork, location, categoryId, subcategoryId);
	}
	
	private static void logAdMetric(final Context context, final AdNetworkType adNetwork, final AdMetricStatus status, final AdagogoRequestUtils.AdLocation location, final String categoryId, final String subcategoryId) {
		// URL building and the network request both run on the executor, so the caller never waits
		// on them.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					ModifiableURL url = getMLNAdMetricUrl(context, adNetwork, status);
					if(url != null) {
						// Network metrics carry no specific ad or click type, so both ids are sent
						// as -1. The location id, category id and subcategory id fill the
						// remaining tokens.
						url.replaceFirstMatchingValue("_AD_ID_", "-1");
						url.replaceFirstMatchingValue("_CLICK_TYPE_ID_", "-1");
						url.replaceFirstMatchingValue("_AD_TYPE_ID_", location.getId());
						url.replaceFirstMatchingValue("_CATEGORY_ID_", categoryId);
						url.replaceFirstMatchingValue("_SUBCATEGORY_ID_", subcategoryId);
						sendMLNAdMetric(url);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					Log.d("MLNAdMetrics", "FAILED to send: Ad Metric");
				}
			}
		};
		
		ExecutorService execServ = MobileLocalNews.getSharedExecutor();
		// If there is no shared executor, the metric is dropped without any log entry.
		if(execServ != null) {
			execServ.submit(r);
		}
	}
	
	static void sendMLNAdMetric(ModifiableURL url) {
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = NetworkUtils.getHttpConnection(url);
			// Reading the response code makes the request go out and complete; the response body
			// is never read.
			urlConnection.getResponseCode();
		} catch (Throwable e){
			// Metrics are best effort; failures are ignored
		} finally {
			// Runs on both the success path and the failure path, including when the connection
			// was never obtained.
			NetworkUtils.closeHttpConnectionQuietly(urlConnection);
		}	
	}
	
	static ModifiableURL getMLNAdMetricUrl(Context context, AdNetworkType type, AdMetricStatus status) throws MalformedURLException {
		// A base URL stored in preferences overrides the built-in default address.
		String baseMLNMetricUrl = MobileLocalNews.getSharedPreferences(context).getString(MLNSettings.AD_METRICS_WEBSERVICE_URL_KEY, "http://admetrics.newsapp.example/ad_metrics.php");
		ModifiableURL url = getBaseMetricUrl(context, baseMLNMetricUrl);
		String runId = MobileLocalNews.getRunId(context);
		int adNetworkId = type.getValue();
		long timestamp = System.currentTimeMillis();
		// The hash input is a plain concatenation: run id + network id + status string + timestamp
		// + salt. For example, run id r1, network 3, status success and time 1000 give
		// r13success1000 followed by the salt. The same timestamp goes into the URL, so the hash
		// and the URL agree.
		String hash = StringUtils.md5(runId + adNetworkId + status.getValue() + timestamp + SALT);
		url.replaceFirstMatchingValue("_AD_NETWORK_ID_", Integer.toString(adNetworkId));
		url.replaceFirstMatchingValue("_AD_STATUS_", status.getValue());
		url.replaceFirstMatchingValue("_TIMESTAMP_", Long.toString(timestamp));
		url.replaceFirstMatchingValue("_AD_HASH_", hash);
		return url;
	}
	
	static ModifiableURL getMLNAdImpressionUrl(Context context) throws MalformedURLException {
		String baseMLNImpressionUrl = MobileLocalNews.getSharedPreferences(context).getString(MLNSettings.MLN_AD_IMPRESSION_SERVICE_KEY, "http://adserving.newsapp.example/mln_ad_imp.php");
		return getBaseMetricUrl(context, baseMLNImpressionUrl);
	}

	/**
	 * Both the metric URL and the impression URL start here, with app and phone, location and run
	 * data applied before any status tokens are filled.
	 */
	static ModifiableURL getBaseMetricUrl(Context context, String baseUrl) throws MalformedURLException {
		ModifiableURL url = ModifiableURL.parse(baseUrl);
		AppDataUtils.applyAppAndPhoneData(url);
		AppDataUtils.applyLocationData(url);
		AppDataUtils.applyRunData(url, context);
		return url;
	}
	

	/**
	 * Each status string is used both as the _AD_STATUS_ token value and as part of the hash
	 * input.
	 */
	public enum AdMetricStatus {
		STATUS_REQUESTED("requested"),
		STATUS_SUCCESS("success"),
		STATUS_CLICKED("clicked"),
		STATUS_FAILED("failed"),
		STATUS_ERROR("error");

		private String value;

		AdMetricStatus(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
}
