/*
 * Feeds the category's subcategory list into the pager as one fragment per position, built through
 * SubcategoryFragmentFactory. getItem keeps weak references to the fragments it created, so
 * repeated lookups for a position return the same instance while it is still alive. startUpdate
 * adjusts how many neighbouring pages the pager keeps loaded, depending on whether the adjacent
 * pages are web-based.
 */
package com.obdaro.android.mln.categoryviewer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;

import com.obdaro.android.mln.content.Subcategory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class SubcategoryPagerAdapter extends FragmentPagerAdapter {
    /**
     * The list is used as passed, with no copy, so position i always maps to subcategories.get(i).
     */
    private List<Subcategory> mSubcategories;

    /**
     * Maps each position to the last fragment created for it. Weak references let the fragment be
     * collected once nothing else holds it, and getItem then builds a fresh one.
     */
    private HashMap<Integer, WeakReference<Fragment>> existingFragments = new HashMap<>();

    private String mCatId;

    public SubcategoryPagerAdapter(FragmentManager manager, String catId, List<Subcategory> subcategories) {
        super(manager);
        mSubcategories = subcategories;
        mCatId = catId;
    }

    @Override
    public int getCount() {
        return mSubcategories.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // A missing entry and a collected reference both leave fragment null, so both cases create
        // a new fragment and overwrite the cache entry.
        WeakReference<Fragment> wFragment = existingFragments.get(position);
        if (wFragment != null) fragment = wFragment.get();
        if (fragment == null) {
            Subcategory subcat = mSubcategories.get(position);
            fragment = SubcategoryFragmentFactory.createSubcategoryView(mCatId, subcat);

            existingFragments.put(position, new WeakReference<>(fragment));
        }

        return fragment;
    }

    public Subcategory.SubcategoryType getSubcategoryType(int position) {
        Subcategory subcat = mSubcategories.get(position);
        return subcat.getType();
    }

    public String getSubcategoryId(int position) {
        Subcategory subcat = mSubcategories.get(position);
        return subcat.getId();
    }

    @Override
    public void startUpdate(View parent) {
        SubcategoryViewPager pager = (SubcategoryViewPager) parent;
        int subcat_index = pager.getCurrentItem();
        // Clamps the neighbours to the list bounds. On the first page of three, next is 1 and prev
        // stays 0, so the prev check below is skipped because prev equals the current index.
        int subcat_next_index = Math.min(subcat_index + 1, mSubcategories.size() - 1);
        int subcat_prev_index = Math.max(subcat_index - 1, 0);

        // Keeps one page on each side loaded by default. If either neighbour is WEB_VIEW or
        // TRAFFIC, the limit drops to 0 so that neighbour is not preloaded.
        int preloadValue = 1;

        if (subcat_next_index != subcat_index) {
            Subcategory.SubcategoryType subcat_type = getSubcategoryType(subcat_next_index);
            if (subcat_type.equals(Subcategory.SubcategoryType.WEB_VIEW)
                    || subcat_type.equals(Subcategory.SubcategoryType.TRAFFIC)) {
                preloadValue = 0;
            }
        }

        if (subcat_prev_index != subcat_index) {
            Subcategory.SubcategoryType subcat_type = getSubcategoryType(subcat_prev_index);
            if (subcat_type.equals(Subcategory.SubcategoryType.WEB_VIEW)
                    || subcat_type.equals(Subcategory.SubcategoryType.TRAFFIC)) {
                preloadValue = 0;
            }
        }

        pager.setOffscreenPageLimit(preloadValue);
    }
}
