/*
 * Contract for fetching image bytes by URL and signalling that a request started.
 */
package com.obdaro.android.common.images;

import java.io.IOException;

public interface ImageRetriever {

    public byte[] retrieveImageData(String url) throws IOException;

    public void notifyImageRequestStarted();
}
