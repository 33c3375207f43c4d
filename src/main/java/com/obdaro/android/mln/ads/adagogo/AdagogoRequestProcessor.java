package com.obdaro.android.mln.ads.adagogo;

import com.obdaro.android.mln.web.ModifiableURL;
import com.obdaro.android.tools.data.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

/**
 * Fetches one ad response over HTTP and parses it. It returns null when the status is not 200 or
 * an IOException occurs. Runtime exceptions from parsing are not caught.
 */
public class AdagogoRequestProcessor
{
	private static final String TAG = AdagogoRequestProcessor.class.getSimpleName();

	public static AdagogoAdResponse requestAd(ModifiableURL url)
	{
		AdagogoAdResponse response = null;

		HttpURLConnection urlConnection = null;
		try
		{
			urlConnection = NetworkUtils.getHttpConnection(url);
			if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				InputStream is = urlConnection.getInputStream();
				// A body sent with gzip Content-Encoding is decompressed before parsing.
				if("gzip".equals(urlConnection.getContentEncoding())) {
					is = new GZIPInputStream(is);
				}

				response = AdagogoAdParser.parseAdResponse(is);

			}

		} catch (IOException e)
		{

		} finally
		{
			// Runs on every path, success or failure.
			NetworkUtils.closeHttpConnectionQuietly(urlConnection);
		}

		return response;
	}

}
