/*
 * Opens HTTP connections that carry the application's User-Agent header and a 5000 ms read
 * timeout, and closes them while ignoring errors; UpdateUtils pairs getHttpConnection with
 * closeHttpConnectionQuietly in a finally block.
 */
package com.obdaro.android.tools.data;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.web.ModifiableURL;
import com.obdaro.android.mln.web.WebServiceTokens;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class NetworkUtils {

	public static HttpURLConnection getHttpConnection(ModifiableURL url)
			throws IOException {
		return getHttpConnection(url.toString());
	}

	public static HttpURLConnection getHttpConnection(String url)
			throws IOException {
		URL requestUrl = new URL(url);
		// openConnection does not connect; the request goes out later, on a call such as
		// getResponseCode or getInputStream.
		HttpURLConnection urlConnection = (HttpURLConnection) requestUrl
				.openConnection();
		urlConnection.setRequestProperty(WebServiceTokens.USER_AGENT_PROPERTY,
				MobileLocalNews.getUserAgentString());
		// Only the read timeout is set; the connect timeout keeps the connection's default.
		urlConnection.setReadTimeout(5000);
		return urlConnection;
	}

	public static void closeHttpConnectionQuietly(
			HttpURLConnection urlConnection) {
		if (urlConnection != null) {
			// Hopefully the in stream is closed by now, but in case it isn't...
			InputStream in;
			try {
				in = urlConnection.getInputStream();
				if (in != null) {
					IOUtils.closeQuietly(in);
				}
			} catch (IOException e) {
				// no op
			}

			urlConnection.disconnect();
		}
	}

}
