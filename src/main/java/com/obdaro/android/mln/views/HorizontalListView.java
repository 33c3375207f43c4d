package com.obdaro.android.mln.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * An AdapterView that lays its items out left to right. Only the items on screen exist; views that
 * scroll off are kept per view type and handed back to the adapter. scrollBy and drags move the
 * content, and a tap calls performItemClick.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    /** Adapter position of the first child. */
    private int mLeftPosition = 0;
    /** Left edge of the first child; 0 or less once laid out. */
    private int mDisplayOffset = 0;
    private List<ArrayDeque<View>> mRecycled = new ArrayList<>();
    private GestureDetector mGestureDetector;

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrollBy((int) distanceX, 0);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        int position = mLeftPosition + i;
                        performItemClick(child, position, mAdapter.getItemId(position));
                        break;
                    }
                }
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        mRecycled.clear();
        if (adapter != null) {
            for (int i = 0; i < adapter.getViewTypeCount(); i++) {
                mRecycled.add(new ArrayDeque<View>());
            }
        }
        showFrom(0);
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Shows the item at position at the left edge.
     */
    @Override
    public void setSelection(int position) {
        showFrom(position);
    }

    private void showFrom(int position) {
        removeAllViewsInLayout();
        mLeftPosition = position;
        mDisplayOffset = 0;
        requestLayout();
        invalidate();
    }

    @Override
    public int getFirstVisiblePosition() {
        return mLeftPosition;
    }

    /**
     * Moves the content x pixels to the left (right when negative); y is ignored. It stops at the
     * first item's left edge and the last item's right edge.
     */
    @Override
    public void scrollBy(int x, int y) {
        mDisplayOffset -= x;
        layoutChildren();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutChildren();
    }

    private void layoutChildren() {
        if (mAdapter == null) {
            return;
        }
        // Children gone past the left edge are recycled.
        while (getChildCount() > 0 && mDisplayOffset + getChildAt(0).getMeasuredWidth() <= 0) {
            mDisplayOffset += getChildAt(0).getMeasuredWidth();
            recycle(0, mLeftPosition++);
        }
        // Space opened on the left is filled with the items before.
        while (mDisplayOffset > 0 && mLeftPosition > 0) {
            mDisplayOffset -= addChild(--mLeftPosition, 0).getMeasuredWidth();
        }
        if (mLeftPosition == 0 && mDisplayOffset > 0) {
            mDisplayOffset = 0;
        }
        int left = mDisplayOffset;
        int shown = 0;
        while (shown < getChildCount() && left < getWidth()) {
            View child = getChildAt(shown++);
            measureItem(child);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // Children gone past the right edge are recycled.
        while (getChildCount() > shown) {
            recycle(shown, mLeftPosition + shown);
        }
        // Space on the right is filled with the items after.
        for (int position = mLeftPosition + getChildCount(); left < getWidth() && position < mAdapter.getCount(); position++) {
            View child = addChild(position, -1);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // Past the last item, the content moves back until the last item ends at the right edge.
        if (left < getWidth() && (mLeftPosition > 0 || mDisplayOffset < 0)) {
            mDisplayOffset += getWidth() - left;
            layoutChildren();
        }
    }

    private View addChild(int position, int index) {
        View child = mAdapter.getView(position, mRecycled.get(mAdapter.getItemViewType(position)).poll(), this);
        LayoutParams params = child.getLayoutParams();
        addViewInLayout(child, index, params != null ? params : generateDefaultLayoutParams(), true);
        measureItem(child);
        return child;
    }

    private void measureItem(View child) {
        LayoutParams params = child.getLayoutParams();
        child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, params.height));
    }

    private void recycle(int index, int position) {
        mRecycled.get(mAdapter.getItemViewType(position)).add(getChildAt(index));
        removeViewInLayout(getChildAt(index));
    }
}
