/*
 * Shows the category's subcategories as a selectable header list and reports the user's choice to
 * the activity. onCreateView inflates the list and wires item selection to
 * ViewCategoryActivity.setSelectedSubcategory. onActivityCreated starts CategoryLoadTask, which
 * reads the category in the background, finds the index of the requested subcategory, and on the
 * UI thread installs a SubcategoryAdapter and selects that index. onSubcategorySelected moves the
 * selection when another view changes it.
 */
package com.obdaro.android.mln.categoryviewer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.CategoryDao;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.db.MLNDatabaseHelper;

import java.sql.SQLException;
import java.util.List;

public class SubcategorySelectorFragment extends Fragment implements SubcategorySelectionListener {

    public static final String FRAG_TAG = "header";

    private SubcategoryListView mListView = null;
    private SubcategoryAdapter mSubcategoryAdapter = null;
    /**
     * Defaults to 0, and stays 0 when no id was requested or none matches. The task writes it in
     * the background and onPostExecute reads it on the UI thread.
     */
    private int mInitialIndex = 0;

    public static SubcategorySelectorFragment newInstance(String categoryId, String selectedSubcategoryId) {
        SubcategorySelectorFragment f = new SubcategorySelectorFragment();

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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root must be a SubcategoryListView, or this cast fails.
        mListView = (SubcategoryListView) inflater.inflate(R.layout.categoryviewer_header, container, false);
        mListView.setScrollToSelection(true);
        mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Assumes the host is a ViewCategoryActivity and that an adapter is installed.
                // Selection events arrive only after onPostExecute has set one.
                ViewCategoryActivity activity = (ViewCategoryActivity) getActivity();
                String subcatId = mSubcategoryAdapter.getSubcategoryId(position);
                activity.setSelectedSubcategory(position, subcatId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return mListView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CategoryLoadTask task = new CategoryLoadTask();
        task.execute(getCategoryId());
    }

    @Override
    public void onSubcategorySelected(int position) {
        // Changes the selection only when it differs, so a position that is already selected is
        // not set again.
        int curPos = mListView.getSelectedItemPosition();
        if (curPos != position) {
            mListView.setSelection(position);
        }
    }

    private class CategoryLoadTask extends AsyncTask<String, Void, SubcategoryAdapter> {
        /**
         * Kept as a field, but it is only read inside doInBackground.
         */
        private Category cat;

        @Override
        protected SubcategoryAdapter doInBackground(String... params) {
            String catId = params[0];
            try {
                ViewCategoryActivity activity = (ViewCategoryActivity) getActivity();
                if (activity != null) {
                    final MLNDatabaseHelper dbHelper = activity.getDatabaseHelper();
                    if (dbHelper != null) {
                        final CategoryDao catDao = dbHelper.getCategoryDao();
                        cat = catDao.queryForId(catId);
                        // Refreshes the queried category so its subcategories are loaded before
                        // getSubcategories is read.
                        catDao.refresh(cat);
                        List<Subcategory> subcategories = cat.getSubcategories();

                        String selectSubCatId = getInitialSubcategoryId();
                        if (selectSubCatId != null) {
                            mInitialIndex = 0;
                            // Uses the first match in list order. For subcategories with ids a, b
                            // and c and a requested id of c, the index becomes 2.
                            for (int i = 0; i < subcategories.size(); i++) {
                                Subcategory s = subcategories.get(i);
                                if (selectSubCatId.equals(s.getId())) {
                                    mInitialIndex = i;
                                    break;
                                }
                            }
                        } else {
                            mInitialIndex = 0;
                        }

                        return new SubcategoryAdapter(subcategories);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // A null result (no activity, no helper, or SQLException) leaves the list without an
            // adapter and the previous field values untouched.
            return null;
        }

        @Override
        protected void onPostExecute(SubcategoryAdapter result) {
            if (result != null) {
                mSubcategoryAdapter = result;
                mListView.setAdapter(result);
                // Runs after setAdapter, because selecting a position needs the adapter to be
                // present.
                mListView.setSelection(mInitialIndex);
            }
            super.onPostExecute(result);
        }
    }

}
