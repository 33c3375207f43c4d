/*
 * Checks whether a newer app version exists. getUpdateStatus reads an update URL from shared
 * preferences and fetches it over HTTP, unzipping the body if needed; parseUpdateInfo takes
 * DoAppApp.android.latest_version from the JSON, and setStatus compares it with the running
 * version part by part. A missing URL, a non-200 response, any thrown error or a missing version
 * leaves the status UNKNOWN.
 */
package com.obdaro.android.tools.data;

import android.content.Context;

import com.actionbarsherlock.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class UpdateUtils {

	public static enum UpdateStatus {
		UPDATE_AVAILABLE, UP_TO_DATE, UNKNOWN
	}

	/**
	 * Result of a check; url and version stay null when nothing was parsed, otherwise url holds
	 * the app_share_location string resource.
	 */
	public static class UpdateVersionInfo {
		public UpdateStatus status = UpdateStatus.UNKNOWN;
		public String url;
		public String version;
	}

	private static final String TAG = UpdateUtils.class.getSimpleName();

	private static final String TOP_LEVEL_KEY = "DoAppApp";
	private static final String ANDROID_KEY = "android";
	private static final String LATEST_VERSION_KEY = "latest_version";

	/**
	 * Note that this method may make a network request synchronously.
	 * 
	 * @return the update info; its status stays UNKNOWN if the version could
	 *         not be determined
	 */
	public static UpdateVersionInfo getUpdateStatus(Context context) {

		UpdateVersionInfo info = new UpdateVersionInfo();

		String baseUrl = MobileLocalNews.getSharedPreferences(context)
				.getString(MLNSettings.APP_UPDATE_URL_KEY, null);
		// With no configured URL, no request is made and UNKNOWN is returned.
		if (baseUrl != null && baseUrl.length() > 0) {
			HttpURLConnection urlConnection = null;
			try {
				urlConnection = NetworkUtils.getHttpConnection(baseUrl);
				// Any response code other than 200 keeps the initial UNKNOWN info.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream is = urlConnection.getInputStream();
					// The body is decompressed only when the server declares gzip content
					// encoding.
					if (StringUtils.GZIP.equals(urlConnection.getContentEncoding())) {
						is = new GZIPInputStream(is);
					}
					info = parseUpdateInfo(context, is);
				}
			} catch (Throwable e) {
				// NO OP
			} finally {
				// Runs on every path, including exceptions, so an opened connection is
				// disconnected; if getHttpConnection threw, the null connection is skipped.
				NetworkUtils.closeHttpConnectionQuietly(urlConnection);
			}
		}
		return info;
	}

	private static UpdateVersionInfo parseUpdateInfo(Context context,
			InputStream is) throws JsonParseException, JsonMappingException,
			IOException {
		UpdateVersionInfo info = new UpdateVersionInfo();
		String remoteVersion = null;
		ObjectMapper mapper = DataUtils.getObjectMapper();
		@SuppressWarnings("unchecked")
		Map<?, ?> map = mapper.readValue(is, Map.class);
		if (map != null && !map.isEmpty()) {
			@SuppressWarnings("unchecked")
			Map<?, ?> topMap = (Map<?, ?>) map.get(TOP_LEVEL_KEY);
			if (topMap != null && !topMap.isEmpty()) {
				@SuppressWarnings("unchecked")
				Map<?, ?> androidMap = (Map<?, ?>) topMap.get(ANDROID_KEY);
				if (androidMap != null && !androidMap.isEmpty()) {
					remoteVersion = (String) androidMap.get(LATEST_VERSION_KEY);
				}
			}
		}
		// The url is set even when no remote version was found.
		info.url = context.getString(R.string.app_share_location);
		info.version = remoteVersion;
		if (remoteVersion != null && remoteVersion.length() > 0) {
			String currentVersion = MobileLocalNews.getAppVersion();
			if (currentVersion != null) {
				// Status stays UNKNOWN when the local version string is null.
				info.status = setStatus(currentVersion, remoteVersion);
			}
		}
		return info;
	}

	private static UpdateStatus setStatus(String currentVersion,
			String remoteVersion) {
		UpdateStatus status = null;
		// Identical strings go straight to UP_TO_DATE without comparing parts.
		if (currentVersion.equals(remoteVersion)) {
			status = UpdateStatus.UP_TO_DATE;
		} else {
			String[] remoteVersionParts = remoteVersion.split("\\.");
			String[] localVersionParts = currentVersion.split("\\.");
			// Compares dot-separated parts as integers from the left, and the first part that
			// differs decides: remote 2.10 against local 2.9 gives 10 > 9, so UPDATE_AVAILABLE.
			for (int i = 0; i < remoteVersionParts.length; i++) {
				// Once all shared parts are equal, a remote version with more parts counts as
				// newer: 1.2.1 against 1.2 gives UPDATE_AVAILABLE.
				if (i > localVersionParts.length - 1) {
					status = UpdateStatus.UPDATE_AVAILABLE;
					break;
				}
				String remotePart = remoteVersionParts[i];
				String localPart = localVersionParts[i];
				try {
					int remoteSpotValue = Integer.parseInt(remotePart);
					int localSpotValue = Integer.parseInt(localPart);
					if (remoteSpotValue > localSpotValue) {
						status = UpdateStatus.UPDATE_AVAILABLE;
						break;
					} else if (remoteSpotValue < localSpotValue) {
						status = UpdateStatus.UP_TO_DATE;
						break;
					}
				} catch (Exception e) {
					// A part that is not an integer, such as 2b in 1.2b, makes the result UNKNOWN.
					status = UpdateStatus.UNKNOWN;
					break;
				}

			}
		}
		// Reached when the loop ends without a decision: remote 1.2 against local 1.2.3, or 1.02
		// against 1.2, where 02 parses to 2.
		if (status == null) {
			status = UpdateStatus.UP_TO_DATE;
		}
		return status;
	}
}
