/*
 * Abstraction over one conditional HTTP download: set a prior checksum, read the status, checksum
 * or redirect, then save the body.
 */
package com.obdaro.android.common.resources;

import java.io.File;
import java.io.IOException;

public interface ResourceDownloadProxy {

    public abstract void setExistingChecksum(String existingChecksum);

    public abstract String getChecksum();

    public abstract int getReturnCode() throws IOException;

    public abstract String getRedirectLocation();

    public abstract void downloadToFile(File destination) throws IOException;

}
