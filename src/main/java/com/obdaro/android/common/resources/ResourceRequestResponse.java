/*
 * Outcome of a resource request as callers see it: the URL, an optional tag, whether the resource
 * was updated, whether the remote copy was checked, and the stored metadata when there is some.
 * Package code fills it through setters, and outside code only reads it.
 */
package com.obdaro.android.common.resources;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

public class ResourceRequestResponse {

    /**
     * Shared failure marker whose hadError is true. It has an empty URL and no metadata, so
     * available is false.
     */
    public static ResourceRequestResponse ERROR_RESPONSE = new ResourceRequestResponse("") {
        @Override
        public boolean hadError() {
            return true;
        }
    };

    private static final String UNKNOWN_VALUE = "";

    private String url = UNKNOWN_VALUE;
    private String tag = null;

    private boolean updated = false;
    private boolean checkedRemote = false;

    private ResourceMetadata metadata = null;

    ResourceRequestResponse(String url) {
        this.url = url;
    }

    void setTag(String tag) {
        Preconditions.checkNotNull(tag);
        this.tag = tag;
    }

    void setUpdated(boolean updated) {
        this.updated = updated;
    }

    void setCheckedRemote(boolean remote) {
        checkedRemote = remote;
    }

    /**
     * Null is rejected, so once metadata is set, available stays true.
     */
    void setMetadata(ResourceMetadata metadata) {
        Preconditions.checkNotNull(metadata, "Cannot create a response with null metadata!");
        this.metadata = metadata;
    }

    //------------------------------------------------------------------------------------------

    public String getUrl() {
        return url;
    }

    public Optional<String> getTag() {
        return Optional.fromNullable(tag);
    }

    public boolean wasUpdated() {
        return updated;
    }

    public boolean hadError() {
        return false;
    }

    public boolean available() {
        return metadata != null;
    }

    public boolean wasRemoteResourceChecked() {
        return checkedRemote;
    }

    /**
     * Callers must check available first, because without metadata this throws
     * IllegalArgumentException.
     */
    public ResourceMetadata getMetadata() {
        Preconditions.checkArgument(available(), "Cannot get metadata if resource is unavailable");
        Preconditions.checkNotNull(metadata);

        return metadata;
    }

}
