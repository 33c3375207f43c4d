package com.obdaro.android.common.resources;

import static com.google.common.base.Preconditions.checkNotNull;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.base.Ticker;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Responsible for hosting the resource manager and exposing the functionality
 * to clients over a binding.
 */
public class ResourceService extends Service {

    /**
     * If a cache hit occurs within this many milliseconds, there is no
     * need for re-checking the file with the remote source.
     */
    public static final long MINIMUM_REQUERY_TIME = 1000 * 60 * 5;

    private static final String RESOURCE_SHARED_PREFS = "RESOURCE_SHARED_PREFS";
    private static final String DISK_STORAGE_LOCATION_KEY = ResourceService.class.getSimpleName() + ":DISK_STORAGE_LOCATION_KEY";
    private static final String TAG = ResourceService.class.getSimpleName();
    private static final boolean DEBUG_RESOURCES = true;
    public boolean INITIALIZED = false;
    private ResourceDatabaseHelper mResourceDbHelper;
    private Optional<Ticker> mTicker = Optional.absent();
    private ListeningExecutorService executorService = null;
    private ResourceStore mStore = null;
    private final IBinder mBinder = new ResourceServiceBinder();

    /**
     * Asynchronous entry point. The url and tag must be non-null, and startWithContext must
     * already have created the executor, or checkNotNull throws NullPointerException. The future
     * completes with the result of handleRequest, which runs on the cached thread pool.
     */
    public ListenableFuture<ResourceRequestResponse> requestResource(String url, boolean forceNetworkRequest, String tag) {
        checkNotNull(url);
        checkNotNull(tag);
        checkNotNull(executorService);
        ResourceRequest request = new ResourceRequest(url);
        request.setTag(tag);
        request.setForceNetworkRequest(forceNetworkRequest);

        AsyncResourceRequestRunner runner = new AsyncResourceRequestRunner(request);
        return executorService.submit(runner);
    }


    /**
     * Request a resource from the resource manager and wait until the result is
     * available before returning.
     *
     * @param url target url the user wants retrieved
     * @return response describing the outcome of the resource retrieval
     */
    public ResourceRequestResponse requestResourceAndWait(String url) {
        return requestResourceAndWait(url, false, null);
    }

    /**
     * Request a resource from the resource manager and wait until the result is
     * available before returning.
     *
     * @param url         target url the user wants retrieved
     * @param forceUpdate should a request be made to ensure most up
     *                    to date version of the content
     * @return response describing the outcome of the resource retrieval
     */
    public ResourceRequestResponse requestResourceAndWait(String url, boolean forceUpdate) {
        return requestResourceAndWait(url, forceUpdate, null);
    }

    /**
     * Request a resource from the resource manager and wait until the result is
     * available before returning.
     *
     * @param url         target url the user wants retrieved
     * @param forceUpdate should a request be made to ensure most up
     *                    to date version of the content
     * @param tag         a client provided data item that is exposed as part of the
     *                    response
     * @return response describing the outcome of the resource retrieval
     */
    public ResourceRequestResponse requestResourceAndWait(String url, boolean forceUpdate, String tag) {
        checkNotNull(url);
        Future<ResourceRequestResponse> future = internalRequestResource(url, forceUpdate, tag);
        ResourceRequestResponse response;
        // Without an executor, as after onDestroy, there is no future and the request fails.
        if (future == null) {
            return ResourceRequestResponse.ERROR_RESPONSE;
        }
        try {
            // Blocks the caller until the worker finishes. An interruption, or any exception
            // thrown by handleRequest, becomes the shared ERROR_RESPONSE instead of propagating.
            response = future.get();
        } catch (InterruptedException e) {
            if (DEBUG_RESOURCES)
                e.printStackTrace();
            response = ResourceRequestResponse.ERROR_RESPONSE;
        } catch (ExecutionException e) {
            if (DEBUG_RESOURCES)
                e.printStackTrace();
            response = ResourceRequestResponse.ERROR_RESPONSE;
        }
        return response;
    }

    /**
     * Internal resource request handler, used by both a wait and
     * no-wait style API.
     *
     * @param url target url the user wants retrieved
     * @param forceNetworkRequest should a request be made to ensure most up
     *                             to date version of the content
     * @param tag a client provided data item that is exposed as part of the
     *             response
     *
     * @return Future that provides the request response, or null if the
     * executor is not available
     */
    private Future<ResourceRequestResponse> internalRequestResource(final String url, final boolean forceNetworkRequest, final String tag) {
        checkNotNull(url);
        ResourceRequest request = new ResourceRequest(url);
        Future<ResourceRequestResponse> future = null;
        request.setForceNetworkRequest(forceNetworkRequest);
        // A null tag is not copied, so the request keeps its own default tag.
        if (tag != null) {
            request.setTag(tag);
        }
        AsyncResourceRequestRunner runner = new AsyncResourceRequestRunner(request);
        if (executorService != null) {
            future = executorService.submit(runner);
        }
        return future;
    }

