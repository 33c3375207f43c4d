/*
 * Downloads image bytes over HTTP for the image loader, adding the stored global headers plus
 * fixed encoding and user-agent headers to each request. The response status picks the path: a 307
 * either gives up or recursively fetches its Location target, 400 and above yields no data, and
 * anything else reads the whole body into memory. Outcomes that leave no data end in an
 * IOException, except the no-retry 307 case, which returns null. The connection is closed on every
 * path.
 */
package com.obdaro.android.mln.images;

import com.obdaro.android.common.images.ImageLoader;
import com.obdaro.android.common.images.ImageRetriever;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.debug.DebugCounter;
import com.obdaro.android.mln.web.WebServiceTokens;
import com.obdaro.android.tools.data.NetworkUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class ObdaRoImageRetriever implements ImageRetriever {

    private static final String TAG = ObdaRoImageRetriever.class.getSimpleName();

    /**
     * Headers copied onto every request in retrieveImageData; a later put with the same key
     * replaces the earlier value.
     */
    private Map<String, String> globalHeaders = new HashMap<>();

    public void setGlobalHeader(String headerKey, String headerValue) {
        synchronized (ImageLoader.class) {
            if (globalHeaders == null) {
                globalHeaders = new HashMap<String, String>();
            }
        }
        globalHeaders.put(headerKey, headerValue);
    }

    @Override
    public byte[] retrieveImageData(String requestedUrl) throws IOException {
        byte[] imageData = null;
        HttpURLConnection connection = null;
        DebugCounter.countNetworkRequest();
        try {
            connection = NetworkUtils.getHttpConnection(requestedUrl);

            // Include any headers added globally
            if (globalHeaders != null) {
                for (String key : globalHeaders.keySet()) {
                    connection.setRequestProperty(key, globalHeaders.get(key));
                }
            }

            // Setup the additional request header values
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Set after the global headers, so these values win over any global header with the
            // same name.
            connection.setRequestProperty(WebServiceTokens.USER_AGENT_PROPERTY, MobileLocalNews.getUserAgentString());

            // Trigger retrieve of headers (response code)
            int status = connection.getResponseCode();

            // Special case where we handle certain redirects
            if (status == 307) {
                String errorCode = connection.getHeaderField("X-ErrorCode");
                // An X-ErrorCode of 3, 5 or 8 stops with null. Any other value, including a
                // missing header, follows the redirect through a recursive call that applies the
                // same headers and rules.
                if ("3".equals(errorCode) || "5".equals(errorCode) || "8".equals(errorCode)) {
                    // Retry not possible
                    DebugCounter.countNetworkError();
                    return null;
                } else {
                    // Follow the redirect
                    DebugCounter.countNetworkRedirect();
                    String redirectedUrl = connection.getHeaderField("Location");
                    imageData = retrieveImageData(redirectedUrl);
                }
            } else if (status >= 400) {
                // Count the error; no data is read
                DebugCounter.countNetworkError();
            } else {
                try {
                    imageData = IOUtils.toByteArray(connection.getInputStream());
                    DebugCounter.countNetworkSuccess();
                } catch (Throwable t) {
                    // Cannot read the input stream, cannot resolve
                    DebugCounter.countNetworkError();
                    // This exception is caught by the outer IOException handler below, which
                    // counts a second error and leaves imageData null. The caller therefore
                    // receives the final "unknown reason" exception rather than this one.
                    throw new IOException("Unable to load image data into memory", t);
                }
            }
        } catch (IOException e) {
            // Count the error; missing data is reported below
            DebugCounter.countNetworkError();
        } finally {
            NetworkUtils.closeHttpConnectionQuietly(connection);
        }

        // Reached with null after a 400+ status or any caught IOException; for example, a 404
        // counts one error above and then fails here.
        if (imageData == null) {
            throw new IOException("Unable to load image data for unknown reason");
        }

        return imageData;
    }

    @Override
    public void notifyImageRequestStarted() {
        DebugCounter.countImageRequest();
    }

}
