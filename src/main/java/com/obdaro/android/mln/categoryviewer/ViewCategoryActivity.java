/*
 * Shows one category: it reads the category ID and an optional selected subcategory ID from the
 * intent, loads the category from the database, and adds a pager fragment. A selector fragment is
 * added too when there is more than one subcategory. It binds ContentService, and a latch released
 * on connection makes the content-request methods block until the service is ready.
 * setSelectedSubcategory records a new position, reports a metric and passes the position to both
 * fragments. The activity also drives the ad frame's lifecycle and supplies its request
 * parameters, and it releases the database helper and unbinds the service when destroyed.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils;
import com.obdaro.android.mln.ads.blendad.AdNetworkFillOption;
import com.obdaro.android.mln.ads.blendad.AdNetworkType;
import com.obdaro.android.mln.ads.blendad.AdRequestAdvisor;
import com.obdaro.android.mln.ads.blendad.BlendAdFrame;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.CategoryDao;
import com.obdaro.android.mln.content.ContentService;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.obdaro.android.mln.metrics.MetricsService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ViewCategoryActivity extends ExpirableActivity implements AdRequestAdvisor {

    private static final String TAG = ViewCategoryActivity.class.getSimpleName();

    /**
     * Both extra keys are prefixed with the class's simple name.
     */
    public static final String EXTRA_CATEGORY_ID = TAG + ".EXTRA_CATEGORY_ID";

    public static final String EXTRA_SELECTED_SUBCATEGORY_ID = TAG + ".EXTRA_SELECTED_SUBCATEGORY_ID";

    private MLNDatabaseHelper mDbHelper;

    private String mCatId = null, mCatTitle = null, mSelectedSubCatId = null;
    private BlendAdFrame mAdFrame = null;

    /**
     * Starts at 0, so a first selection of position 0 sends no metric and notifies no fragment.
     */
    private int mExistingPosition = 0;

    private ContentService mContentService = null;
    private boolean mContentServiceBound = false;
    /**
     * Counted down when the service connects; on disconnect it is replaced with a new latch, so
     * later requests wait for the next connection.
     */
    private CountDownLatch mContentLatch = new CountDownLatch(1);

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ContentService.ContentServiceBinder binder = (ContentService.ContentServiceBinder) service;
            // The cast requires the service to return its local ContentServiceBinder.
            mContentService = binder.getService();
            mContentServiceBound = true;
            mContentLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mContentServiceBound = false;
            mContentLatch = new CountDownLatch(1);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent sourceIntent = getIntent();

        // With no intent, finish() is called but onCreate continues; mCatId stays null, so the
        // check below returns.
        if (sourceIntent == null) {
            finish();//nothing to show without a category ID to view
        } else {
            mCatId = sourceIntent.getStringExtra(EXTRA_CATEGORY_ID);
            mSelectedSubCatId = sourceIntent.getStringExtra(EXTRA_SELECTED_SUBCATEGORY_ID);
        }

        if (!mContentServiceBound) {
            Intent bindIntent = new Intent(this, ContentService.class);
            bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
        }

        // The helper is obtained before the null-ID check, so onDestroy's release stays paired
        // with it even on an early finish.
        if (mDbHelper == null) {
            mDbHelper = OpenHelperManager.getHelper(this, MLNDatabaseHelper.class);
        }

        if (mCatId == null) {
            finish();//nothing to show without a category ID to view
            return;
        }

        setContentView(R.layout.categoryviewer_layout);

        Category cat = null;
        // On a SQLException the trace is printed and cat stays null, so the activity finishes
        // below.
        try {
            CategoryDao catDao = mDbHelper.getCategoryDao();
            cat = catDao.queryForId(mCatId);
            if (cat != null) {
                // Refreshing reloads the category's fields from the database before its name and
                // subcategories are read.
                catDao.refresh(cat);
                mCatTitle = cat.getName();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        List<Subcategory> subcats = null;

        if (cat == null) {
            finish();
            return;
        } else {
            subcats = cat.getSubcategories();
        }

        int subcatCount = 0;

        if (subcats != null && !subcats.isEmpty()) {
            subcatCount = subcats.size();
            // With no selection in the intent, the first subcategory is selected by default.
            if (mSelectedSubCatId == null) {
                Subcategory s = subcats.get(0);
                if (s != null) {
                    mSelectedSubCatId = s.getId();
                }
            }
        }

        // Fragments are added only on a fresh start; on re-creation the FragmentManager restores
        // them itself.
        if (savedInstanceState == null) {

            FragmentManager mgr = getSupportFragmentManager();
            FragmentTransaction transaction = mgr.beginTransaction();
            // The selector appears only with two or more subcategories.
            if (subcatCount > 1) {
                SubcategorySelectorFragment selectorFragment = SubcategorySelectorFragment.newInstance(mCatId, mSelectedSubCatId);
                transaction.add(R.id.baseCategoryViewerLayout, selectorFragment, SubcategorySelectorFragment.FRAG_TAG);
            }

            if (mCatTitle != null && mCatTitle.length() > 0) {
                setTitle(mCatTitle);
            } else {
                setTitle(R.string.default_category_name);
            }

            SubcategoryPagerFragment pagerFragment = SubcategoryPagerFragment.newInstance(mCatId, mSelectedSubCatId);
            transaction.add(R.id.baseCategoryViewerLayout, pagerFragment, SubcategoryPagerFragment.FRAG_TAG);
            transaction.commit();
        } else {

            // After re-creation, a category that now has a single subcategory drops the restored
            // selector.
            if (subcatCount == 1) {
                FragmentManager mgr = getSupportFragmentManager();

                Fragment headerFragment = mgr.findFragmentByTag(SubcategorySelectorFragment.FRAG_TAG);
                if (headerFragment != null) {

                    FragmentTransaction transaction = mgr.beginTransaction();
                    transaction.remove(headerFragment);
                    transaction.commit();

                }
            }

        }

        // Category-opened metric: EXTRA_MLN_CAT_SELECTED is true here, while
        // setSelectedSubcategory sends false.
        Intent intent = new Intent(this, MetricsService.class);

        intent.putExtra(MetricsService.EXTRA_METRIC_TYPE, MetricsService.METRIC_TYPE_MLN);
        intent.putExtra(MetricsService.EXTRA_MLN_CAT_ID, mCatId);
        intent.putExtra(MetricsService.EXTRA_MLN_CAT_SELECTED, true);
        intent.putExtra(MetricsService.EXTRA_MLN_SUBCAT_ID, mSelectedSubCatId);
        startService(intent);

        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        // When the preference is missing it defaults to NONE, which leaves mAdFrame null so the
        // lifecycle callbacks below skip it.
        String fillMode = prefs.getString(MLNSettings.AD_FILL_OPTION_KEY, AdNetworkFillOption.NONE.getValue());
        AdNetworkFillOption option = AdNetworkFillOption.instance(fillMode);

        if (!AdNetworkFillOption.NONE.equals(option)) {
            mAdFrame = (BlendAdFrame) findViewById(R.id.adFrame);
            mAdFrame.initialize(option, this);
        }

    }

    @Override
    protected void onPause() {
        // Ad-frame callbacks are skipped while the activity is expiring.
        if (!isExpiring() && mAdFrame != null) {
            mAdFrame.onParentActivityPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isExpiring() && mAdFrame != null) {
            mAdFrame.onParentActivityResume();
        }
    }

    public void setSelectedSubcategory(int position, String subcatId) {
        // Calls with the current position are ignored, so no duplicate metric or notification is
        // sent.
        if (position != mExistingPosition) {
            mExistingPosition = position;
            mSelectedSubCatId = subcatId;

            Intent intent = new Intent(this, MetricsService.class);

            intent.putExtra(MetricsService.EXTRA_METRIC_TYPE, MetricsService.METRIC_TYPE_MLN);
            intent.putExtra(MetricsService.EXTRA_MLN_CAT_ID, mCatId);
            intent.putExtra(MetricsService.EXTRA_MLN_CAT_SELECTED, false);
            intent.putExtra(MetricsService.EXTRA_MLN_SUBCAT_ID, mSelectedSubCatId);
            startService(intent);

            FragmentManager mgr = getSupportFragmentManager();
            Fragment headerFragment = mgr.findFragmentByTag(SubcategorySelectorFragment.FRAG_TAG);
            Fragment pagerFragment = mgr.findFragmentByTag(SubcategoryPagerFragment.FRAG_TAG);
            // Both fragments are cast to SubcategorySelectionListener and must implement it.
            if (headerFragment != null) {
                ((SubcategorySelectionListener) headerFragment).onSubcategorySelected(position);
            }
            if (pagerFragment != null) {
                ((SubcategorySelectionListener) pagerFragment).onSubcategorySelected(position);
            }
        }
    }

    public MLNDatabaseHelper getDatabaseHelper() {
        return mDbHelper;
    }

    @Override
    public void onDestroy() {

        if (mDbHelper != null) {
            OpenHelperManager.releaseHelper();
            mDbHelper = null;
        }

        // Unbinds only after a successful connection; the flag is cleared again on disconnect.
        if (mContentServiceBound) {
            unbindService(mConnection);
        }

        if (mAdFrame != null) {
            mAdFrame.onParentActivityDestroyed();
        }

        super.onDestroy();
    }

    /**
     * Blocks the calling thread until the service is connected and wraps an interrupt in
     * ContentUpdateException. The requester stays registered until notifySubcategoryUpdateComplete
     * removes it.
     */
    public void requestSubcategoryUpdate(ContentService.ContentUpdateListener requester, String categoryId, String subcategoryId, boolean forceRefresh) throws ContentUpdateException {
        try {
            mContentLatch.await();
            mContentService.addUpdateListener(requester);
            mContentService.updateSubcategoryContent(categoryId, subcategoryId, forceRefresh);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new ContentUpdateException(e);
        }
    }

    /**
     * Returns null when interrupted or when the helper is missing or closed, as it is after
     * onDestroy.
     */
    public Subcategory requestSynchronousSubcategoryUpdate(String categoryId, String subcategoryId, boolean forceRemoteCheck) {
        Subcategory result = null;
        try {
            mContentLatch.await();
            if (mDbHelper != null && mDbHelper.isOpen()) {
                result = mContentService.synchronousUpdateSubcategoryContent(categoryId, subcategoryId, forceRemoteCheck);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void notifySubcategoryUpdateComplete(ContentService.ContentUpdateListener requester) throws ContentUpdateException {
        try {
            mContentLatch.await();
            // Undoes the addUpdateListener from requestSubcategoryUpdate, after the same wait for
            // the service.
            mContentService.removeUpdateListener(requester);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new ContentUpdateException(e);
        }
    }

    @Override
    public Map<String, String> getAdRequestParams() {
        // A new map is built on each call, so ads target the current selection; the subcategory ID
        // may be null.
        Map<String, String> advice = new HashMap<String, String>();
        advice.put(AdRequestAdvisor.CATEGORY_ID, mCatId);
        advice.put(AdRequestAdvisor.SUBCATEGORY_ID, mSelectedSubCatId);
        return advice;
    }

    @Override
    public AdNetworkType getTargetNetwork() {
        return AdNetworkType.ADAGOGO;
    }

    @Override
    public AdagogoRequestUtils.AdLocation getAdLocation() {
        return AdagogoRequestUtils.AdLocation.RETINA_BANNER;
    }
}
