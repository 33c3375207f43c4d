/*
 * Contract for downloading a URL into storage described by a StorageConfiguration, optionally
 * passing the checksum of an earlier download, plus the result record it returns. The result
 * carries the URL, the saved file, the HTTP status, the checksum that was sent, the checksum that
 * was received, and whether a body was downloaded. The file and both checksums are exposed as
 * Optionals because any of them may be absent.
 */
package com.obdaro.android.common.resources;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;

public interface ResourceRetriever {

    ResourceRetrivalResult downloadResource(ResourceStore.StorageConfiguration storageConfig, String url);

    ResourceRetrivalResult downloadResource(ResourceStore.StorageConfiguration storageConfig, String url, String previousChecksum);

    static class ResourceRetrivalResult {

        private String url = null;
        private File fileLocation = null;
        /**
         * -1 means no HTTP status has been recorded yet.
         */
        private int httpResult = -1;
        private String existingChecksum = null;
        private String checksum = null;
        /**
         * Stays false unless retriever code marks a download. Because the setters are
         * package-private, only this package fills in the result.
         */
        private boolean wasDownloaded = false;

        /**
         * The URL is required; null is rejected here and in setUrl.
         */
        public ResourceRetrivalResult(String url) {
            Preconditions.checkNotNull(url);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        void setUrl(String url) {
            Preconditions.checkNotNull(url);
            this.url = url;
        }

        public Optional<File> getFileLocation() {
            return Optional.fromNullable(fileLocation);
        }

        void setFileLocation(File location) {
            this.fileLocation = location;
        }

        public int getHttpResult() {
            return httpResult;
        }

        void setHttpResult(int httpResult) {
            this.httpResult = httpResult;
        }

        public Optional<String> getPreviousChecksum() {
            return Optional.fromNullable(existingChecksum);
        }

        void setPreviousChecksum(String existingChecksum) {
            this.existingChecksum = existingChecksum;
        }

        public Optional<String> getChecksum() {
            return Optional.fromNullable(checksum);
        }

        void setChecksum(String checksum) {
            this.checksum = checksum;
        }

        public boolean wasDownloaded() {
            return wasDownloaded;
        }

        void setWasDownloaded(boolean wasDownloaded) {
            this.wasDownloaded = wasDownloaded;
        }
    }
}
