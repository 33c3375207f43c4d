package com.obdaro.android.common;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connection helper for the common library; the caller names the User-Agent.
 */
public class NetworkUtils {

	/**
	 * Only configures the connection. The request goes out on the first getResponseCode or
	 * getInputStream call.
	 */
	public static HttpURLConnection getHttpConnection(String url, String userAgent)
			throws IOException {
		HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
		urlConnection.setRequestProperty("User-Agent", userAgent);
		return urlConnection;
	}

}
