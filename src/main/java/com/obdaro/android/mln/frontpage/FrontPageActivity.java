/*
 * Runs the front page: a grid of category tiles fed by a database Loader, an optional
 * breaking-news ticker built by a background task, an ad banner frame, a one-time review prompt
 * and an optional automatic jump into a configured category. Every screen launch from here goes
 * through mLaunching. It starts true and is cleared only in onResume, and each launcher claims it
 * with compareAndSet, so only one launch runs per resume and nothing launches before the first
 * resume. The database helper is acquired first in onCreate because the loader, the weather panel
 * and the breaking-news task all query it, and it is released in onDestroy.
 */
package com.obdaro.android.mln.frontpage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils;
import com.obdaro.android.mln.ads.blendad.AdNetworkFillOption;
import com.obdaro.android.mln.ads.blendad.AdNetworkType;
import com.obdaro.android.mln.ads.blendad.AdRequestAdvisor;
import com.obdaro.android.mln.ads.blendad.BlendAdFrame;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.BreakingNewsArticleAdapter;
import com.obdaro.android.mln.articles.ViewArticleSetActivity;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.CategoryDao;
import com.obdaro.android.mln.content.CategoryDaoImpl;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.SubcategoryDao;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.obdaro.android.mln.metrics.MetricsService;
import com.obdaro.android.mln.settings.SettingsActivity;
import com.obdaro.android.mln.ugc.UGCActivity;
import com.obdaro.android.tools.data.StringUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FrontPageActivity extends ExpirableActivity implements AdRequestAdvisor,
LoaderManager.LoaderCallbacks<List<Category>>  {
    private static final String TAG = FrontPageActivity.class.getSimpleName();
    /**
     * Each extra key is prefixed with the class name, for example
     * "FrontPageActivity.EXTRA_BN_CAT_ID". The ticker is shown only when both the category and
     * subcategory extras are present.
     */
    public static final String EXTRA_BN_CAT_ID = TAG + ".EXTRA_BN_CAT_ID";
    public static final String EXTRA_BN_SUBCAT_ID = TAG + ".EXTRA_BN_SUBCAT_ID";
    public static final String EXTRA_BN_TITLE = TAG + ".EXTRA_BN_TITLE";
    public static final String EXTRA_OPEN_TO_CAT_ID = TAG + ".EXTRA_OPEN_TO_CAT_ID";
    private static final int CATEGORY_LOADER_ID = 1000;
    private MLNDatabaseHelper mDbHelper;
    private BlendAdFrame mAdFrame = null;
    private AdNetworkFillOption mAdOption = null;
    private GridView mTileGrid = null;
    private CategoryAdapter mTileAdapter = null;
    private String mBreakingCatId = null;
    private String mBreakingTitle = null;
    private String mBreakingSubId = null;
    private View mBreakingNewsLayout = null;
    private TickerStoryView mTickerView = null;
    /**
     * true means a launch is in progress or the activity has not resumed yet; onResume resets it
     * to false unless the activity is expiring or an auto-open is pending.
     */
    private AtomicBoolean mLaunching = new AtomicBoolean(true);
    /**
     * This is set when onCreate auto-starts a category, so the very next onResume skips metrics,
     * ads and unlocking mLaunching, and then clears the flag.
     */
    private boolean pendingAutoOpen = false;
    private static final String AUTO_OPENED_TO_CAT_KEY = "AUTO_OPENED_TO_CAT_KEY";
    /**
     * This is saved in onSaveInstanceState, so a recreated activity does not auto-open the same
     * category a second time.
     */
    private boolean mAutoOpenedToCat = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(null == mDbHelper){
            mDbHelper = OpenHelperManager.getHelper(this, MLNDatabaseHelper.class);
        }
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        int useCount = prefs.getInt(MobileLocalNews.APP_OPEN_COUNT, 0);
        boolean alreadyRequested = prefs.getBoolean(MLNSettings.REQUESTED_APP_REVIEW, false);
        // The prompt appears once, from the tenth recorded open onward. The flag is committed
        // before the dialog is shown, so later opens skip the prompt even if this one is
        // dismissed.
        if(useCount >= 10 && !alreadyRequested){
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(MLNSettings.REQUESTED_APP_REVIEW, true);
            editor.commit();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Any existing "dialog" fragment is removed in the same transaction, so only one
            // MarketReviewFragment is attached under that tag.
            Fragment prev = fragmentManager.findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            DialogFragment newFragment = new MarketReviewFragment();
            newFragment.show(ft, "dialog");
        }
        String openToCatId = prefs.getString(MLNSettings.OPEN_AT_TO_CAT_KEY, null);
        if(null != savedInstanceState){
            mAutoOpenedToCat = savedInstanceState.getBoolean(AUTO_OPENED_TO_CAT_KEY, false);
        }
        if(null != openToCatId && !mAutoOpenedToCat){
            boolean valid = false;
            try{
                // A non-numeric id throws and is caught, and ids of 0 or below are never looked
                // up, so in all these cases valid stays false and the front page opens normally.
                // The id must also exist in the category table.
                int idVal = Integer.parseInt(openToCatId);
                if(idVal > 0){
                    CategoryDao catDao = mDbHelper.getCategoryDao();
                    Category cat = catDao.queryForId(openToCatId);
                    if(null != cat){
                        valid = true;
                    }else{
                        valid = false;
                    }
                }
            }catch(Exception e){
                Log.d(TAG, "Opening to category failed for cat id:" + openToCatId);
            }
            if(valid){
                Log.d(TAG, "Opening to category id:" + openToCatId);
                Intent i = new Intent(this, ViewCategoryActivity.class);
                i.putExtra(ViewCategoryActivity.EXTRA_CATEGORY_ID, openToCatId);
                mAutoOpenedToCat = true;
                pendingAutoOpen = true;
                startActivity(i);
            }
        }else{
            // This else runs only when no id is configured or an auto-open already happened; an
            // invalid id leaves pendingAutoOpen at its default of false.
            pendingAutoOpen = false;
        }
        setContentView(R.layout.frontpage_layout);
        mTileGrid = (GridView)findViewById(R.id.categoryTileGrid);
        mTileGrid.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Ignored
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any state other than a fling, whether idle or touch scrolling, takes the adapter
                // out of its waiting state and asks each visible tile to load its image.
                if(AbsListView.OnScrollListener.SCROLL_STATE_FLING != scrollState){
                    mTileAdapter.setActive();
                    int childCount = view.getChildCount();
                    if(childCount > 0){
                        for(int i = 0; i < childCount; i++){
                            View child = view.getChildAt(i);
                            if(child instanceof FrontpageCategoryTileView){
                                FrontpageCategoryTileView tile = (FrontpageCategoryTileView)child;
                                tile.loadImage();
                            }
                        }
                    }
                }
            }});
        // Ensure that the category loader is up and running
        getSupportLoaderManager().initLoader(CATEGORY_LOADER_ID, null, this);
        
        View weatherPanel = findViewById(R.id.weatherPanel);
        weatherPanel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try{
                    SubcategoryDao subcatDao = mDbHelper.getSubcategoryDao();
                    Subcategory subcat = subcatDao.queryFirstSubcategoryOfType(Subcategory.SubcategoryType.WEATHER);
                    if(null != subcat){
                        // Opens the parent category of the first weather subcategory with that
                        // subcategory preselected. If no weather subcategory exists, nothing
                        // happens and mLaunching is not claimed.
                        if(mLaunching.compareAndSet(false, true)){
                            Category cat = subcat.getParent();
                            Intent i = new Intent(FrontPageActivity.this, ViewCategoryActivity.class);
                            i.putExtra(ViewCategoryActivity.EXTRA_CATEGORY_ID, cat.getId());
                            i.putExtra(ViewCategoryActivity.EXTRA_SELECTED_SUBCATEGORY_ID, subcat.getId());
                            startActivity(i);
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }});
        LoadingActivity.getTabletLogoBitmap((ImageView)findViewById(R.id.headerLogoImage));

        ImageView settingsButton = (ImageView)findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if(mLaunching.compareAndSet(false, true)){
                    Intent i = new Intent(FrontPageActivity.this, SettingsActivity.class);
                    startActivity(i);
                }
            }
        });
        
        Intent sourceIntent = getIntent();
        if(null != sourceIntent){
            mBreakingCatId = sourceIntent.getStringExtra(EXTRA_BN_CAT_ID);
            mBreakingTitle = sourceIntent.getStringExtra(EXTRA_BN_TITLE);
            mBreakingSubId = sourceIntent.getStringExtra(EXTRA_BN_SUBCAT_ID);
            if(null != mBreakingCatId && null != mBreakingSubId){
                ViewStub stub = (ViewStub)findViewById(R.id.breakingNewsStub);
                // After inflation the stub is replaced in the hierarchy, so findViewById returns
                // null for it from then on.
                if(null != stub){
                    mBreakingNewsLayout = stub.inflate();
                }
                float density = getResources().getDisplayMetrics().density;
                // The grid is pushed down by 28 dp for the ticker: at a density of 2.0 that is 56
                // px.
                mTileGrid.setPadding(0, (int)(28f*density), 0, 0);
                // Runs the subcategory query off the UI thread; onPostExecute wires the ticker
                // into mBreakingNewsLayout.
                SetupBreakingNewsTask bnTask = new SetupBreakingNewsTask();
                bnTask.execute();
            }
        }
        
        // The fill option defaults to NONE. mAdFrame stays null when ads are off, and every later
        // ad call checks it for null.
        mAdOption = AdNetworkFillOption.instance(prefs.getString(MLNSettings.AD_FILL_OPTION_KEY, AdNetworkFillOption.NONE.getValue()));
        if(!AdNetworkFillOption.NONE.equals(mAdOption)){
            mAdFrame = (BlendAdFrame)findViewById(R.id.adFrame);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(AUTO_OPENED_TO_CAT_KEY, mAutoOpenedToCat);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Metrics, ad start-up and ticker resume run only for a normal resume, not while expiring
        // or just after an auto-open. pendingAutoOpen is cleared either way, so the next resume
        // behaves normally.
        if(!isExpiring() && !pendingAutoOpen){
            Intent intent = new Intent(this, MetricsService.class);
            intent.putExtra(MetricsService.EXTRA_METRIC_TYPE, MetricsService.METRIC_TYPE_MLN);
            startService(intent);
            // This re-enables launches; any launch done from this screen sets the flag again until
            // the user comes back.
            mLaunching.set(false);

            if(null != mAdFrame){
                mAdFrame.initialize(mAdOption, this);
                mAdFrame.onParentActivityResume();
            }
            if(null != mTickerView){
                mTickerView.resume();
            }
        }
        pendingAutoOpen = false;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The ticker pauses even while expiring, but the ad frame is paused only when it was
        // resumed under the same not-expiring condition.
        if(null != mTickerView){
            mTickerView.pause();
        }
        if(!isExpiring() && null != mAdFrame){
            mAdFrame.onParentActivityPause();
        }
    }
    
    @Override
    public void onDestroy(){
        super.onDestroy();
        // The loader is destroyed before the helper is released, and mDbHelper is nulled so the
        // release happens only once.
        getSupportLoaderManager().destroyLoader(CATEGORY_LOADER_ID);
        if(null != mDbHelper){
            OpenHelperManager.releaseHelper();
            mDbHelper = null;
        }
        if(null != mAdFrame){
            mAdFrame.onParentActivityDestroyed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.frontpage_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if(R.id.preferences == item.getItemId()){
            // The menu entry shares the mLaunching guard with the settings button, so both
            // together open at most one SettingsActivity.
            if(mLaunching.compareAndSet(false, true)){
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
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
    public AdagogoRequestUtils.AdLocation getAdLocation() {
        return AdagogoRequestUtils.AdLocation.MOBILE_FRONT_BANNER;
    }

    @Override
    public Loader<List<Category>> onCreateLoader(int id, Bundle args) {
        // The id is not checked; CATEGORY_LOADER_ID is the only loader this activity starts. The
        // helper's category DAO is cast to CategoryDaoImpl to reach getFrontPageLoader, and null
        // is returned if the DAO cannot be obtained.
        Loader<List<Category>> result = null;
        try {
            CategoryDaoImpl dao = (CategoryDaoImpl)mDbHelper.getCategoryDao();
            result = dao.getFrontPageLoader(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<List<Category>> loader,
            List<Category> data) {
        String enableUGC = MobileLocalNews.getSharedPreferences(this).getString(MLNSettings.UGC_ENABLED, "0");
        
        // When UGC is enabled, the placeholder tile goes in at index 3 if there are more than
        // three categories. With 5 categories it becomes the fourth tile; with 2 it is appended as
        // the third.
        if(StringUtils.testIntegerTruth(enableUGC)){
            Category ugc = getUGCCategory();
            if(null != data){
                if(data.size() > 3){
                    data.add(3, ugc);
                }else{
                    data.add(ugc);
                }
            }
        }
        // A fresh adapter, back in its waiting state, is built for every load result and replaces
        // the previous one on the grid.
        mTileAdapter = new CategoryAdapter(this, data);
        mTileGrid.setAdapter(mTileAdapter);
        mTileGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                    int position, long id) {
                // Item clicks use the same UGC-or-category routing as the tile click listener in
                // CategoryAdapter, but guarded by mLaunching.
                if(mLaunching.compareAndSet(false, true)){
                    Context context = view.getContext();
                    Category c = mTileAdapter.getItem(position);
                    Intent i = null;
                    String catId = c.getId();
                    // "-10000" is the id of the virtual UGC category
                    if(Category.UGC_CAT_ID.equals(catId)){
                        i = new Intent(context, UGCActivity.class);
                        i.putExtra(UGCActivity.EXTRA_ACTIVITY_TITLE, c.getName());
                    }else{
                        i = new Intent(context, ViewCategoryActivity.class);
                        i.putExtra(ViewCategoryActivity.EXTRA_CATEGORY_ID, catId);
                    }
                    context.startActivity(i);
                }
            }});
    }

    @Override
    public void onLoaderReset(Loader<List<Category>> loader) {
    }
    
    /**
     * Builds the virtual UGC tile from preferences: the title falls back to the ugc_upload_story
     * string, and a missing image URL gives a null URL, for which the adapter shows the no-image
     * drawable.
     */
    public Category getUGCCategory(){
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        String imgurl = prefs.getString(MLNSettings.UGC_TILE_IMAGE_KEY, null);
        return Category.createPlaceholderCategory(prefs.getString(MLNSettings.UGC_TILE_TITLE_KEY, getString(R.string.ugc_upload_story)), 
                Category.UGC_CAT_ID, imgurl);
    }
    
    /**
     * Builds the ticker adapter in the background from the breaking-news subcategory's articles.
     * It returns null when the subcategory is missing or has no articles, and an adapter over an
     * empty list when the query throws.
     */
    private class SetupBreakingNewsTask extends AsyncTask<Void, Void, BreakingNewsArticleAdapter>{

        @Override
        protected BreakingNewsArticleAdapter doInBackground(Void... params) {
            BreakingNewsArticleAdapter adapter = null;
            try{
                SubcategoryDao subcatDao = mDbHelper.getSubcategoryDao();
                Subcategory bnSubcat = subcatDao.queryForSubcategory(mBreakingCatId, mBreakingSubId);
                if(null != bnSubcat){
                    List<Article> articles = bnSubcat.getArticles();
                    if(articles.size() > 0){
                        adapter = new BreakingNewsArticleAdapter(articles, mBreakingTitle);
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
                List<Article> articles = Collections.emptyList();
                adapter = new BreakingNewsArticleAdapter(articles, mBreakingTitle);
            }
            return adapter;
        }
        
        @Override
        protected void onPostExecute(BreakingNewsArticleAdapter result) {
            // The click listener is attached even when result is null; only the adapter assignment
            // depends on the query outcome.
            mTickerView = (TickerStoryView)mBreakingNewsLayout.findViewById(R.id.itemList);
            mTickerView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> adapterView, View selectedView,
                        int position, long viewId) {
                    BreakingNewsArticleAdapter adapter = (BreakingNewsArticleAdapter)adapterView.getAdapter();
                    int type = adapter.getItemViewType(position);
                    // View type 0 is not an article
                    if(0 != type){
                        if(mLaunching.compareAndSet(false, true)){
                            Context ctx = adapterView.getContext();
                            Intent i = new Intent(ctx, ViewArticleSetActivity.class);
                            i.putExtra(ViewArticleSetActivity.EXTRA_CATEGORY_ID, mBreakingCatId);
                            i.putExtra(ViewArticleSetActivity.EXTRA_SUBCATEGORY_ID, mBreakingSubId);
                            // The list position is mapped to an article index, because non-article
                            // rows make the two differ; that index is passed on as the start index
                            // of the article set.
                            int articlePos = adapter.getArticleIndex(position);
                            i.putExtra(ViewArticleSetActivity.EXTRA_START_INDEX, articlePos);
                            ctx.startActivity(i);
                        }
                    }
                }});
            if(null != result){
                mTickerView.setAdapter(result);
            }
            super.onPostExecute(result);
        }
    }
}
