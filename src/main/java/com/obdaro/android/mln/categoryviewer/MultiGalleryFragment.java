package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.articlelist.SubcategoryArticleListFragment;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.ArticleDao;
import com.obdaro.android.mln.content.ContentService;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.google.common.base.Optional;

import java.sql.SQLException;
import java.util.List;

/**
 * Fragment that shows every article of a subcategory as a tile in a grid, and opens the
 * interaction a tapped article defines for that subcategory. It loads content through the same
 * steps as GalleryGridFragment. onActivityCreated asks the hosting ViewCategoryActivity for a
 * subcategory update, and each matching onContentUpdate stores the subcategory. It then starts a
 * MultiGalleryLoadTask, which refreshes the articles and wraps them in a MultiGalleryGridAdapter.
 * onPostExecute installs that adapter, or shows the no-content view when the result is null or has
 * no articles.
 */
public class MultiGalleryFragment extends Fragment implements ContentService.ContentUpdateListener {
    private static final String TAG = SubcategoryArticleListFragment.class.getSimpleName();

    private String mCatId = null;
    private String mSubcatId = null;
    /**
     * Set in onPostExecute. The click handler reads the tapped article from it.
     */
    private MultiGalleryGridAdapter mAdapter = null;
    private GridView mGrid = null;
    private FrameLayout mContainer = null;
    /**
     * Stored by onContentUpdate before the load task starts, so the click handler can build the
     * subcategory-specific intent.
     */
    private Subcategory mSubcat = null;
    private MLNDatabaseHelper mDbHelper = null;

    public static MultiGalleryFragment newInstance(
            String catId, String subcatId)
    {
        MultiGalleryFragment f = new MultiGalleryFragment();

        Bundle args = new Bundle();
        // The argument keys "catId" and "subCatId" must match the ones onCreate reads back.
        args.putString("catId", catId);
        args.putString("subCatId", subcatId);
        f.setArguments(args);

        return f;
    }

    /************************************************************************
     *																		*
     *						Fragment Lifecycle								*
     *																		*
     ************************************************************************/
    /*
     * Puts a placeholder entry into the saved state
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // getArguments is only non-null when the fragment was built through newInstance.
        mCatId = args.getString("catId");
        mSubcatId = args.getString("subCatId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mContainer = (FrameLayout) inflater.inflate(R.layout.multi_gallery_grid_layout, container, false);
        // The grid's empty view stays visible until an adapter with articles is set. The stub is
        // inflated here, so its children can be found later by onPostExecute.
        mGrid = (GridView) mContainer.findViewById(R.id.gridview);

        // Significant items in the loading view
        ViewStub emptyView = (ViewStub) mContainer.findViewById(R.id.loadingStub);
        mGrid.setEmptyView(emptyView.inflate());

        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View selected, int position, long id) {
                // Clicks can only happen once an adapter with items was set, so mAdapter holds the
                // article at the tapped position.
                Article article = mAdapter.getItem(position);

                // Determine the intent to open the article and run it
                final Context context = getActivity();
                // getSubcategoryInteractionIntent decides what opening the article means for
                // mSubcat. When it returns an absent Optional, the tap does nothing.
                final Optional<Intent> optIntent = Article.getSubcategoryInteractionIntent(context, mSubcat, article);
                if (optIntent.isPresent()) {
                    context.startActivity(optIntent.get());
                }
            }
        });

        return mContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host activity must be a ViewCategoryActivity, because the cast fails for any other
        // host.
        final ViewCategoryActivity activity = (ViewCategoryActivity) getActivity();
        if (activity != null) {

            // Grab the DB helper
            mDbHelper = activity.getDatabaseHelper();

            // Kick off a thread to load up the content for this page
            AsyncTask<Void, Void, Void> loadContentTask =
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            ViewCategoryActivity activity =
                                    (ViewCategoryActivity) getActivity();

                            // The fragment may be detached from its activity by now
                            if (activity != null) {
                                try {
                                    // This fragment is the listener, so the content arrives later
                                    // through onContentUpdate.
                                    activity.requestSubcategoryUpdate(MultiGalleryFragment.this, mCatId, mSubcatId, true);
                                } catch (ContentUpdateException e) {
                                    Log.e(TAG, "Failed to fetch content");
                                    e.printStackTrace();
                                    // No update will come, so the loading view gives way to no
                                    // content
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // onPostExecute is called directly on the UI thread
                                            // with null. It hides the loading layout and inflates
                                            // the no-content stub.
                                            new MultiGalleryLoadTask().onPostExecute(null);
                                        }
                                    });
                                }
                            }

                            return null;
                        }
                    };
            loadContentTask.execute((Void) null);
        }
    }

    @Override
    public void onContentUpdate(Subcategory subcategory, boolean contentChanged) {
        // Only updates for this fragment's subcategory are used. Each one replaces mSubcat and
        // starts a new load task.
        if ((subcategory != null) && (subcategory.getId().equals(mSubcatId)))  {
            mSubcat = subcategory;
            MultiGalleryLoadTask task = new MultiGalleryLoadTask();
            task.execute(subcategory);
        }
    }

    /**************************************************************************
     *                                                                        *
     *                      Gallery Asynctask                                 *
     *                                                                        *
     **************************************************************************/
    private class MultiGalleryLoadTask extends AsyncTask<Subcategory, Void, MultiGalleryGridAdapter> {
        @Override
        protected MultiGalleryGridAdapter doInBackground(Subcategory... params) {
            Subcategory subcategory = params[0];
            List<Article> articles = subcategory.getArticles();

            MultiGalleryGridAdapter adapter = null;

            // An adapter is built only when the subcategory has at least one article and the
            // database helper from onActivityCreated is available. Otherwise the result is null.
            if (articles != null && !articles.isEmpty() && mDbHelper != null) {
                try {
                    ArticleDao articleDao = mDbHelper.getArticleDao();
                    for (Article a : articles) {
                        // Each article is refreshed through the DAO before it is shown. If a
                        // SQLException occurs, it is printed and the in-memory articles are used
                        // as they are.
                        articleDao.refresh(a);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }


                // The adapter wraps the same article list the subcategory returned.
                adapter = new MultiGalleryGridAdapter(articles);
            }

            return adapter;
        }

        @Override
        protected void onPostExecute(MultiGalleryGridAdapter result) {
            mAdapter = result;

            // A null result or an empty article list both lead to the no-content view.
            if (mAdapter != null && !mAdapter.isEmpty()) {
                mGrid.setAdapter(mAdapter);
            } else {
                View emptyView = mGrid.getEmptyView();
                View loadingView = emptyView.findViewById(R.id.loadingLayout);
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                // Once the stub has been inflated, it is gone from the hierarchy and findViewById
                // returns null, so a repeated no-content result skips the inflate.
                ViewStub noContentStub = (ViewStub) emptyView.findViewById(R.id.noContentStub);
                if (noContentStub != null) {
                    noContentStub.inflate();
                }
            }

            super.onPostExecute(result);
        }
    }

}
