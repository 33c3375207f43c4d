/*
 * Fragment that shows the images of the first article in a subcategory as a grid, and opens the
 * image gallery at the tapped position. After the activity is created, a background task asks the
 * hosting ViewCategoryActivity for a subcategory update, passing this fragment as the listener.
 * Each matching onContentUpdate starts a GalleryLoadTask, which refreshes the articles from the
 * database and builds a GalleryGridAdapter off the UI thread. The task then either installs the
 * adapter or replaces the loading view with a no-content view. The click handler depends on
 * mSlideshowArticle, which the load task sets.
 */
package com.obdaro.android.mln.categoryviewer;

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
import com.obdaro.android.mln.content.MediaItem;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.obdaro.android.mln.gallery.ViewImageGalleryActivity;

import java.sql.SQLException;
import java.util.List;

public class GalleryGridFragment extends Fragment implements ContentService.ContentUpdateListener {
    private static final String TAG = SubcategoryArticleListFragment.class.getSimpleName();

    private String mCatId = null;
    private String mSubcatId = null;
    /**
     * Set by GalleryLoadTask in the background. The click handler reads it to tell the gallery
     * which article to open.
     */
    private Article mSlideshowArticle = null;
    private GalleryGridAdapter mAdapter = null;
    private FrameLayout mContainer = null;
    private GridView mGrid = null;
    /**
     * Taken from the activity in onActivityCreated. The load task builds no adapter while it is
     * still null.
     */
    private MLNDatabaseHelper mDbHelper = null;

    /**
     * The argument keys "catId" and "subCatId" must match the ones onCreate reads back.
     */
    public static GalleryGridFragment newInstance(
            String catId, String subcatId)
    {
        GalleryGridFragment f = new GalleryGridFragment();

        Bundle args = new Bundle();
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
        // getArguments is only non-null when the fragment was built through newInstance, so it
        // must be created that way.
        mCatId = args.getString("catId");
        mSubcatId = args.getString("subCatId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        mContainer = (FrameLayout) inflater.inflate(R.layout.gallery_grid_layout, container, false);
        // The grid's empty view stays visible until an adapter with items is set. The stub is
        // inflated here, so its children can be found later by onPostExecute.
        mGrid = (GridView) mContainer.findViewById(R.id.gridview);

        // Significant items in the loading view
        ViewStub emptyView = (ViewStub) mContainer.findViewById(R.id.loadingStub);
        mGrid.setEmptyView(emptyView.inflate());

        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View selected,
                    int position, long id)
            {
                // Start the gallery activity
                Intent i = new Intent(getActivity(), ViewImageGalleryActivity.class);
                // Grid items exist only after an adapter was built, and that happens only after
                // mSlideshowArticle is set. The tapped position becomes the gallery's starting
                // item.
                i.putExtra(ViewImageGalleryActivity.EXTRA_ARTICLE_ID, mSlideshowArticle.getId());
                i.putExtra(ViewImageGalleryActivity.EXTRA_CATEGORY_ID, mCatId);
                i.putExtra(ViewImageGalleryActivity.EXTRA_SUBCATEGORY_ID, mSubcatId);
                i.putExtra(ViewImageGalleryActivity.EXTRA_ITEM_POSITION, position);
                startActivity(i);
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
                            // This fragment is passed as the listener, so the content arrives
                            // later through onContentUpdate rather than as a return value.
                            activity.requestSubcategoryUpdate(GalleryGridFragment.this, mCatId, mSubcatId, true);
                        } catch (ContentUpdateException e) {
                            Log.e(TAG, "Failed to fetch content");
                            e.printStackTrace();
                            // No update will come, so the loading view gives way to no content
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // onPostExecute is called directly on the UI thread with null.
                                    // It takes its no-content branch, hiding the loading layout
                                    // and inflating the no-content stub.
                                    new GalleryLoadTask().onPostExecute(null);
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
        // Updates for other subcategories are ignored. Each matching update starts a fresh load
        // task, so repeated updates rebuild the adapter each time.
        if ((subcategory != null) && (subcategory.getId().equals(mSubcatId)))  {
            GalleryLoadTask task = new GalleryLoadTask();
            task.execute(subcategory);
        }
    }

    /**************************************************************************
     *                                                                        *
     *                      Gallery Asynctask                                 *
     *                                                                        *
     **************************************************************************/
    private class GalleryLoadTask extends AsyncTask<Subcategory, Void, GalleryGridAdapter> {
        @Override
        protected GalleryGridAdapter doInBackground(Subcategory... params) {
            // The articles are read from the subcategory, and an adapter is built only when there
            // is at least one article and the database helper is available.
            Subcategory subcategory = params[0];
            List<Article> articles = subcategory.getArticles();

            GalleryGridAdapter adapter = null;

            if (articles != null && !articles.isEmpty() && mDbHelper != null) {
                try {
                    ArticleDao articleDao = mDbHelper.getArticleDao();
                    for (Article a : articles) {
                        // Each article is refreshed through the DAO before its media is read. If a
                        // SQLException occurs, it is printed and loading goes on with the
                        // in-memory articles.
                        articleDao.refresh(a);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // The slideshow only uses one article. Just grab the first one.
                mSlideshowArticle = articles.get(0);

                // Pull the images from the article.
                List<MediaItem> items =
                        mSlideshowArticle.getMedia(MediaItem.MediaType.IMAGE);

                // Even an article with no images gets an adapter. onPostExecute shows that as
                // "no content".
                adapter = new GalleryGridAdapter(items);
            }

            // The result is null when there were no articles or no database helper, and
            // onPostExecute treats that as no content.
            return adapter;
        }

        @Override
        protected void onPostExecute(GalleryGridAdapter result) {
            // The adapter is kept even when it is null or empty.
            mAdapter = result;

            // An adapter with no images counts as "no content" too.
            if (mAdapter != null && !mAdapter.isEmpty()) {
                mGrid.setAdapter(mAdapter);
            } else {
                // Once the stub has been inflated, it is gone from the hierarchy and findViewById
                // returns null. A second no-content result therefore skips the inflate.
                View emptyView = mGrid.getEmptyView();
                View loadingView = emptyView.findViewById(R.id.loadingLayout);
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }

                ViewStub noContentStub = (ViewStub) emptyView.findViewById(R.id.noContentStub);
                if (noContentStub != null) {
                    noContentStub.inflate();
                }
            }

            super.onPostExecute(result);
        }
    }
}
