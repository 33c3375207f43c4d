/*
 * Pull-to-refresh list that passes a shown notification down to its rows. onShown sets a flag and
 * notifies each current child that implements VisibilityStateListener. While the flag stays set,
 * every measure pass repeats the notification, so rows laid out later are told too. onHidden only
 * clears the flag, and children get no hidden call from here.
 */
package com.obdaro.android.mln.categoryviewer.articlelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.obdaro.android.mln.ads.VisibilityStateListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class ArticlePullDownList extends PullToRefreshListView implements VisibilityStateListener {
	private boolean isShowing = false;

	public ArticlePullDownList(Context context) {
		super(context);
	}

	public ArticlePullDownList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArticlePullDownList(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	@Override
	public void onShown() {
		isShowing = true;
		updateChildShowing();
	}

	@Override
	public void onHidden() {
		isShowing = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		updateChildShowing();
	}

	/**
	 * Reaches only children currently attached to the inner ListView, so rows scrolled off screen
	 * are not notified.
	 */
	public void updateChildShowing() {
		if(isShowing) {
			ListView lv = getRefreshableView();
			int childCount = lv.getChildCount();
			for(int i = 0; i < childCount; i++) {
				View v = lv.getChildAt(i);
				if(v instanceof VisibilityStateListener) {
					((VisibilityStateListener) v).onShown();
				}
			}
		}
	}
}
