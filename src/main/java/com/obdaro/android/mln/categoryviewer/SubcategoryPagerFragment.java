/*
 * Hosts the subcategory pager for one category and keeps it in step with the activity's selection.
 * onCreateView inflates the pager and attaches a listener; onActivityCreated then starts
 * CategoryLoadTask. That task reads the category from the database in the background, finds the
 * index of the initially requested subcategory, and installs a SubcategoryPagerAdapter on the UI
 * thread. Page selections go up to the activity, and selection changes coming from outside arrive
 * through onSubcategorySelected. Page scroll state is mirrored in mIsScrolling and broadcast to
 * registered PageScrollListeners, and the visible page's content is told when it is shown or
 * hidden.
 */
package com.obdaro.android.mln.categoryviewer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ModifiedViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.VisibilityStateListener;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.CategoryDao;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.db.MLNDatabaseHelper;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SubcategoryPagerFragment extends Fragment implements SubcategorySelectionListener {

    public static final String FRAG_TAG = "pager";

    public interface PageScrollListener {
        void scrollStarted();

        void scrollStopped();
    }

    private SubcategoryViewPager mSubcategoryPager = null;
    private SubcategoryPagerAdapter mSubcategoryAdapter = null;
    /**
     * Stays -1 when no initial id was given or no subcategory matches it. The task writes it in
     * the background and onPostExecute reads it on the UI thread.
     */
    private int mInitialSubcatIndex = -1;

    /**
     * A copy-on-write list, so listeners can add or remove themselves during a notification
     * without disturbing the loop iterating over the snapshot.
     */
    private CopyOnWriteArrayList<PageScrollListener> mScrollListeners = new CopyOnWriteArrayList<>();

    private boolean mIsScrolling = false;

    public static SubcategoryPagerFragment newInstance(String categoryId, String selectedSubcategoryId) {
        SubcategoryPagerFragment f = new SubcategoryPagerFragment();

        Bundle args = new Bundle();
        args.putString("catId", categoryId);
        args.putString("subCatId", selectedSubcategoryId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
    }

    public String getCategoryId() {
        return getArguments().getString("catId");
    }

    public String getInitialSubcategoryId() {
        return getArguments().getString("subCatId");
    }

    /**
     * Fetches the fragment through the adapter's weak cache, so it normally gets the instance
     * already on screen. Then it tells that fragment, and every loaded page's list or web view,
     * who is visible.
     */
    private void onPageSelectionFinished(int position) {
        Fragment fragment = mSubcategoryAdapter.getItem(position);
        if (fragment instanceof VisibilityStateListener)
            ((VisibilityStateListener) fragment).onShown();

        updateChildVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a SubcategoryViewPager, or this cast fails.
        mSubcategoryPager = (SubcategoryViewPager) inflater.inflate(R.layout.categoryviewer_pager, container, false);
        ModifiedViewPager.OnPageChangeListener listener = new SubcategoryPagerChangeListener(this);
        // The listener holds this fragment only weakly, so the pager cannot keep a destroyed
        // fragment reachable.
        mSubcategoryPager.setOnPageChangeListener(listener);
        return mSubcategoryPager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CategoryLoadTask task = new CategoryLoadTask();
        // Loading starts here rather than in onCreateView so that getActivity is available to the
        // task when it reaches for the database helper.
        task.execute(getCategoryId());
    }

    @Override
    public void onSubcategorySelected(int position) {
        // Requires the view to exist. Only moving when the position differs keeps a selection that
        // is already current from starting another page change.
        int curPos = mSubcategoryPager.getCurrentItem();
        if (curPos != position) {
            mSubcategoryPager.setCurrentItem(position);
        }
    }


    /**
     * Returns null when the activity is gone, the helper is missing, or the query throws
     * SQLException. onPostExecute then leaves the pager without an adapter.
     */
    private class CategoryLoadTask extends AsyncTask<String, Void, SubcategoryPagerAdapter> {
        @Override
        protected SubcategoryPagerAdapter doInBackground(String... params) {
            String catId = params[0];
            try {

                ViewCategoryActivity activity = (ViewCategoryActivity) getActivity();
                if (activity != null) {
                    MLNDatabaseHelper dbHelper = activity.getDatabaseHelper();
                    if (dbHelper != null) {
                        CategoryDao catDao = dbHelper.getCategoryDao();
                        Category c = catDao.queryForId(catId);
                        // Refreshes the queried category so its subcategory collection is loaded
                        // before it is read below.
                        catDao.refresh(c);
                        final List<Subcategory> subcategories = c.getSubcategories();

                        String initSubcatId = getInitialSubcategoryId();
                        // Scans in list order and keeps the first id match. For example, a
                        // requested id at index 2 sets mInitialSubcatIndex to 2.
                        if (initSubcatId != null && subcategories != null && subcategories.size() > 0) {
                            for (int i = 0; i < subcategories.size(); i++) {
                                Subcategory subcat = subcategories.get(i);
                                if (initSubcatId.equals(subcat.getId())) {
                                    mInitialSubcatIndex = i;
                                    break;
                                }
                            }
                        }

                        return new SubcategoryPagerAdapter(activity.getSupportFragmentManager(), c.getId(), subcategories);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(SubcategoryPagerAdapter result) {
            mSubcategoryAdapter = result;
            if (result != null) {
                mSubcategoryPager.setAdapter(mSubcategoryAdapter);
                int i = 0;
                // Both -1 (not found) and 0 select the first page.
                if(mInitialSubcatIndex>0)i=mInitialSubcatIndex;
                mSubcategoryPager.setCurrentItem(i);
                // Called here because selecting the page that is already current may not raise
                // onPageSelected, and the first page still needs onShown. Posted, because the pager
                // adds its page views only once it is attached to the window.
                final int first = i;
                mSubcategoryPager.post(new Runnable() {
                    @Override
                    public void run() {
                        onPageSelectionFinished(first);
                    }
                });
            }
            super.onPostExecute(mSubcategoryAdapter);
        }
    }

    /**
     * Static, holding the fragment weakly, so it never holds an implicit reference to the outer
     * fragment. All callbacks do nothing once the fragment has been collected.
     */
    private static class SubcategoryPagerChangeListener implements ModifiedViewPager.OnPageChangeListener {

        private WeakReference<SubcategoryPagerFragment> wFragment;

        public SubcategoryPagerChangeListener(SubcategoryPagerFragment fragment) {
            this.wFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            SubcategoryPagerFragment fragment = wFragment.get();
            if (fragment != null) {
                ViewCategoryActivity activity = (ViewCategoryActivity) fragment.getActivity();
                // Relies on the adapter set by CategoryLoadTask; page callbacks come only from a
                // pager that has that adapter.
                String selectedSubcatId = fragment.mSubcategoryAdapter.getSubcategoryId(position);
                if (activity != null) {
                    activity.setSelectedSubcategory(position, selectedSubcatId);
                    // The activity is informed first, then visibility is updated. Both are skipped
                    // while the fragment is detached from an activity.
                    fragment.onPageSelectionFinished(position);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            SubcategoryPagerFragment fragment = wFragment.get();
            if (fragment != null) {
                // 0 is the idle scroll state
                if (state == 0) {
                    fragment.mIsScrolling = false;
                    fragment.notifyScrollStop();
                } else {
                    // Every non-idle state reported triggers a start notification, so consecutive
                    // non-idle states notify listeners more than once before one stop.
                    fragment.mIsScrolling = true;
                    fragment.notifyScrollStart();
                }
            }
        }
    }


    /**
     * Checks each child page for a view with id list, falling back to webView. It calls onShown on
     * the one at the current position and onHidden on the rest. Children with a negative adapter
     * position, and content that does not implement VisibilityStateListener, are skipped.
     */
    private void updateChildVisibility() {
        int visibleChild = mSubcategoryPager.getCurrentItem();
        for (int i = 0; i < mSubcategoryPager.getChildCount(); i++) {
            View v = mSubcategoryPager.getChildAt(i);
            int vAdaptPos = mSubcategoryPager.getAdapterPosition(v);
            if (v != null && vAdaptPos >= 0) {
                View child = v.findViewById(R.id.list);
                if (child == null)
                    child = v.findViewById(R.id.webView);
                if (child instanceof VisibilityStateListener) {
                    if (vAdaptPos == visibleChild) {
                        ((VisibilityStateListener) child).onShown();
                    } else {
                        ((VisibilityStateListener) child).onHidden();
                    }
                }
            }
        }
    }

    /**
     * True from any non-idle scroll state until the pager reports idle.
     */
    public boolean isScrolling() {
        return mIsScrolling;
    }

    public void addPageScrollListener(PageScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public void removePageScrollListener(PageScrollListener listener) {
        mScrollListeners.remove(listener);
    }

    private void notifyScrollStart() {
        if (!mScrollListeners.isEmpty()) {
            for (PageScrollListener l : mScrollListeners) {
                l.scrollStarted();
            }
        }
    }

    private void notifyScrollStop() {
        if (!mScrollListeners.isEmpty()) {
            for (PageScrollListener l : mScrollListeners) {
                l.scrollStopped();
            }
        }
    }


}
