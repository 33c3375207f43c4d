/*
 * Runs the app's start-up screen. It binds to ContentService and shows either a splash image or a
 * logo with a progress layout. On resume it starts a LoadingTask that records launch counters,
 * updates settings and content with retries, and checks for an app update. On success,
 * onNavigationLoaded and onContentPreloaded chain work on the shared executor to pick a
 * breaking-news subcategory and fetch an optional open ad. fadeLoadingView then opens the ad
 * screen or the front page for a result. A CountDownLatch, created in onCreate and released by the
 * service connection, gates background use of mContentService, and onActivityResult uses
 * mInitHasRun to decide between finishing and reloading.
 */
package com.obdaro.android.mln.frontpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.common.images.ImageLoader;
import com.obdaro.android.common.resources.ResourceMetadata;
import com.obdaro.android.common.resources.ResourceRequestResponse;
import com.obdaro.android.common.resources.ResourceService;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdResponse;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestProcessor;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils.AdLocation;
import com.obdaro.android.mln.ads.blendad.AdNetworkFillOption;
import com.obdaro.android.mln.ads.blendad.AdNetworkType;
import com.obdaro.android.mln.ads.blendad.AdRequestAdvisor;
import com.obdaro.android.mln.application.LocationDetectionService;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.CategoryDao;
import com.obdaro.android.mln.content.ContentProcessorException;
import com.obdaro.android.mln.content.ContentService;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.obdaro.android.mln.debug.MetricsDebug;
import com.obdaro.android.mln.images.ObdaRoImageRetriever;
import com.obdaro.android.mln.metrics.MetricsService;
import com.obdaro.android.mln.tester.TesterLoginActivity;
import com.obdaro.android.mln.web.ModifiableURL;
import com.obdaro.android.tools.data.UpdateUtils;
import com.obdaro.android.tools.data.UpdateUtils.UpdateStatus;
import com.obdaro.android.tools.data.UpdateUtils.UpdateVersionInfo;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/**
 * Implements AdRequestAdvisor so that onContentPreloaded can pass the activity itself when it
 * builds the open-ad request URL. The three advisor methods near the end return fixed values.
 */
public class LoadingActivity extends FragmentActivity implements AdRequestAdvisor {

    /**
     * Result codes expected back from FrontPageActivity. RESULT_RESTART_APP leaves mInitHasRun
     * false in onActivityResult, so the next onResume reloads. Any other code from the front page,
     * RESULT_CLOSE_APP included, finishes this activity.
     */
    public static final int RESULT_RESTART_APP = 100;
    public static final int RESULT_CLOSE_APP = 200;
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult: the open ad comes
     * first and the front page second.
     */
    private static final int REQUEST_SHOW_AD = 10;
    private static final int REQUEST_RUN_APP = 20;
    private static final String TAG = LoadingActivity.class.getSimpleName();
    /**
     * Preference keys are prefixed with the class's simple name so they stay distinct from other
     * keys in the same shared preferences.
     */
    private static final String SPLASH_MODE = TAG + ".SPLASH_MODE";

    /**
     * Values stored under SPLASH_MODE. NO_SPLASH_MODE is also the default when nothing is stored,
     * and it makes getSplashScreenImage scan bundled assets. NO_SPLASH means the settings had no
     * usable splash URL. HAS_SPLASH means a downloaded file path is stored under SPLASH_FILE_PATH.
     */
    private static final int NO_SPLASH_MODE = 0;
    private static final int NO_SPLASH = 1;
    private static final int HAS_SPLASH = 2;
    private ImageView mSplashImageView = null;

    private View mLoadingLayout;
    private View mLoadingProgressBar;
    private TextView mLoadingStatusText;
    private View mLogoLayout;
    private static final String SPLASH_IMAGE_NAME_PREFIX = "splash";
    private static final String SPLASH_FILE_PATH = TAG + ".SPLASH_FILE_PATH";
    private static final String TABLET_FILE_PATH = TAG + ".TABLET_FILE_PATH";
    public static final String EXTRA_SELECTED_APP_ID = TAG + ".EXTRA_SELECTED_APP_ID";
    /**
     * Decoded tablet logo, cached by getTabletLogoBitmap. Because it is static, every caller of
     * that method shares it until loadInBackground clears it.
     */
    private static Bitmap tabletLogo = null;
    /**
     * Chosen in onStart from whether a splash stream exists. showLoadingView and fadeLoadingView
     * branch on it, because each layout looks up a different set of views.
     */
    private boolean mUsingSplash = false;
    private MLNDatabaseHelper mDbHelper;
    private LoadingTask mLoadingTask = null;
    /**
     * Breaking-news target, written by onNavigationLoaded on an executor thread and read on the UI
     * thread when the next screen is launched. The three fields are set together and cleared
     * together, so a non-null category id means the other two were assigned as well.
     */
    private String breakingNewsCatId = null;
    private String breakingNewsSubcatId = null;
    private String breakingNewsTitle = null;
    /**
     * Sleep in milliseconds after each failed content update, indexed by the failure count. Its
     * length of five also caps the number of attempts. For example, the first failure sleeps 0 ms
     * and the third sleeps 1000 ms; after the fifth failure the loop stops.
     */
    private static final int[] RETRY_DELAY_TIMES = {
        0,
        500,
        1000,
        1500,
        2000
    };

