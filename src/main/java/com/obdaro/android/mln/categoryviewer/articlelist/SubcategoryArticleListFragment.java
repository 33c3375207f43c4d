/*
 * Shows one subcategory's articles in a pull-to-refresh list and opens the tapped article or ad.
 * When the view is created, a background task asks the hosting ViewCategoryActivity for the
 * subcategory and passes it to setSubcategory. setSubcategory starts an ArticleListLoadTask with
 * this fragment, and the resulting adapter arrives through setAdapter. setAdapter applies the
 * adapter at once, or holds it until the pager fragment reports that scrolling stopped. A delayed
 * runnable swaps the loading view for a connection-error stub if no update lands within the delay,
 * and updateListData cancels it. The fragment also tells the ad layer its category ids, network
 * and feed location.
 */
package com.obdaro.android.mln.categoryviewer.articlelist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils;
import com.obdaro.android.mln.ads.adagogo.LauncherActivity;
import com.obdaro.android.mln.ads.blendad.AdNetworkType;
import com.obdaro.android.mln.ads.blendad.AdRequestAdvisor;
import com.obdaro.android.mln.articles.ViewArticleSetActivity;
import com.obdaro.android.mln.categoryviewer.SubcategoryPagerFragment;
import com.obdaro.android.mln.categoryviewer.ViewCategoryActivity;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Subcategory;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubcategoryArticleListFragment extends Fragment implements AdRequestAdvisor, AdapterView.OnItemClickListener,
        SubcategoryPagerFragment.PageScrollListener {
    /**
     * Milliseconds the loading view may show before the connection-error stub replaces it (10000
     * ms = 10 s).
     */
    private static final int LONG_LOAD_DELAY = 10000;
    private static final String SINGLE_KEY = "single";
    @SuppressWarnings("unused")
    private static final String TAG = SubcategoryArticleListFragment.class.getSimpleName();

    /**
     * The keys written here must match the ones onCreate and onSaveInstanceState use, or a
     * restored fragment loses its ids.
     */
    public static SubcategoryArticleListFragment newInstance(String catId, String subcatId, boolean singleItemMode) {
        SubcategoryArticleListFragment fragment = new SubcategoryArticleListFragment();
        Bundle args = new Bundle();
        args.putString("catId", catId);
        args.putString("subCatId", subcatId);
        args.putBoolean(SINGLE_KEY, singleItemMode);
        fragment.setArguments(args);
        return fragment;
    }

    private String mCatId = null;
    private String mSubcatId = null;
    private Subcategory mSubcategory = null;
    private ArticlePullDownList mListView = null;
    private ListAdapter mAdapter = null;
    private float mDensityFactor = 1f;

    /**
     * Set by the pager's scrollStarted and scrollStopped callbacks; while true, a new adapter is
     * held back instead of being applied.
     */
    private boolean mIsPagerScrolling = false;
    /**
     * Records that an adapter arrived mid-scroll, so scrollStopped knows it still has to call
     * updateListData.
     */
    private boolean mWaitingForScrollStop = false;

    /**
     * Each non-null subcategory replaces this with a fresh task, so only the latest task is
     * referenced.
     */
    private ArticleListLoadTask mTask = null;

    boolean waitingOnService = false;

    private boolean singleItemMode = false;

    /**
     * Created in onCreate, which must run before onCreateView posts the timeout runnable on it;
     * its messages run on the thread that created it.
     */
    private Handler mHandler = null;
    private Runnable mLoadingTimeoutRunnable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null or empty saved state falls back to the factory arguments, so a first launch and a
        // restore read the same three keys.
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            Bundle args = getArguments();
            mCatId = args.getString("catId");
            mSubcatId = args.getString("subCatId");
            singleItemMode = args.getBoolean(SINGLE_KEY);
        } else {
            mCatId = savedInstanceState.getString("catId");
            mSubcatId = savedInstanceState.getString("subCatId");
            singleItemMode = savedInstanceState.getBoolean(SINGLE_KEY);
        }

        // Registering here and copying isScrolling() lets an adapter that arrives while the pager
        // is already moving be deferred correctly.
        SubcategoryPagerFragment spf = (SubcategoryPagerFragment) getFragmentManager().findFragmentByTag(SubcategoryPagerFragment.FRAG_TAG);
        if (spf != null) {
            spf.addPageScrollListener(this);
            mIsPagerScrolling = spf.isScrolling();
        }

        mHandler = new Handler();
    }

    @Override
    public void onResume() {
        // onPause removes the listener, so it is added again on each resume and the scrolling flag
        // is refreshed in case it changed meanwhile.
        SubcategoryPagerFragment spf = (SubcategoryPagerFragment) getFragmentManager().findFragmentByTag(SubcategoryPagerFragment.FRAG_TAG);
        if (spf != null) {
            spf.addPageScrollListener(this);
            mIsPagerScrolling = spf.isScrolling();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        SubcategoryPagerFragment spf = (SubcategoryPagerFragment) getFragmentManager().findFragmentByTag(SubcategoryPagerFragment.FRAG_TAG);
        if (spf != null) {
            spf.removePageScrollListener(this);
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("catId", mCatId);
        outState.putString("subCatId", mSubcatId);
        outState.putBoolean(SINGLE_KEY, singleItemMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The item comes from the list's own adapter, which can hold ads as well as articles, so
        // the type checks below choose the action.
        ListAdapter adapter = (ListAdapter) adapterView.getAdapter();
        Object target = adapter.getItem(position);

        if (target instanceof Article) {
            Article clicked = (Article) target;
            // The start index is the clicked article's position in the subcategory's list, matched
            // by id; if no id matches it stays 0. For example, a click on the article with the
            // third element's id gives index 2.
            int startPos = 0;
            List<Article> articles = mSubcategory.getArticles();
            for (int index = 0; index < articles.size(); index++) {
                Article candidate = articles.get(index);
                if (candidate.getId() == clicked.getId()) {
                    startPos = index;
                    break;
                }
            }

            Intent intent = new Intent(getActivity(), ViewArticleSetActivity.class);
            intent.putExtra(ViewArticleSetActivity.EXTRA_CATEGORY_ID, mCatId);
            intent.putExtra(ViewArticleSetActivity.EXTRA_SUBCATEGORY_ID, mSubcatId);
            intent.putExtra(ViewArticleSetActivity.EXTRA_START_INDEX, startPos);
            getActivity().startActivity(intent);
        }

        // Ad rows are handed to LauncherActivity with the ad itself as the intent extra.
        if (target instanceof AdagogoAd) {
            AdagogoAd ad = (AdagogoAd) target;
            Context context = getActivity();
            Intent intent = new Intent();
            ComponentName comp = new ComponentName(context, LauncherActivity.class);
            intent.setComponent(comp);
            intent.putExtra(LauncherActivity.EXTRA_AD_DATA, ad);
            context.startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view starts with no adapter; setAdapter later fills it in.
        mAdapter = null;
        mDensityFactor = container.getResources().getDisplayMetrics().density;
        View result = inflater.inflate(R.layout.categoryviewer_article_list_layout, container, false);
        mListView = (ArticlePullDownList) result.findViewById(R.id.list);
        mListView.setVerticalFadingEdgeEnabled(false);
        View contentView = inflater.inflate(R.layout.articlelist_loading_item, container, false);
        mListView.setEmptyView(contentView);

        // The timeout is armed on each view creation and is cancelled only by updateListData.
        mLoadingTimeoutRunnable = new LongWaitRunnable(this);
        mHandler.postDelayed(mLoadingTimeoutRunnable, LONG_LOAD_DELAY);

        ListView actual = mListView.getRefreshableView();
        actual.setOnItemClickListener(this);
        mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshBase refreshView) {
                AsyncTask<Void, Void, Subcategory> loadContentTask = new AsyncTask<Void, Void, Subcategory>() {
                    @Override
                    protected Subcategory doInBackground(Void... params) {
                        // This runs on a background thread, but the handler still runs the
                        // runnable on its own thread. Each refresh re-arms the timeout.
                        mHandler.postDelayed(mLoadingTimeoutRunnable, LONG_LOAD_DELAY);
                        ViewCategoryActivity activity = (ViewCategoryActivity) getActivity();
                        Subcategory subcat = null;
                        if (activity != null) {
                            // The update call is synchronous, so it blocks this background thread
                            // until the subcategory comes back or null is returned.
                            subcat = activity.requestSynchronousSubcategoryUpdate(mCatId, mSubcatId, true);
                            setSubcategory(subcat);
                        }
                        return subcat;
                    }

                    @Override
                    protected void onPostExecute(Subcategory subcat) {
                        // A failed refresh starts no load task, so its indicator ends here and
                        // the list keeps what it showed.
                        if (subcat == null) {
                            mListView.onRefreshComplete();
                        }
                    }
                };
                loadContentTask.execute((Void) null);
            }
        });
        // The initial load runs the same synchronous request off the main thread; unlike a
        // refresh, it does not end the refresh indicator on failure.
        AsyncTask<Void, Void, Void> loadContentTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                ViewCategoryActivity activity = (ViewCategoryActivity) getActivity();
                if (activity != null) {
                    Subcategory subcat = activity.requestSynchronousSubcategoryUpdate(mCatId, mSubcatId, true);
                    setSubcategory(subcat);
                }
                return null;
            }
        };
        loadContentTask.execute((Void) null);
        return result;
    }

    /**
     * A null subcategory is ignored: the previous one stays and no load task starts.
     */
    private void setSubcategory(Subcategory subcategory) {
        if (subcategory != null) {
            mSubcategory = subcategory;
            mTask = new ArticleListLoadTask(SubcategoryArticleListFragment.this, singleItemMode);
            mTask.execute(subcategory);
        }
    }

    @Override
    public Map<String, String> getAdRequestParams() {
        Map<String, String> advice = new HashMap<String, String>();
        advice.put(AdRequestAdvisor.CATEGORY_ID, mCatId);
        advice.put(AdRequestAdvisor.SUBCATEGORY_ID, mSubcatId);
        return advice;
    }

    @Override
    public AdNetworkType getTargetNetwork() {
        return AdNetworkType.ADAGOGO;
    }

    @Override
    public AdagogoRequestUtils.AdLocation getAdLocation() {
        return AdagogoRequestUtils.AdLocation.FEED;
    }

    private void updateListData() {
        // The timeout is cancelled first so the error stub cannot later cover real content.
        mHandler.removeCallbacks(mLoadingTimeoutRunnable);
        // set last update time
        String dateStr = null;
        if (mSubcategory != null) {
            Date lastUpdate = mSubcategory.getLastUpdate();
            if (lastUpdate != null) {
                // Date.toLocaleString formats the time in the device locale.
                dateStr = lastUpdate.toLocaleString();
            }
        }

        if (dateStr != null) {
            mListView.setLastUpdatedLabel(dateStr);
        }
        // update list content
        ListView actual = mListView.getRefreshableView();
        // In single item mode, or when there is exactly one row, clicks are disabled; otherwise
        // they are restored. With no adapter or no rows, the loading layout gives way to the
        // no-content stub.
        if (singleItemMode || (mAdapter != null && mAdapter.getCount() == 1)) {
            actual.setOnItemClickListener(null);
        } else {
            actual.setOnItemClickListener(this);
        }
        if (mAdapter == null || mAdapter.isEmpty()) {
            View emptyView = actual.getEmptyView();
            if (emptyView != null) {
                View loadingLayout = emptyView.findViewById(R.id.loadingLayout);
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                ViewStub stub = (ViewStub) emptyView.findViewById(R.id.noContentStub);
                if (stub != null) {
                    // Inflating replaces the stub in its parent; the null check covers lookups
                    // that no longer find it.
                    stub.inflate();
                }
            }
        }
        // The adapter is set only after the empty view is adjusted. A null adapter leaves the list
        // empty with the no-content stub showing.
        actual.setAdapter(mAdapter);
        // This ends the refresh indicator for both the initial load and a pull refresh.
        mListView.onRefreshComplete();
        mListView.updateChildShowing();
    }

    /**
     * The flag check and the deferral share the fragment's lock with scrollStopped, so an adapter
     * arriving as scrolling ends is not lost. Only the latest mAdapter is shown once scrolling
     * stops.
     */
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        synchronized (this) {
            if (mIsPagerScrolling) {
                mWaitingForScrollStop = true;
            } else {
                updateListData();
            }
        }
    }

    @Override
    public void scrollStarted() {
        // This only raises the flag; anything that arrives afterwards waits for scrollStopped.
        mIsPagerScrolling = true;
    }

    @Override
    public void scrollStopped() {
        synchronized (this) {
            mIsPagerScrolling = false;
            if (mWaitingForScrollStop) {
                // The deferred adapter is applied first, and the flag is cleared only afterwards.
                updateListData();
                mWaitingForScrollStop = false;
            }
        }
    }

    /**
     * Holds the fragment weakly so a pending delayed message does not keep it alive; if it is gone
     * or has no list, run does nothing.
     */
    final static private class LongWaitRunnable implements Runnable {
        private WeakReference<SubcategoryArticleListFragment> wFragment = null;

        public LongWaitRunnable(SubcategoryArticleListFragment fragment) {
            wFragment = new WeakReference<SubcategoryArticleListFragment>(fragment);
        }

        @Override
        public void run() {
            SubcategoryArticleListFragment fragment = wFragment.get();
            if (fragment != null && fragment.mListView != null) {
                ListView actual = fragment.mListView.getRefreshableView();
                View emptyView = actual.getEmptyView();
                if (emptyView != null) {
                    View loadingLayout = emptyView.findViewById(R.id.loadingLayout);
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                    // This shows the connection-error stub, unlike updateListData, which shows the
                    // no-content stub for an empty result.
                    ViewStub stub = (ViewStub) emptyView.findViewById(R.id.connectionErrorStub);
                    if (stub != null) {
                        stub.inflate();
                    }
                }
            }
        }
    }
}
