/*
 * Adapter with exactly one row, a FixedArticlePage for the given article in its category and
 * subcategory, used by the load task when a list shows a single article. getItem returns that
 * article whatever the position.
 */
package com.obdaro.android.mln.categoryviewer.articlelist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obdaro.android.mln.articles.FixedArticlePage;
import com.obdaro.android.mln.content.Article;

public class SingleArticleAdapter extends BaseAdapter {
	private static final String TAG = SingleArticleAdapter.class.getSimpleName();

	private Article mArticle = null;
	private String mCatId = null;
	private String mSubcatId = null;
	
	public SingleArticleAdapter(String categoryId, String subcategoryId, Article article) {
		mCatId = categoryId;
		mSubcatId = subcategoryId;
		mArticle = article;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return mArticle;
	}

	@Override
	public long getItemId(int position) {
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		// A recycled page gets the article through setArticle instead of being rebuilt, and keeps
		// the category ids it was built with.
		if(convertView == null) {
			convertView = new FixedArticlePage(container.getContext(), mCatId, mSubcatId, mArticle);
		} else {
			((FixedArticlePage) convertView).setArticle(mArticle);
		}
		return convertView;
	}


}