    /**
     * Adapts a single request into a Callable so the executor can run handleRequest for it.
     */
    class AsyncResourceRequestRunner implements Callable<ResourceRequestResponse> {
        private ResourceRequest request;

        public AsyncResourceRequestRunner(ResourceRequest request) {
            this.request = request;
        }

        @Override
        public ResourceRequestResponse call() {
            return handleRequest(request);
        }
    }

    /**
     * Handle a formal request for a resource, and returns a
     * response describing the result of the entire request process.
     *
     * @param request organized resource request parameters
     * @return response for the request
     */
    private ResourceRequestResponse handleRequest(final ResourceRequest request) {
        // Reads the metadata without changing its access time. accessMetadata also deletes a row
        // whose file has gone, so a vanished file is handled like a first request.
        Optional<ResourceMetadata> optVrm = mStore.accessMetadata(request.getUrl(), false);
        boolean skipNetworkRequest;
        // Forced requests always go to the network and unknown URLs always download. Known URLs
        // skip the network only when they were accessed within MINIMUM_REQUERY_TIME.
        if (request.shouldForceNetworkRequest()) {
            skipNetworkRequest = false;
        } else if (optVrm.isPresent()) {
            skipNetworkRequest = shouldSkipNetworkRequest(optVrm.get());
        } else {
            skipNetworkRequest = false;
        }
        boolean wasDownloaded = false;
        if (!skipNetworkRequest) {
            ResourceRetriever.ResourceRetrivalResult result;
            // Known URLs are revalidated through updateResource. New URLs are created. Either way
            // the metadata is then read again, because both return a retrieval result rather than
            // metadata.
            if (optVrm.isPresent()) {
                result = mStore.updateResource(request.getUrl());
            } else {
                result = mStore.createResource(request.getUrl());
            }
            optVrm = mStore.accessMetadata(request.getUrl(), false);
            wasDownloaded = result.wasDownloaded();
        }
        ResourceRequestResponse response = new ResourceRequestResponse(request.getUrl());
        String tag = request.getTag();
        if (tag != null) {
            response.setTag(tag);
        }
        // If no metadata exists after the attempt (for example, a failed download), the response
        // carries only the url and tag.
        if (optVrm.isPresent()) {
            response.setUpdated(wasDownloaded);
            response.setMetadata(optVrm.get());
            response.setCheckedRemote(!skipNetworkRequest);
        }
        return response;
    }

    //Used to control caching of resource meta data
    private boolean shouldSkipNetworkRequest(ResourceMetadata vrm) {
        Date lastAccess = vrm.getAccessedTime();
        long curNanoTime;
        if (mTicker.isPresent()) {
            curNanoTime = mTicker.get().read();
        } else {
            curNanoTime = Ticker.systemTicker().read();
        }
        // Ticker nanoseconds are converted to milliseconds so they can be compared with the Date
        // access time. MINIMUM_REQUERY_TIME is 300,000 ms. For example, an entry accessed at
        // 1,000,000 ms is skipped at 1,200,000 ms, because 1,000,000 > 900,000.
        long curMillis = TimeUnit.MILLISECONDS.convert(curNanoTime, TimeUnit.NANOSECONDS);
        return lastAccess.getTime() > (curMillis - MINIMUM_REQUERY_TIME);
    }

    /**
     * Clear all cached resources.
     */
    public void clearCachedResources() {
        Log.d(TAG, "Disk cache clear requested, nuking meta data");
        mStore.deleteAllResources();
    }

    /**
     * Passing null restores the default tickers both here and in the store. A store built later
     * receives the ticker from startWithContext.
     */
    void overrideTicker(Ticker ticker) {
        mTicker = Optional.fromNullable(ticker);
        if (mStore != null) {
            mStore.setTicker(ticker);
        }
    }

    /**
     * A store set before startWithContext is kept; startWithContext builds its own only when none
     * is set.
     */
    void setResourceStore(ResourceStore store) {
        checkNotNull(store);
        mStore = store;
    }

    ResourceStore getResourceStore() {
        return mStore;
    }

