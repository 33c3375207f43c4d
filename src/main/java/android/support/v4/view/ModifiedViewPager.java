package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The project's pager: support-v4's ViewPager, placed in its package so it can tell which adapter
 * position a page view holds.
 */
public class ModifiedViewPager extends ViewPager {

    public ModifiedViewPager(Context context) {
        super(context);
    }

    public ModifiedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns the adapter position of a page view, or -1 if the view is not a current page.
     */
    public int getAdapterPosition(View child) {
        ItemInfo info = infoForChild(child);
        return info != null ? info.position : -1;
    }
}
