/*
 * A pager that stops intercepting touches while the current page is a web view, traffic or radar
 * subcategory, so those pages get drag gestures themselves instead of the pager swiping. Other
 * page types, and any adapter that is not a SubcategoryPagerAdapter, use the default behavior.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.support.v4.view.ModifiedViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.obdaro.android.mln.content.Subcategory;

public class SubcategoryViewPager extends ModifiedViewPager {

    public SubcategoryViewPager(Context context) {
        super(context);
    }

    public SubcategoryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        PagerAdapter adapter = getAdapter();
        int current_item_index = getCurrentItem();
        if (adapter instanceof SubcategoryPagerAdapter) {
            Subcategory.SubcategoryType type = ((SubcategoryPagerAdapter) adapter).getSubcategoryType(current_item_index);
            if (Subcategory.SubcategoryType.WEB_VIEW.equals(type) ||
                    Subcategory.SubcategoryType.TRAFFIC.equals(type) ||
                    Subcategory.SubcategoryType.RADAR.equals(type)) {
                // Returning false leaves the whole gesture to the child page.
                return false;
            }
        }
        return super.onInterceptTouchEvent(event);
    }
}