    /**
     * Order of preference: the previously stored location, if it still exists and is a readable
     * and writable directory; otherwise a new location on mounted external storage, or else the
     * internal cache dir.
     */
    protected ResourceStore.StorageConfiguration buildConfiguration(final Context context) {
        if (DEBUG_RESOURCES)
            Log.d(TAG, "Setting up disk storage");
        Context appContext = context.getApplicationContext();
        String rootDir = null;
        File rootDirFile = null;
        boolean diskStorageEnabled = false;

        SharedPreferences prefs = appContext.getSharedPreferences(RESOURCE_SHARED_PREFS, Context.MODE_PRIVATE);
        String existingRootDir = prefs.getString(DISK_STORAGE_LOCATION_KEY, null);

        if (existingRootDir != null) {
            if (DEBUG_RESOURCES)
                Log.d(TAG, "Stored disk storage location retrieved: " + existingRootDir);
            File f = new File(existingRootDir);
            if (DEBUG_RESOURCES) {
                boolean dirExists = f.exists();
                boolean dirIsDir = f.isDirectory();
                Log.d(TAG, "Stored disk location as file exists:" + dirExists + " and is dir:" + dirIsDir);
            }
            // Every check must pass. Any failure removes the stored key so that a fresh location
            // is chosen below.
            if (!f.exists() || !f.isDirectory() || !f.canRead() || !f.canWrite()) {
                diskStorageEnabled = false;
            } else {
                diskStorageEnabled = true;
            }
            if (diskStorageEnabled) {
                if (DEBUG_RESOURCES)
                    Log.d(TAG, "Using stored location");
                rootDirFile = f;
            } else {
                if (DEBUG_RESOURCES)
                    Log.d(TAG, "Removing stored location");
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(DISK_STORAGE_LOCATION_KEY);
                // commit() writes synchronously, so the removal is persisted before a new location
                // is picked.
                editor.commit();
            }
        }
        if (!diskStorageEnabled) {
            if (DEBUG_RESOURCES)
                Log.d(TAG, "Creating new storage location");
            // While external storage is mounted, the internal cache is never tried. An unusable
            // external dir leaves rootDir null and disk storage disabled.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                /*
                 * TODO: Janky support for 2+ external storage areas.
                 * Need to investigate the case of 2+ external storage areas,
                 * and update the code below to scan each area for the a
                 * preferred cache location.
                 */
                File extDir = appContext.getExternalCacheDir();
                if (extDir != null && extDir.exists() && extDir.canRead() && extDir.canWrite()) {
                    rootDir = extDir.getAbsolutePath() + "/Android/data/" + appContext.getPackageName() + "/resource-cache";
                }
            } else {
                File internalCacheDir = appContext.getCacheDir();
                if (internalCacheDir != null && internalCacheDir.exists() && internalCacheDir.canRead() && internalCacheDir.canWrite()) {
                    rootDir = internalCacheDir.getAbsolutePath();
                }
            }
            if (DEBUG_RESOURCES)
                Log.d(TAG, "Decided on storage location: " + rootDir);
            if (rootDir != null) {
                File f = new File(rootDir);
                // mkdirs also creates missing parents. A false result leaves disk storage
                // disabled.
                diskStorageEnabled = f.exists() && f.isDirectory();
                if (!diskStorageEnabled) {
                    diskStorageEnabled = f.mkdirs();
                }
                // Only a location that can be both read and written is saved for later starts.
                if (diskStorageEnabled && f.canRead() && f.canWrite()) {
                    if (DEBUG_RESOURCES)
                        Log.d(TAG, "Setup storage location: " + rootDir);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(DISK_STORAGE_LOCATION_KEY, rootDir);
                    editor.commit();
                    rootDirFile = f;
                }

            }
        }
        // A disabled configuration makes ResourceStore clear all metadata when it starts.
        ResourceStore.StorageConfiguration result = new ResourceStore.StorageConfiguration();
        result.setDiskStorageEnabled(diskStorageEnabled);
        result.setDiskStorageLocation(rootDirFile);
        return result;
    }

    /**
     * Local binder: clients bound from the same process get this service instance directly.
     */
    public class ResourceServiceBinder extends Binder {
        public ResourceService getService() {
            return ResourceService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startWithContext(this);
    }

    void startWithContext(Context context) {
        if (DEBUG_RESOURCES)
            Log.d(TAG, "Starting versioned resource service");

        // These guards let startWithContext run more than once and keep any executor or store
        // injected earlier.
        if (executorService == null) {
            executorService = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool());
        }
        if (mStore == null) {
            ResourceDatabaseHelper helper = getResourceDbHelper();
            ResourceStore.StorageConfiguration config = buildConfiguration(context);
            // Building the store runs its startup synchronization and trimming on the calling
            // thread, which is the main thread when called from onCreate.
            mStore = new ResourceStore(config, helper);
            if (mTicker.isPresent()) {
                mStore.setTicker(mTicker.get());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG_RESOURCES)
            Log.d(TAG, "Stopping versioned resource service");

        if (executorService != null) {
            // Once the reference is dropped, requestResource fails its null check and
            // internalRequestResource returns null.
            executorService.shutdown();
            executorService = null;
        }
        if (mResourceDbHelper != null) {
            mResourceDbHelper.close();
            mResourceDbHelper = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private ResourceDatabaseHelper getResourceDbHelper() {
        // Fetched once and cached, so onDestroy closes the same instance that the store was given.
        if (mResourceDbHelper == null) {
            mResourceDbHelper = ResourceDatabaseHelper.getHelper(this);
        }
        return mResourceDbHelper;
    }
}
