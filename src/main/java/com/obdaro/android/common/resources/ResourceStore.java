package com.obdaro.android.common.resources;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Ticker;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Pairs database metadata rows, keyed by URL, with cached files on disk. The constructor
 * reconciles the two and trims the cache before the store is used.
 */
public class ResourceStore {

    /**
     * Maximum length of a generated cache file name, the usual file system limit
     */
    private static final int MAX_FILE_NAME_LENGTH = 255;
    private static final String TAG = ResourceStore.class.getSimpleName();
    private static final boolean DEBUG_STORAGE = true;
    /**
     * Target size of the disk cache. Note that the size of course increases
     * as content is added, but during startup it is scanned and
     * reduced before becoming available to use.
     */
    private static final long TARGET_CACHE_SIZE = 1024 * 1000 * 2;
    private StorageConfiguration mConfig = null;
    private ResourceDatabaseHelper mDbHelper = null;
    private ResourceRetriever mRetriever = null;
    private Ticker mTicker = null;

    ResourceStore(StorageConfiguration config, ResourceDatabaseHelper helper, ResourceRetriever retriever) {
        checkNotNull(config);
        checkNotNull(helper);

        mConfig = config;
        mDbHelper = helper;
        mRetriever = retriever;
        // The default ticker reports wall-clock time in nanoseconds, so converting a reading back
        // to milliseconds gives values usable with Date.
        mTicker = new SystemTimeTicker();
        // Runs database and disk work during construction, before the store is returned.
        initialize();
    }

    public ResourceStore(StorageConfiguration config, ResourceDatabaseHelper helper) {
        this(config, helper, new VersionedResourceRetriever());
    }

    void setTicker(final Ticker overrideTicker) {
        if (overrideTicker != null) {
            mTicker = overrideTicker;
        } else {
            mTicker = new SystemTimeTicker();
        }
    }

    void setRetriever(final ResourceRetriever retriever) {
        mRetriever = retriever;
    }

    /**
     * Sets up the resource service cache structures.
     */
    private void initialize() {
        // All setup steps sit inside this block, so with DEBUG_STORAGE false no sync or trimming
        // happens.
        if (DEBUG_STORAGE) {
            long startSetup = System.currentTimeMillis();
            // 1 - Delete any meta data that references a non-existent file
            Log.d(TAG, "#1: Synchronizing db and disk");
            syncDbWithDisk(mConfig);
            // 2 - Calculate our current cache size
            Log.d(TAG, "#2: Calculating cache size");
            // Size is in bytes. TARGET_CACHE_SIZE is 1024 * 1000 * 2 = 2,048,000 bytes, so a
            // 3,000,000-byte cache gets trimmed. A failed calculation returns -1, which is below
            // the target, so no purge is attempted.
            long size = calculateSize();
            // 3 - Reduce the size of the cache if needed.
            if (size > TARGET_CACHE_SIZE) {
                Log.d(TAG, "Cache is " + size + " which is too large, starting purge");
                size = reduceCacheSize(TARGET_CACHE_SIZE);
            }
            Log.d(TAG, "Final cache size is: " + size / 1024 + "kB");
            long endSetup = System.currentTimeMillis();
            Log.d(TAG, "#4: Finalize. Process took (" + (endSetup - startSetup) + "ms).");
        }
    }

    /**
     * Drops least recently used resources until the disk cache's size is less
     * than or equal to the target size. Both the files and their metadata
     * are deleted.
     *
     * @param targetSize desired size of on-disk cache
     * @return long attained cache size in bytes if successful, else -1
     */
    long reduceCacheSize(long targetSize) {
        long cSize = calculateSize();
        // When the size equals the target, the else branch is entered, but the loop condition
        // fails at once and nothing is deleted.
        if (targetSize > cSize) {
            // Carry on, nothing to be done as we're below the target size
        } else {
            try {
                ResourceMetadataDao vrmDao = mDbHelper.getVersionedResourceMetadataDao();
                // Build a new query that sorts on last access time (least to most recently used)
                QueryBuilder<ResourceMetadata, String> qBuilder = vrmDao.queryBuilder();
                // Ascending atime order means the least recently accessed entries are deleted
                // first.
                qBuilder.orderBy(ResourceMetadata.RESOURCE_ATIME_FIELD_NAME, true);
                List<ResourceMetadata> vrms = vrmDao.query(qBuilder.prepare());
                List<ResourceMetadata> toRemove = new ArrayList<>();
                Iterator<ResourceMetadata> vrmItr = vrms.iterator();
                // Sizes come from the recorded file_size, not from the disk. Example: at 2,500,000
                // bytes, removing entries of 300,000 and 400,000 reaches 1,800,000, which is at
                // most 2,048,000, so the loop stops.
                while (vrmItr.hasNext() && cSize > targetSize) {
                    ResourceMetadata vrm = vrmItr.next();
                    deleteResource(vrm.getUrl());
                    cSize -= vrm.getFileSize();
                    toRemove.add(vrm);
                }
            } catch (SQLException e) {
                e.printStackTrace();
                cSize = -1;
            }
        }
        return cSize;
    }

