/*
 * Mutable description of one resource request: a URL, a caller tag, a force-network flag and a
 * known checksum. The setters are package-private, so only code in this package fills it in.
 */
package com.obdaro.android.common.resources;

public class ResourceRequest {

    private String url;
    private String tag;
    private boolean forceNetworkRequest;
    private String checksum;

    public ResourceRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    void setUrl(String url) {
        this.url = url;
    }

    public String getTag() {
        return tag;
    }

    void setTag(String tag) {
        this.tag = tag;
    }

    public boolean shouldForceNetworkRequest() {
        return forceNetworkRequest;
    }

    void setForceNetworkRequest(boolean forceNetworkRequest) {
        this.forceNetworkRequest = forceNetworkRequest;
    }

    public String getChecksum() {
        return checksum;
    }

    void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
