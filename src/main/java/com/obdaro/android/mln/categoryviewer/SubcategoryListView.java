package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.obdaro.android.mln.views.HorizontalListView;

/**
 * The category header's horizontal strip of subcategory tiles. A tap selects a tile; the selected
 * tile is checked, the others unchecked, and the selection is reported to the
 * OnItemSelectedListener.
 */
public class SubcategoryListView extends HorizontalListView {

    private int mSelectedPosition = INVALID_POSITION;
    private boolean mScrollToSelection = false;

    public SubcategoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When set, a selection that is not fully on screen is scrolled into view.
     */
    public void setScrollToSelection(boolean scrollToSelection) {
        mScrollToSelection = scrollToSelection;
    }

    @Override
    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        setSelection(position);
        return super.performItemClick(view, position, id);
    }

    @Override
    public void setSelection(int position) {
        mSelectedPosition = position;
        View selected = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean checked = getFirstVisiblePosition() + i == position;
            ((Checkable) child).setChecked(checked);
            if (checked) {
                selected = child;
            }
        }
        if (mScrollToSelection) {
            if (selected == null) {
                super.setSelection(position);
            } else if (selected.getLeft() < 0) {
                scrollBy(selected.getLeft(), 0);
            } else if (selected.getRight() > getWidth()) {
                scrollBy(selected.getRight() - getWidth(), 0);
            }
        }
        if (getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, selected, position, getAdapter().getItemId(position));
        }
    }
}
