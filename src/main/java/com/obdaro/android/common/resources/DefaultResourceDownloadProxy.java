/*
 * Wraps one HttpURLConnection for a single URL so a caller can make a conditional request against
 * a known checksum and save the body to a file. The constructor gets the connection from
 * NetworkUtils with a fixed user agent, asks for gzip and sets a ten-second read timeout. A caller
 * may add an If-None-Match checksum only before any getter or download runs, because each of those
 * sets mExecuted and setExistingChecksum then throws. DefaultProxyFactory builds a new proxy for
 * each URL for VersionedResourceRetriever.
 */
package com.obdaro.android.common.resources;

import com.obdaro.android.common.NetworkUtils;
import com.obdaro.android.common.StringUtils;
import com.google.common.base.Preconditions;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DefaultResourceDownloadProxy implements ResourceDownloadProxy {

    private static final String HTTP_LOCATION = "Location";
    private static final String HTTP_ETAG = "ETag";
    private static final String HTTP_IF_NONE_MATCH = "If-None-Match";
    private static final String HTTP_ACCEPT_ENCODING = "Accept-Encoding";

    private HttpURLConnection mConn = null;
    /**
     * Set by any call that reads the response or downloads. It guards header changes, which
     * HttpURLConnection rejects once the request has been sent.
     */
    private boolean mExecuted = false;

    public DefaultResourceDownloadProxy(String url) throws IOException {
        Preconditions.checkNotNull(url);

        mConn = NetworkUtils.getHttpConnection(url, "Mozilla/5.0 (Android; Unknown; Unknown) Default/1.0 (1)");
        mConn.setRequestProperty(HTTP_ACCEPT_ENCODING, StringUtils.GZIP);
        mConn.setReadTimeout(10000);
        mExecuted=false;
    }

    @Override public void setExistingChecksum(String existingChecksum) {
        Preconditions.checkNotNull(existingChecksum);
        if (mExecuted == true) {
            throw new RuntimeException("Cannot set existing checksum after running request");
        }
        mConn.addRequestProperty(HTTP_IF_NONE_MATCH, existingChecksum);
    }

    @Override public String getChecksum() {
        Preconditions.checkNotNull(mConn);
        mExecuted = true;
        return mConn.getHeaderField(HTTP_ETAG);
    }

    @Override public int getReturnCode() throws IOException {
        Preconditions.checkNotNull(mConn);
        mExecuted = true;
        return mConn.getResponseCode();
    }

    @Override public String getRedirectLocation() {
        Preconditions.checkNotNull(mConn);
        mExecuted = true;
        return mConn.getHeaderField(HTTP_LOCATION);
    }

    @Override
    public void downloadToFile(File destination) throws IOException {
        mExecuted = true;
        InputStream is = new BufferedInputStream(mConn.getInputStream());
        // Only a response that the server marks as gzip-encoded is unwrapped; any other body is
        // copied from the buffered stream as it is.
        if(StringUtils.GZIP.equals(mConn.getContentEncoding())) {
            try {
                is = new GZIPInputStream(is);
            } catch (IOException e) {
                // Without a readable gzip header nothing is copied, so the response is let go here.
                IOUtils.closeQuietly(is);
                mConn.disconnect();
                throw e;
            }
        }
        // Copies the whole body into destination; FileUtils creates missing parent directories and
        // overwrites an existing file.
        FileUtils.copyInputStreamToFile(is, destination);
    }

    public static class DefaultProxyFactory implements VersionedResourceRetriever.ProxyFactory {
        @Override public ResourceDownloadProxy buildProxy(String url) throws IOException {
            return new DefaultResourceDownloadProxy(url);
        }
    }
}