    /**
     * Null until onServiceConnected runs. Background code waits on mContentLatch before touching
     * it.
     */
    private ContentService mContentService = null;
    /**
     * Counted down once when the service connects. A fresh latch is made in onCreate and again on
     * disconnect, so waiters block until the next connection.
     */
    private CountDownLatch mContentLatch = null;
    private boolean mContentServiceBound = false;

    /**
     * Binding is asynchronous, so the latch is created before bindService and the loading task
     * waits on the latch rather than on the bind call. The ORMLite helper obtained here is
     * released in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        if (!mContentServiceBound) {
            Log.d(TAG, "Starting bind to Content Service");
            mContentLatch = new CountDownLatch(1);
            Intent i = new Intent(this, ContentService.class);
            bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        }
        if (mDbHelper == null) {
            mDbHelper = OpenHelperManager.getHelper(this, MLNDatabaseHelper.class);
        }
        mInitHasRun = false;
    }

    /**
     * Builds the screen each time the activity becomes visible. A splash stream selects the splash
     * layout; otherwise the standard layout is used with the tablet logo stream, which may be
     * null. The chosen helper closes the stream after decoding it off the UI thread.
     */
    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        InputStream is = getSplashScreenImage();
        mUsingSplash = is != null;
        if (mUsingSplash) {
            createSplashLoading(is);
        } else {
            createStandardLoading(getTabletLogo(this));
        }
        super.onStart();
    }

    private volatile boolean mInitHasRun = false;

    /**
     * Starts at most one LoadingTask per load cycle. In test mode the launching intent must also
     * carry an app id; otherwise the tester login screen takes over and this activity finishes.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // mInitHasRun is false after onCreate and after a restart result. It is set true once the
        // navigation has loaded and the front page or ad is on its way, once the front page has
        // returned, or while it is about to be started after the ad, so coming back to this
        // activity then does not reload.
        if (!mInitHasRun) {
            MetricsDebug.reset();
            MobileLocalNews.resetSessionExpireTime(this);
            boolean triggerLoad = false;
            if (MobileLocalNews.inTestMode()) {
                Intent sourceIntent = getIntent();
                Bundle extras = sourceIntent.getExtras();
                String appId = null;
                if (extras != null) {
                    appId = extras.getString(EXTRA_SELECTED_APP_ID);
                }
                // With no chosen app id, the stored splash mode and file paths are dropped before
                // the tester picks an app. The next start therefore falls back to the bundled
                // asset scan in getSplashScreenImage.
                if (appId == null) {
                    SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
                    Editor editor = prefs.edit();
                    editor.remove(SPLASH_MODE);
                    editor.remove(SPLASH_FILE_PATH);
                    editor.remove(TABLET_FILE_PATH);
                    editor.commit();
                    Intent i = new Intent(this, TesterLoginActivity.class);
                    startActivity(i);
                    finish();
                } else {
                    // Set before the LoadingTask is created, so the app id is already in place
                    // when the background settings update runs.
                    MobileLocalNews.setAppId(appId);
                    triggerLoad = true;
                }
            } else {
                triggerLoad = true;
            }
            if (triggerLoad) {
                // Kept in mLoadingTask so that onPause and onDestroy can cancel it.
                mLoadingTask = new LoadingTask(this);
                mLoadingTask.execute();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // cancel(true) interrupts the background thread, but the interrupted waits there are only
        // logged and work continues, short of onNavigationLoaded. A cancelled AsyncTask does not
        // get onPostExecute, so no failure or update dialog comes from it. A later onResume starts
        // a new task while mInitHasRun is false.
        if (mLoadingTask != null) {
            mLoadingTask.cancel(true);
            mLoadingTask = null;
        }
    }

    /**
     * Runs the blocking load on a worker thread and reports failure on the UI thread. It holds the
     * activity through a WeakReference so a pending task does not keep a destroyed activity alive.
     * If that reference is already cleared, doInBackground does nothing and returns false, so no
     * dialog appears.
     */
    private static class LoadingTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<LoadingActivity> wActivity = null;
        /**
         * Update status from the last attempt. onPostExecute uses it to tell an available update
         * apart from a load failure.
         */
        private UpdateVersionInfo mInfo = null;

        public LoadingTask(LoadingActivity activity) {
            wActivity = new WeakReference<LoadingActivity>(activity);
        }

        /**
         * Returns true when loading must stop, either because an update is available or because
         * every attempt failed. Each pass updates settings, then content, then checks the update
         * status. A ContentProcessorException from any step sleeps per RETRY_DELAY_TIMES and tries
         * again. Example: two failures and then a success sleep 0 ms and then 500 ms; the third
         * pass clears interruptLoading, and the loop exits returning false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            LoadingActivity activity = wActivity.get();
            boolean interruptLoading = false;
            if (activity != null) {
                activity.loadInBackground();
                // Wait for the content service to be bound
                try {
                    activity.mContentLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                int failureCount = 0;
                boolean updateAvailable = false;
                do {
                    Log.d(TAG, "Error count: " + failureCount);
                    try {
                        if (MobileLocalNews.inTestMode()) {
                            ResourceService resourceService = activity.mContentService.getResourceService();
                            if (resourceService != null) {
                                Log.d(TAG, "Deleting all existing cached resources...");
                                // Test mode clears cached resources at the start of every attempt,
                                // retries included.
                                resourceService.clearCachedResources();
                            }
                        }
                        // Settings are applied before content is updated. onSettingsLoaded is told
                        // whether the settings changed, and it only re-checks the splash and
                        // tablet image URLs when they did.
                        boolean settingsUpdated = activity.mContentService.synchronousUpdateSettings();
                        activity.onSettingsLoaded(settingsUpdated);
                        activity.mContentService.synchronousUpdateContent();
                        // An available update stops the loop without starting navigation, leaving
                        // the choice to the dialog that onPostExecute shows.
                        mInfo = UpdateUtils.getUpdateStatus(activity);
                        if (mInfo != null && UpdateStatus.UPDATE_AVAILABLE.equals(mInfo.status)) {
                            interruptLoading = true;
                            updateAvailable = true;
                        } else {
                            interruptLoading = false;
                            // A task cancelled by onPause leaves the front page to the task that
                            // onResume starts.
                            if (!isCancelled()) {
                                activity.onNavigationLoaded();
                            }
                        }

                    } catch (ContentProcessorException e) {
                        e.printStackTrace();
                        // failureCount is at most four here, because the loop condition stops
                        // after the fifth pass. The index therefore stays inside
                        // RETRY_DELAY_TIMES.
                        int delay = RETRY_DELAY_TIMES[failureCount];
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ie) {
                        }
                        e.printStackTrace();
                        Log.d(TAG, "Failure during content update attempt:" + (failureCount + 1));
                        interruptLoading = true;
                    }
                    failureCount++;
                } while (failureCount < RETRY_DELAY_TIMES.length && interruptLoading && !updateAvailable && !activity.isFinishing());
            }
            return interruptLoading;
        }

        /**
         * Runs on the UI thread. A true result shows the update dialog or the failure dialog,
         * chosen by the stored update status. The task reference is cleared whenever the activity
         * is still reachable, so onPause and onDestroy do not cancel a finished task.
         */
        @Override
        protected void onPostExecute(final Boolean failed) {
            final LoadingActivity activity = wActivity.get();
            if (failed && activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (mInfo != null && UpdateStatus.UPDATE_AVAILABLE.equals(mInfo.status)) {
                            activity.onAppUpdateAvailable(mInfo);
                        } else {
                            activity.onLoadRemoteDataFailed();
                        }
                    }
                });
            }
            if (activity != null) {
                activity.mLoadingTask = null;
            }
        }
    }

    /**
     * Records this launch in shared preferences. The previous start time moves to
     * LAST_START_TIME_KEY, the current time becomes the start time, and the open count rises by
     * one, starting at 1 when none is stored. It also drops the stored run id and, with no
     * detected location, clears the cached current-conditions values. It then blocks until the
     * content service is bound.
     */
    private void loadInBackground() {
        Date now = new Date();
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        long oldStart = prefs.getLong(MobileLocalNews.APP_START_TIME_KEY, 0);
        Editor editor = prefs.edit();
        editor.putLong(MobileLocalNews.APP_START_TIME_KEY, now.getTime());
        editor.putLong(MobileLocalNews.LAST_START_TIME_KEY, oldStart);
        int useCount = prefs.getInt(MobileLocalNews.APP_OPEN_COUNT, 0) + 1;
        editor.putInt(MobileLocalNews.APP_OPEN_COUNT, useCount);
        // The static tablet bitmap is dropped so getTabletLogoBitmap decodes the file again and
        // picks up a newly downloaded logo.
        tabletLogo = null;
        editor.remove(MobileLocalNews.APP_RUN_ID_KEY);
        if (MobileLocalNews.getDetectedLocation() == null) {
            editor.remove(MLNSettings.CONDITIONS_CURRENT_TEMP_KEY);
            editor.remove(MLNSettings.CONDITIONS_HIGH_TEMPERATURE_KEY);
            editor.remove(MLNSettings.CONDITIONS_IMAGE_KEY);
            editor.remove(MLNSettings.CONDITIONS_IMAGE_URL_KEY);
            editor.remove(MLNSettings.CONDITIONS_LOCATION_NAME_KEY);
            editor.remove(MLNSettings.CONDITIONS_LOW_TEMPERATURE_KEY);
            editor.remove(MLNSettings.CONDITIONS_TEMPERATURE_FORMAT_KEY);
        }
        // commit writes synchronously. This method runs on the LoadingTask worker thread, not the
        // UI thread.
        editor.commit();

        try {
            mContentLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*
     * This is called from an async task on the main UI thread so it's safe to make a dialog
     */
    public void onAppUpdateAvailable(final UpdateVersionInfo info) {
        AlertDialog alert = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.update_avaialble).setCancelable(false)
                .setMessage(getString(R.string.update_message)).setPositiveButton(getString(R.string.update), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(info.url));
                        startActivity(i);
                        finish();
                    }
                }).setNegativeButton(getString(R.string.ignore), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNavigationLoaded();
                    }
                }).create();
        if (!isFinishing()) {
            alert.show();
        }
    }

    /*
     * This is called from an async task on the main UI thread so it's safe to make a dialog
     */
    public void onLoadRemoteDataFailed() {
        runOnUiThread(new Runnable() {
            public void run() {
                final Dialog dialog = new Dialog(LoadingActivity.this);

                dialog.setContentView(R.layout.loading_failed_dialog);
                dialog.setTitle(R.string.no_network_title);

                Button settingsButton = (Button) dialog.findViewById(R.id.settingsButton);
                settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(i);
                    }
                });

                Button exitButton = (Button) dialog.findViewById(R.id.exit);
                // if button is clicked, close the custom dialog
                exitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        dialog.dismiss();
                    }
                });

                Button retryButton = (Button) dialog.findViewById(R.id.retry);
                // if button is clicked, close the custom dialog
                retryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new task object is needed because an AsyncTask instance can be
                        // executed only once.
                        mLoadingTask = new LoadingTask(LoadingActivity.this);
                        mLoadingTask.execute();
                        dialog.dismiss();
                    }
                });

                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * Runs on the LoadingTask thread after each settings update. It starts MetricsService with a
     * run-id reset and blocks until a run id exists. It reads the app name and image cache
     * lifetime and sets up the shared ImageLoader. The rest runs on the UI thread: changed
     * settings queue splash and tablet logo downloads, and then the status text is updated and
     * location detection starts.
     */
    private void onSettingsLoaded(final boolean updated) {

        // Start the metrics service
        Intent intent = new Intent(this, MetricsService.class);
        intent.putExtra(MetricsService.EXTRA_RESET_RUN_ID, true);
        startService(intent);
        try {
            // Blocks this worker thread. An interrupt, such as cancel(true) from onPause, is only
            // logged, and the method carries on.
            MobileLocalNews.waitForRunId();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        String appName = prefs.getString(MLNSettings.APP_NAME_KEY, getString(R.string.app_name));
        MobileLocalNews.setAppName(appName);

        // Defaults to 10 minutes. A missing or non-numeric setting such as "abc" leaves the
        // default, because any parse error is caught.
        int cacheExpireMins = 10;
        try {
            String expireMins = prefs.getString(MLNSettings.MLN_IMAGE_CACHE_IN_MINUTES_KEY, "10");
            cacheExpireMins = Integer.parseInt(expireMins);
        } catch (Throwable t) {

        }
        // The loader is initialized before its retriever is set. Each settings load installs a new
        // retriever carrying one global header.
        ImageLoader.initialize(this, cacheExpireMins);
        ObdaRoImageRetriever retriever = new ObdaRoImageRetriever();
        retriever.setGlobalHeader("X-Doapp-Token", "1");
        ImageLoader.setImageRetriever(retriever);

        runOnUiThread(new Runnable() {
            public void run() {
                if (updated) {
                    boolean getSplash = false;
                    boolean getTablet = false;
                    // The high-resolution splash key is preferred. The older key is read only when
                    // the first is missing or does not start with http. If neither is usable,
                    // NO_SPLASH is stored, so the next onStart shows the standard layout instead
                    // of scanning assets.
                    String splashUrl = prefs.getString(MLNSettings.SPLASH_IMAGE_HIRES_KEY, null);
                    if (splashUrl == null || !splashUrl.startsWith("http"))// this is
                    // the new
                    // xl
                    // splash
                    // reference
                    {
                        splashUrl = prefs.getString(MLNSettings.SPLASH_IMAGE_KEY, null);// this was
                        // the
                        // old
                        // splash
                        // reference
                    }
                    if (splashUrl == null || !splashUrl.startsWith("http")) {
                        Log.d(TAG, "settings file did not have a url in it ");
                        Editor editor = prefs.edit();
                        editor.putInt(SPLASH_MODE, NO_SPLASH);
                        editor.commit();
                    } else {
                        Log.d(TAG, "found splash logo url in settings!");
                        getSplash = true;
                    }
                    final String tabletLogoUrl = prefs.getString(MLNSettings.TABLET_LOGO_KEY, null);
                    if (tabletLogoUrl != null && tabletLogoUrl.startsWith("http")) {
                        Log.d(TAG, "found tablet logo url in settings!");
                        getTablet = true;
                    }

                    // Downloads run on the shared executor because each request waits for its
                    // resource. A stored file location is only read by a later onStart or logo
                    // load, not the current screen. With a null executor nothing is downloaded.
                    if (getSplash || getTablet) {
                        final String resolvedUrl = splashUrl;
                        final boolean fGetSplash = getSplash;
                        final boolean fGetTablet = getTablet;
                        ExecutorService execServ = MobileLocalNews.getSharedExecutor();
                        if (execServ != null) {
                            Runnable r = new Runnable() {
                                public void run() {
                                    ResourceService resourceService = mContentService.getResourceService();
                                    if (fGetSplash) {

                                        Log.d(TAG, "running async task to dl splash url: " + resolvedUrl);
                                        ResourceRequestResponse response = resourceService.requestResourceAndWait(resolvedUrl, true);
                                        // Only an available response writes HAS_SPLASH and the new
                                        // path. A failed download leaves the previously stored
                                        // mode and path in place.
                                        if (response.available()) {
                                            ResourceMetadata metadata = response.getMetadata();
                                            Editor editor = prefs.edit();
                                            editor.putInt(SPLASH_MODE, HAS_SPLASH);
                                            editor.putString(SPLASH_FILE_PATH, metadata.getFileLocation());
                                            editor.commit();
                                            Log.d(TAG, "Download of splash image complete: " + resolvedUrl);
                                        } else {
                                            Log.d(TAG, "Failed to download new splash");
                                        }
                                    }
                                    if (fGetTablet) {
                                        Log.d(TAG, "running async task to dl tablet url: " + tabletLogoUrl);
                                        ResourceRequestResponse response = resourceService.requestResourceAndWait(tabletLogoUrl, true);
                                        if (response.available()) {
                                            ResourceMetadata metadata = response.getMetadata();
                                            Editor editor = prefs.edit();
                                            editor.putString(TABLET_FILE_PATH, metadata.getFileLocation());
                                            editor.commit();
                                            Log.d(TAG, "Download of tablet image complete: " + tabletLogoUrl);
                                        } else {
                                            Log.d(TAG, "Failed to download new tablet");
                                        }
                                    }
                                }

                            };
                            execServ.submit(r);
                        }
                    }
                }

                setLoadingText(getString(R.string.settings_loaded));

                // Location detection starts after every settings load, whether or not the settings
                // changed.
                Intent i = new Intent(LoadingActivity.this, LocationDetectionService.class);
                startService(i);
                String fillMode = prefs.getString(MLNSettings.AD_FILL_OPTION_KEY, AdNetworkFillOption.NONE.getValue());
                Log.d(TAG,"Ad fill option: " + fillMode);
            }
        });
    }

    /**
     * Marks init as done. Then, on the shared executor, it finds the first breaking-news category
     * and its first subcategory and fetches that subcategory's content synchronously. The ids are
     * kept only when at least one article comes back. An exception during the lookup just leaves
     * no breaking news. It is also called from the update dialog's Ignore button on the UI thread.
     */
    private void onNavigationLoaded() {
        // Set before the work is queued, so an onResume during the remaining steps does not start
        // a second load.
        mInitHasRun = true;
        ExecutorService execServ = MobileLocalNews.getSharedExecutor();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                boolean requestBreakingNewsUpdate = false;
                try {
                    CategoryDao catDao = mDbHelper.getCategoryDao();

                    // type 2 is the breaking news category
                    Category bnCat = catDao.queryForFirstByType(Category.TYPE_BREAKING_NEWS);
                    catDao.refresh(bnCat);
                    if (bnCat != null) {
                        List<Subcategory> subcats = bnCat.getSubcategories();
                        if (subcats != null && !subcats.isEmpty()) {
                            Subcategory bnSub = subcats.get(0);
                            breakingNewsCatId = bnCat.getId();
                            breakingNewsTitle = bnCat.getName();
                            breakingNewsSubcatId = bnSub.getId();
                            requestBreakingNewsUpdate = true;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (requestBreakingNewsUpdate) {
                    boolean breakingNewsValid = false;
                    // A null result or an empty article list clears all three fields, so the next
                    // screen gets no breaking-news extras.
                    Subcategory bn = mContentService.synchronousUpdateSubcategoryContent(breakingNewsCatId, breakingNewsSubcatId, true);
                    if (bn != null) {
                        List<Article> articles = bn.getArticles();
                        if (articles != null && !articles.isEmpty()) {
                            breakingNewsValid = true;
                        } else {
                            breakingNewsValid = false;
                        }
                    }
                    if (!breakingNewsValid) {
                        breakingNewsCatId = null;
                        breakingNewsTitle = null;
                        breakingNewsSubcatId = null;
                    }
                }
                // Reached whether or not breaking news was found, so the chain toward the next
                // screen continues.
                onContentPreloaded();
            }
        };
        execServ.submit(r);
    }

    /**
     * Reads the ad fill option and, when the option includes this ad network, requests one open
     * ad. Only the first ad of a filled response is kept. Any error during the request leaves the
     * ad null, so the front page opens directly. The status text and fade then run on the UI
     * thread.
     */
    private void onContentPreloaded() {
        ExecutorService execServ = MobileLocalNews.getSharedExecutor();
        Runnable r = new Runnable() {
            public void run() {
                SharedPreferences prefs = MobileLocalNews.getSharedPreferences(LoadingActivity.this);
                // Falls back to NONE's value when no option is stored. AdNetworkFillOption decides
                // which networks each option includes.
                String fillMode = prefs.getString(MLNSettings.AD_FILL_OPTION_KEY, AdNetworkFillOption.NONE.getValue());
                AdNetworkFillOption option = AdNetworkFillOption.instance(fillMode);
                AdagogoAd ad = null;
                if (option.includesAdagogo()) {
                    try {
                        // The activity is passed in both argument positions. Its advisor methods
                        // below supply the request parameters, target network and ad location.
                        ModifiableURL url = AdagogoRequestUtils.getAdRequestUrl(LoadingActivity.this, LoadingActivity.this);
                        AdagogoAdResponse response = AdagogoRequestProcessor.requestAd(url);
                        if (response != null) {
                            if (response.wasFilled()) {
                                List<AdagogoAd> ads = response.getAds();
                                if (ads != null && !ads.isEmpty()) {
                                    ad = ads.get(0);
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                final AdagogoAd toLoad = ad;
                runOnUiThread(new Runnable() {
                    public void run() {
                        setLoadingText(getString(R.string.navigation_loaded));
                        fadeLoadingView(toLoad);
                    }
                });
            }
        };
        execServ.submit(r);
    }

    /**
     * Sets the splash layout and decodes the image off the UI thread. The entry animation starts
     * only after decoding ends, whether or not a bitmap came back.
     */
    private void createSplashLoading(final InputStream splashImageStream) {
        // Display Splash Screen
        setContentView(R.layout.splash_page);

        mSplashImageView = (ImageView) findViewById(R.id.splashLogo);

        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(Void... params) {
                return decodeSplash();
            }

            private Bitmap decodeSplash() {
                Bitmap splashBitmap = null;
                try {
                    splashBitmap = BitmapFactory.decodeStream(splashImageStream);
                } catch (OutOfMemoryError e) {
                    // Without enough memory the splash stays empty
                } finally {
                    // Closing in finally covers every path, the out-of-memory case included.
                    IOUtils.closeQuietly(splashImageStream);
                }
                return splashBitmap;
            }

            @Override
            protected void onPostExecute(final Bitmap result) {
                // once done, go back to the ui thread and update the splash screen image. Animating all the while. 
                mSplashImageView.post(new Runnable() {
                    public void run() {
                        if (result != null) {
                            mSplashImageView.setImageBitmap(result);
                        }
                        showLoadingView();
                    }
                });
            }
        };
        task.execute();
    }

    /**
     * Sets the standard layout and looks up the views that showLoadingView and fadeLoadingView
     * use. With a logo stream, the logo is decoded off the UI thread and the animation starts once
     * it is shown. Without one, the animation starts at once.
     */
    private void createStandardLoading(final InputStream tabletImageStream) {
        // Display Loading Screen
        setContentView(R.layout.loading_page);

        mLoadingLayout = findViewById(R.id.loadingLayout);
        mLoadingProgressBar = findViewById(R.id.loadingProgressBar);
        mLoadingStatusText = (TextView) findViewById(R.id.loadingStatusText);
        mLogoLayout = findViewById(R.id.logoLayout);
        if (tabletImageStream != null) {
            AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(Void... params) {
                    return decodeTabletLogo();
                }

                private Bitmap decodeTabletLogo() {
                    Bitmap logoBitmap = BitmapFactory.decodeStream(tabletImageStream);
                    IOUtils.closeQuietly(tabletImageStream);
                    return logoBitmap;
                }

                @Override
                protected void onPostExecute(final Bitmap result) {
                    // once decoded, show the tablet logo and animate in the loading view
                    ImageView brandingLogo = (ImageView) findViewById(R.id.brandingLogo);
                    brandingLogo.setImageBitmap(result);
                    showLoadingView();
                }
            };
            task.execute();
        } else {
            showLoadingView();
        }
    }

    /**
     * With the splash layout this field may never have been assigned, and in that case the text is
     * skipped instead of failing.
     */
    private void setLoadingText(String text) {
        if (mLoadingStatusText != null) {
            mLoadingStatusText.setText(text);
        }
    }

    /**
     * Plays the entry animation for the active layout. When it ends, it reveals the splash image,
     * or the progress bar and the front-page loading text.
     */
    private void showLoadingView() {
        AnimationListener listener = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the views of the layout chosen in onStart were looked up, so this branch
                // must follow mUsingSplash.
                if (mUsingSplash) {
                    mSplashImageView.setVisibility(View.VISIBLE);
                } else {
                    mLoadingProgressBar.setVisibility(View.VISIBLE);
                    mLoadingStatusText.setVisibility(View.VISIBLE);
                    mLoadingStatusText.setText(R.string.front_page_loading);
                }
            }
        };

        if (mUsingSplash) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_in);
            animation.setAnimationListener(listener);
            mSplashImageView.startAnimation(animation);
        } else {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading_spinner_slideout);
            animation.setAnimationListener(listener);
            mLoadingLayout.startAnimation(animation);
        }
    }

    /**
     * Plays the exit animation. When it ends, it hides the loading views and starts, for a result,
     * either the ad screen when an ad was found or the front page. Breaking-news extras are added
     * only when a category id was kept. Example: an ad plus breaking news launches
     * AppOpenAdActivity with the ad and three breaking-news extras, which come back in
     * onActivityResult.
     */
    private void fadeLoadingView(final AdagogoAd ad) {
        AnimationListener listener = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (mUsingSplash) {
                    mSplashImageView.setVisibility(View.GONE);
                } else {
                    mLoadingLayout.setVisibility(View.GONE);
                }
                if (ad == null) {
                    Intent i = new Intent(LoadingActivity.this, FrontPageActivity.class);
                    if (breakingNewsCatId != null) {
                        i.putExtra(FrontPageActivity.EXTRA_BN_CAT_ID, breakingNewsCatId);
                        i.putExtra(FrontPageActivity.EXTRA_BN_SUBCAT_ID, breakingNewsSubcatId);
                        i.putExtra(FrontPageActivity.EXTRA_BN_TITLE, breakingNewsTitle);
                    }
                    startActivityForResult(i, REQUEST_RUN_APP);
                } else {
                    Intent i = new Intent(LoadingActivity.this, AppOpenAdActivity.class);
                    i.putExtra(AppOpenAdActivity.EXTRA_AD, ad);
                    if (breakingNewsCatId != null) {
                        i.putExtra(FrontPageActivity.EXTRA_BN_CAT_ID, breakingNewsCatId);
                        i.putExtra(FrontPageActivity.EXTRA_BN_SUBCAT_ID, breakingNewsSubcatId);
                        i.putExtra(FrontPageActivity.EXTRA_BN_TITLE, breakingNewsTitle);
                    }
                    startActivityForResult(i, REQUEST_SHOW_AD);
                }
            }
        };

        if (mUsingSplash) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_out);
            animation.setAnimationListener(listener);
            mSplashImageView.startAnimation(animation);
        } else {
            // Waits 500 ms, then fades the logo layout from opaque to transparent over 1000 ms.
            // The next screen therefore starts about 1.5 s after this call, and fill-after keeps
            // the layout invisible at the end.
            Animation a = new AlphaAnimation(1.00f, 0.00f); // Fade out

            a.setStartOffset(500);
            a.setDuration(1000);
            a.setInterpolator(new LinearInterpolator());
            a.setFillEnabled(true); // Enable fillBefore/fillAfter
            a.setFillAfter(true); // Makes the contained layout invisible
            a.setAnimationListener(listener);
            /* Fade out the contents of the loading page. */
            mLogoLayout.startAnimation(a);
        }
    }

    /**
     * After the ad, RESULT_OK forwards the breaking-news extras returned by the ad screen to a new
     * front page request, and any other ad result finishes. After the front page,
     * RESULT_RESTART_APP leaves mInitHasRun false so the next onResume runs a full load again.
     * Every other front page result finishes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        mInitHasRun = false;
        if (requestCode == REQUEST_SHOW_AD) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, MetricsService.class);
                startService(intent);
                mInitHasRun = true;
                Intent i = new Intent(this, FrontPageActivity.class);
                String bnCatId = data.getStringExtra(FrontPageActivity.EXTRA_BN_CAT_ID);
                String bnSubcatId = data.getStringExtra(FrontPageActivity.EXTRA_BN_SUBCAT_ID);
                String bnTitle = data.getStringExtra(FrontPageActivity.EXTRA_BN_TITLE);
                if (bnCatId != null) {
                    i.putExtra(FrontPageActivity.EXTRA_BN_CAT_ID, bnCatId);
                    i.putExtra(FrontPageActivity.EXTRA_BN_SUBCAT_ID, bnSubcatId);
                    i.putExtra(FrontPageActivity.EXTRA_BN_TITLE, bnTitle);
                }
                startActivityForResult(i, REQUEST_RUN_APP);
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_RUN_APP) {
            Log.d(TAG, "Request run app returned");
            mInitHasRun = false;
            if (resultCode == LoadingActivity.RESULT_RESTART_APP) {
                Log.d(TAG, "Request was for restart");
            } else {
                mInitHasRun = true;
                finish();
            }
        }
    }

    /**
     * Returns the same two parameters on every call, catId and feedId both "0", in a new map each
     * time.
     */
    @Override
    public Map<String, String> getAdRequestParams() {
        Map<String, String> advice = new HashMap<String, String>();
        advice.put("catId", "0");
        advice.put("feedId", "0");
        return advice;
    }

    @Override
    public AdNetworkType getTargetNetwork() {
        return AdNetworkType.ADAGOGO;
    }

    @Override
    public AdLocation getAdLocation() {
        return AdLocation.MOBILE_OPEN;
    }

    /**
     * Cancels any running load, releases the ORMLite helper obtained in onCreate, and unbinds only
     * if the connection reported a bind.
     */
    @Override
    protected void onDestroy() {
        if (mLoadingTask != null) {
            mLoadingTask.cancel(true);
        }
        if (mDbHelper != null) {
            OpenHelperManager.releaseHelper();
            mDbHelper = null;
        }
        if (mContentServiceBound) {
            unbindService(mConnection);

        }
        super.onDestroy();
    }

    /**
     * Returns an open stream for the splash image, or null, according to the stored mode. No
     * stored mode scans the bundled assets, NO_SPLASH gives nothing, and HAS_SPLASH opens the
     * downloaded file when its path is stored and the file exists. The caller owns the stream;
     * createSplashLoading closes it after decoding.
     */
    private InputStream getSplashScreenImage() {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        int splashMode = prefs.getInt(SPLASH_MODE, NO_SPLASH_MODE);
        InputStream is = null;
        switch (splashMode) {
            case NO_SPLASH_MODE:
                AssetManager assetMgr = this.getAssets();
                try {
                    String[] files = assetMgr.list("images");
                    Log.d(TAG, "Asset files: " + Arrays.toString(files));
                    // Every asset under images whose name starts with "splash" is opened. If
                    // several match, the last one listed is returned and the others are closed.
                    for (String fileName : files) {
                        if (fileName.startsWith(SPLASH_IMAGE_NAME_PREFIX)) {
                            Log.d(TAG, "Asset files contained splash file:" + fileName);
                            IOUtils.closeQuietly(is);
                            is = assetMgr.open("images/" + fileName);
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Exception loading from assets");
                    e.printStackTrace();
                }
                break;
            case NO_SPLASH:
                Log.d(TAG, "Preferences had no splash mode stored");
                break;
            case HAS_SPLASH:
                Log.d(TAG, "Has splash mode");
                String path = prefs.getString(SPLASH_FILE_PATH, null);
                if (path != null) {
                    File f = new File(path);
                    if (f != null && f.exists()) {
                        try {
                            Log.d(TAG, "found file");
                            is = new FileInputStream(f);
                        } catch (FileNotFoundException e) {
                            Log.d(TAG, "did not find file");
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(TAG, "file was null or didn't exist");
                    }
                } else {
                    Log.d(TAG, "path was not stored");
                }
                break;
        }
        return is;
    }

    /**
     * Shows the tablet logo in the given view; call it on the UI thread, since it starts an
     * AsyncTask and touches the view. With a cached bitmap it sets the image at once and returns
     * it. Otherwise it decodes the stored file asynchronously and returns null, filling the view
     * and making it visible later. With no logo file stored, the view is left unchanged.
     */
    public static Bitmap getTabletLogoBitmap(final ImageView tabletImageView) {
        if (tabletLogo == null) {
            final InputStream is = LoadingActivity.getTabletLogo(tabletImageView.getContext());
            if (is != null) {
                AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        IOUtils.closeQuietly(is);
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(final Bitmap result) {
                        if (result != null) {
                            tabletLogo = result;
                            tabletImageView.setImageBitmap(tabletLogo);
                        }
                        tabletImageView.setVisibility(View.VISIBLE);
                    }
                };
                task.execute();
            }
        } else {
            tabletImageView.setImageBitmap(tabletLogo);
            tabletImageView.setVisibility(View.VISIBLE);
        }
        return tabletLogo;
    }

    /**
     * Opens the downloaded tablet logo named by TABLET_FILE_PATH. It returns null when the stored
     * path is missing or empty, or when the file no longer exists. Callers close the stream after
     * decoding.
     */
    private static InputStream getTabletLogo(Context context) {
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
        String tabletLogoPath = prefs.getString(TABLET_FILE_PATH, null);
        InputStream is = null;
        if (tabletLogoPath != null && tabletLogoPath.length() > 0) {
            Log.d(TAG, "Has downloaded tablet image");
            File f = new File(tabletLogoPath);
            if (f != null && f.exists()) {
                try {
                    Log.d(TAG, "found file");
                    is = new FileInputStream(f);
                } catch (FileNotFoundException e) {
                    Log.d(TAG, "did not find file");
                    e.printStackTrace();
                }
            } else {
                Log.d(TAG, "file was null or didn't exist");
            }
        }
        return is;
    }
    /**
     * Its callbacks run on the main thread. onServiceDisconnected replaces the latch, so waits
     * begun after a disconnect block until the service connects again.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to ContentService; keep its instance and release anyone waiting on the latch
            ContentService.ContentServiceBinder binder = (ContentService.ContentServiceBinder) service;
            mContentService = binder.getService();
            mContentServiceBound = true;
            mContentLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mContentServiceBound = false;
            mContentService = null;
            mContentLatch = new CountDownLatch(1);
        }
    };
}