    /**
     * Calculates the current cache size based on db ref'd resources
     *
     * @return cache size (in bytes)
     */
    long calculateSize() {
        long result = 0;
        try {
            ResourceMetadataDao vrmDao = mDbHelper.getVersionedResourceMetadataDao();
            QueryBuilder<ResourceMetadata, String> qBuilder = vrmDao.queryBuilder();
            // SUM yields NULL when there are no rows, and that case is mapped to 0 below. The
            // DOUBLE result is rounded back to whole bytes.
            qBuilder.selectRaw("SUM(file_size)");
            GenericRawResults<Object[]> rawResults = vrmDao.queryRaw(qBuilder.prepareStatementString(), new DataType[] { DataType.DOUBLE });
            Object[] firstResult = rawResults.getFirstResult();
            Double size = (Double) firstResult[0];
            if (size != null) {
                result = Math.round(size);
            }
            rawResults.close();
        } catch (SQLException e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * With disk storage enabled and a location present, this drops rows whose files are missing
     * and deletes files that no row references. Otherwise every metadata row is cleared.
     */
    void syncDbWithDisk(StorageConfiguration config) {
        checkNotNull(config);

        Optional<File> optLoc = config.getDiskStorageLocation();
        if ((config.isDiskStorageEnabled()) && optLoc.isPresent()) {
            final File diskStgLocation = optLoc.get();
            try {
                ResourceMetadataDao vrmDao = mDbHelper.getVersionedResourceMetadataDao();
                // Get a list of all vrms in db
                List<ResourceMetadata> vrms = vrmDao.queryForAll();
                List<ResourceMetadata> vrmsToRemove = new ArrayList<>();

                // When there are no rows, files under the root are left untouched, even
                // unreferenced ones.
                if (vrms.size() > 0) {
                    // First, get the list of files under the config dir root. A root that is missing
                    // or unreadable lists nothing, so every row is then removed.
                    File[] files = diskStgLocation.listFiles();
                    List<String> filePaths = new ArrayList<>();
                    for (File f : files != null ? files : new File[0]) {
                        filePaths.add(f.getAbsolutePath());
                    }
                    // 1 - Remove all vrms that do NOT exist on disk
                    for (ResourceMetadata vrm : vrms) {
                        String path = vrm.getFileLocation();
                        // Paths are matched as exact strings against the absolute paths that
                        // createMetadata and updateMetadata store. Removing each match leaves only
                        // the unreferenced files in filePaths.
                        if (filePaths.contains(path)) {
                            filePaths.remove(path);
                        } else {
                            vrmsToRemove.add(vrm);
                        }
                    }
                    Log.d(TAG, "Removing " + filePaths.size() + " files");
                    // 2 - Remove each of the un mapped files
                    for (String path : filePaths) {
                        File f = new File(path);
                        if (f.exists()) {
                            FileUtils.deleteQuietly(f);
                        }
                    }
                    Log.d(TAG, "Removing " + vrmsToRemove.size() + " vrms");
                    vrmDao.delete(vrmsToRemove);
                }

            } catch (SQLException e) {
                Log.d(TAG, "Unable to acquire resource dao");
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "Disk caching not enabled, nuking meta data");
            try {
                mDbHelper.clearVersionedResourceMetadata();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a versioned resource meta data object based on URL, if available
     * and its file still exists on disk.
     *
     * @param url              target resource path
     * @param updateAccessTime indicates whether the meta data record's access time should be updated
     * @return Optional VRM matching URL if result could be acquired
     */
    Optional<ResourceMetadata> accessMetadata(final String url, final boolean updateAccessTime) {
        // A row whose file is missing is deleted as a side effect. An SQLException yields an
        // absent result.
        checkNotNull(url);
        ResourceMetadata result = null;
        try {
            ResourceMetadataDao vrmDao = mDbHelper.getVersionedResourceMetadataDao();
            // Does this vrm exist?
            result = vrmDao.queryForId(url);
            // If it does, make sure ondisk file exists
            if (result != null) {
                String location = result.getFileLocation();
                File targetFile = new File(location);
                if (!targetFile.exists()) {
                    // Not found, so delete the meta data record and return null instead
                    vrmDao.delete(result);
                    result = null;
                } else {
                    if (updateAccessTime) {
                        long millis = TimeUnit.MILLISECONDS.convert(mTicker.read(), TimeUnit.NANOSECONDS);
                        result.setAccessedTime(new Date(millis));
                        vrmDao.update(result);
                    }
                }
            }
        } catch (SQLException e) {
        }
        return Optional.fromNullable(result);
    }

    /**
     * Creates resource meta data based on the VRM's associated target url
     *
     * @param url      target resource path to be received when creating
     * @param checksum file checksum to be received when creating
     * @param file     downloaded file target
     * @return newly created resource meta data if acquired
     */
    Optional<ResourceMetadata> createMetadata(final String url, String checksum, final File file) {
        checkNotNull(url);
        checkNotNull(mDbHelper);

        ResourceMetadata vrm = null;
        try {
            ResourceMetadataDao vrmDao = mDbHelper.getVersionedResourceMetadataDao();
            // Does this vrm exist?
            vrm = vrmDao.queryForId(url);
            // If it does not, and we have the requested data, then create it
            if (vrm == null && checksum != null && file != null && file.exists()) {
                if (DEBUG_STORAGE)
                    Log.d(TAG, "Creating a VRM in DB for url:" + url);
                long millis = TimeUnit.MILLISECONDS.convert(mTicker.read(), TimeUnit.NANOSECONDS);
                vrm = new ResourceMetadata(url, checksum, file.getAbsolutePath(), file.length(), millis);
                if (DEBUG_STORAGE)
                    Log.d(TAG, "Created VRM at: " + vrm.getCreatedTime().getTime());
                int createResp = vrmDao.create(vrm);
                // An SQLException only leaves the result absent, but an unexpected row count
                // throws an unchecked exception to the caller.
                if (createResp != 1) {
                    throw new RuntimeException("Expected creating resource metadata to add db row");
                }
            }
        } catch (SQLException e) {
        }
        return Optional.fromNullable(vrm);
    }

    /**
     * Updates the resource meta data based on the VRM's associated target url
     *
     * @param url      target resource path
     * @param checksum file checksum to be received
     * @param file     downloaded file target
     * @return updated resource meta data if acquired
     */
    Optional<ResourceMetadata> updateMetadata(final String url, final String checksum, final File file) {
        checkNotNull(url);
        checkNotNull(checksum);
        checkNotNull(file);
        checkNotNull(mDbHelper);

        ResourceMetadata vrm = null;
        try {
            ResourceMetadataDao vrmDao = mDbHelper.getVersionedResourceMetadataDao();
            // Does the vrm exist?
            vrm = vrmDao.queryForId(url);
            // If not, then just bail at this point
            if (vrm != null) {
                vrm.setChecksum(checksum);
                vrm.setFileLocation(file.getAbsolutePath());
                vrm.setFileSize(file.length());
                // Access and modified times are both set to the same instant, which also moves the
                // entry to the back of the eviction order.
                long millis = TimeUnit.MILLISECONDS.convert(mTicker.read(), TimeUnit.NANOSECONDS);
                vrm.setAccessedTime(new Date(millis));
                vrm.setModifiedTime(new Date(millis));
                int updateResp = vrmDao.update(vrm);
                if (updateResp != 1) {
                    throw new RuntimeException("Expected updating resource metadata to update db row");
                }
            }
        } catch (SQLException e) {
        }
        return Optional.fromNullable(vrm);
    }

    /**
     * @param url target resource path
     * @return the data object that was deleted
     */
    Optional<ResourceMetadata> deleteMetadata(final String url) {
        checkNotNull(url);
        checkNotNull(mDbHelper);

        ResourceMetadata vrm = null;
        // First we need to delete the corresponding entry in database.
        try {
            ResourceMetadataDao vrmDao = mDbHelper.getVersionedResourceMetadataDao();
            // Does the vrm exist?
            vrm = vrmDao.queryForId(url);
            // If it does, delete it
            if (vrm != null) {
                int deleteResp = vrmDao.delete(vrm);
                if (deleteResp != 1) {
                    throw new RuntimeException("Expected deleting metadata to remove db row");
                }
            }
        } catch (SQLException e) {

        }
        return Optional.fromNullable(vrm);
    }

    Optional<File> accessResource(final String url) {
        checkNotNull(url);
        File result = null;
        // Reading a resource refreshes its access time, and that time decides the eviction order
        // in reduceCacheSize.
        Optional<ResourceMetadata> vrm = accessMetadata(url, true);
        if (vrm.isPresent()) {
            ResourceMetadata metadata = vrm.get();
            File file = new File(metadata.getFileLocation());
            if (file.exists() && file.canRead()) {
                result = file;
            }
        }
        return Optional.fromNullable(result);
    }

    ResourceRetriever.ResourceRetrivalResult createResource(final String url) {
        checkNotNull(url);
        // Delete any existing crap
        deleteResource(url);
        ResourceRetriever.ResourceRetrivalResult result = mRetriever.downloadResource(mConfig, url);
        Optional<String> checkSum = result.getChecksum();
        Optional<File> fileLocation = result.getFileLocation();
        // If we downloaded it, and we have the required file info
        if (result.wasDownloaded()) {
            // Metadata is written only when the retriever reports a download together with both a
            // checksum and a file.
            if (checkSum.isPresent() && fileLocation.isPresent()) {
                createMetadata(url, checkSum.get(), fileLocation.get());
            }
        }
        return result;
    }

    ResourceRetriever.ResourceRetrivalResult updateResource(final String url) {
        checkNotNull(url);

        Optional<ResourceMetadata> vrm = accessMetadata(url, false);

        // Precondition: metadata for the url must exist, otherwise a RuntimeException is thrown.
        if (!vrm.isPresent()) {
            throw new RuntimeException("Cannot update resource that does not exist");
        }
        final String existingChecksum = vrm.get().getChecksum();
        // The existing checksum is passed on, and a result that reports no download leads only to
        // an access-time update.
        ResourceRetriever.ResourceRetrivalResult result = mRetriever.downloadResource(mConfig, url, existingChecksum);
        Optional<String> checkSum = result.getChecksum();
        Optional<File> fileLocation = result.getFileLocation();
        // If we downloaded it, and we have the required file info
        if (result.wasDownloaded() && checkSum.isPresent() && fileLocation.isPresent()) {
            updateMetadata(url, checkSum.get(), fileLocation.get());
        } else {
            // Nothing new was stored, so just update the access time
            accessMetadata(url, true);
        }
        return result;
    }

    /**
     * Returns true if either the recorded file or the computed output file existed and a delete
     * was attempted.
     */
    boolean deleteResource(final String url) {
        checkNotNull(url);
        boolean result = false;

        // Fist check if we have it in the DB
        Optional<ResourceMetadata> vrm = deleteMetadata(url);
        // Then check if we have it on disk
        if (vrm.isPresent()) {
            String fileLoc = vrm.get().getFileLocation();
            File target = new File(fileLoc);
            if (target.exists()) {
                // We got it, so designate this deletion op as a hit.
                result = true;
                target.delete();
            }
        }
        // Regardless, we should verify that the target file does not exist
        File target = mConfig.getOutputFile(url);
        if (target.exists()) {
            // We got it, so designate this deletion op as a hit.
            result = true;
            target.delete();
        }
        return result;
    }

    /**
     * Deletes every row, then empties the root directory. Returns true only if both steps complete
     * without exception.
     */
    boolean deleteAllResources() {
        boolean result = false;
        try {
            ResourceMetadataDao vrmDao = mDbHelper.getVersionedResourceMetadataDao();
            DeleteBuilder<ResourceMetadata, String> dBuilder = vrmDao.deleteBuilder();
            vrmDao.delete(dBuilder.prepare());

            Optional<File> rootDir = mConfig.getDiskStorageLocation();
            if (rootDir.isPresent()) {
                FileUtils.cleanDirectory(rootDir.get());
            }
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    static class StorageConfiguration {
        private boolean diskStorageEnabled = false;
        private File diskStorageLocation = null;

        void setDiskStorageEnabled(boolean diskStorageEnabled) {
            this.diskStorageEnabled = diskStorageEnabled;
        }

        void setDiskStorageLocation(File diskStorageLocation) {
            this.diskStorageLocation = diskStorageLocation;
        }

        boolean isDiskStorageEnabled() {
            return diskStorageEnabled;
        }

        Optional<File> getDiskStorageLocation() {
            return Optional.fromNullable(diskStorageLocation);
        }

        File getOutputFile(String url) {
            checkNotNull(url);
            checkNotNull(diskStorageLocation);
            checkArgument(diskStorageLocation.exists());
            String fileName = url.replaceAll("[ .:/,%?&=]", "+").replaceAll("[+]+", "+");
            // Longer names keep their first 223 characters and append the 32-character hex MD5 of
            // the original url, giving exactly 255. Long URLs with the same prefix still get
            // distinct names.
            if (fileName.length() > MAX_FILE_NAME_LENGTH) {
                HashFunction hFunc = Hashing.md5();
                HashCode hCode = hFunc.newHasher().putUnencodedChars(url).hash();
                // Leave room for the 32 character md5 hex digest
                int takeChars = MAX_FILE_NAME_LENGTH - 32;
                fileName = fileName.substring(0, takeChars).concat(hCode.toString());
            }
            return new File(diskStorageLocation, fileName);
        }
    }

    /**
     * Ticker implementation that bases itself on the current time-in-millis, as
     * defined by {@link System#currentTimeMillis()}.
     */
    private static class SystemTimeTicker extends Ticker {
        @Override
        public long read() {
            // Milliseconds times 1,000,000, so 1,500 ms reads as 1,500,000,000 ns.
            return TimeUnit.NANOSECONDS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }
}
