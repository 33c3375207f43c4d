/*
 * Merges text ads into an article list using one lookup list whose entries are either an Integer
 * index into the wrapped article adapter or an ad object. The constructor fills this lookup once.
 * After that, count, items, view types and views are all answered from it: article positions go to
 * the wrapped adapter, and ad positions are drawn through an inflated ad row. Because the lookup
 * is built only at construction, the row count does not follow later changes in the article
 * adapter.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.categoryviewer.articlelist.ArticleListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public class IntegratedAdArticleListAdapter implements WrapperListAdapter {
	private List<AdagogoAd> mAds;
	private ArticleListAdapter mArticleListAdapter;
	/**
	 * Each entry is an Integer article index or an ad, and the list order is the display order.
	 */
	private ArrayList<Object> mLookup;
	
	
	public IntegratedAdArticleListAdapter(List<AdagogoAd> ads, ArticleListAdapter articleAdapter) {
		mAds = ads;
		mArticleListAdapter = articleAdapter;
		int articleCount = articleAdapter.getCount();
		mLookup = new ArrayList<Object>(articleCount);
		for(int i = 0; i < articleCount; i++) {
			mLookup.add(new Integer(i));
		}
		
		if(mAds != null && !mAds.isEmpty()) {
			// Only ads that have a text definition are placed. The map key is the position, so
			// when two ads share a position only the last one seen is kept.
			TreeMap<Integer, AdagogoAd> adPlacementMap = new TreeMap<Integer, AdagogoAd>();
			for (AdagogoAd ad : mAds) {
				TextAdDefinition adDef = ad.getTextAd();
				if(adDef != null) {		
					int adPos = adDef.getPosition();
					adPlacementMap.put(adPos, ad);
				}
			}
			// Ad positions are 1-based; insert in ascending order
			for (Iterator<Integer> adIterator = adPlacementMap.keySet().iterator(); adIterator.hasNext();) {
				Integer pos = adIterator.next();
				// Inserting in ascending order makes each position refer to the final list. With 3
				// articles and ads at 1 and 5, the first insert gives [ad,0,1,2]; position 5 then
				// passes 5 <= 5 and lands at index 4, after article 2. Positions beyond size + 1
				// are skipped.
				if(pos <= mLookup.size() + 1) {
					int insertAt = pos - 1;
					mLookup.add(insertAt, adPlacementMap.get(pos));
				}
			}
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Observers are not registered with the wrapped adapter
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public int getCount() {
		return mLookup.size();
	}

	@Override
	public Object getItem(int position) {
		Object o = mLookup.get(position);
		if(o instanceof Integer) {
			Integer articleIndex = (Integer)o;
			o = mArticleListAdapter.getItem(articleIndex);
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is an article row and type 1 is an ad row. Since two view types are declared, the
		// list hands each row only a recycled view of the same kind.
		int type = 0;
		Object o = mLookup.get(position);
		if(!(o instanceof Integer)) {
			type = 1;
		}
		return type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		Object o = mLookup.get(position);
		if(o instanceof AdagogoAd) {
			v = getAdView(position, convertView, parent);
		} else {
			Integer i = (Integer)o;
			// The recycled view given here was produced by the article adapter, because the view
			// types keep article and ad rows apart.
			v = mArticleListAdapter.getView(i, convertView, parent);
		}
		return v;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return mLookup.isEmpty();
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return this.mArticleListAdapter;
	}
	
	public View getAdView(int position, View convertView, ViewGroup parent) {
		View result = convertView;
		// A recycled view is reused only if it is already an ad view; otherwise a new row is
		// inflated from the ad layout.
		if (!(result instanceof IntegratedAdView)) {
			// inflate
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			result = inflater.inflate(R.layout.categoryviewer_article_list_ad, parent, false);
		}
		// If the inflated layout root is not an IntegratedAdView, the view is returned without any
		// ad data bound.
		if (result instanceof IntegratedAdView) {
			AdagogoAd ad = (AdagogoAd) mLookup.get(position);
			IntegratedAdView adView = (IntegratedAdView) result;
			adView.setAd(ad);
		}
		return result;
	}
}
