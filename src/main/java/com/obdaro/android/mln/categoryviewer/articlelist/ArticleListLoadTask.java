/*
 * Builds the adapter for a subcategory's article list on a background thread and hands it to the
 * fragment on the UI thread. A lone article, or a forced single view, gets a SingleArticleAdapter.
 * Longer lists get an ArticleListAdapter, which is wrapped with ads when the saved ad fill option
 * includes Adagogo and the ad request returns at least one ad. The fragment is held weakly: if it
 * is gone by the time either step runs, no adapter is built or nothing is delivered.
 */
package com.obdaro.android.mln.categoryviewer.articlelist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.ListAdapter;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdResponse;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestProcessor;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils;
import com.obdaro.android.mln.ads.adagogo.IntegratedAdArticleListAdapter;
import com.obdaro.android.mln.ads.blendad.AdNetworkFillOption;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.web.ModifiableURL;

import java.lang.ref.WeakReference;
import java.util.List;

public class ArticleListLoadTask extends AsyncTask<Subcategory, Void, ListAdapter> {
	private WeakReference<SubcategoryArticleListFragment> wFragment = null;
	private boolean mForceSingleItem = false;

	public ArticleListLoadTask(SubcategoryArticleListFragment fragment, boolean forceSingle) {
		wFragment = new WeakReference<SubcategoryArticleListFragment>(fragment);
		mForceSingleItem = forceSingle;
	}

	@Override
	protected ListAdapter doInBackground(Subcategory... params) {
		ListAdapter adapter = null;
		// Only the first subcategory passed to execute is used.
		Subcategory subcat = params[0];
		List<Article> articles = subcat.getArticles();
		ListAdapter defaultAdapter = null;

		SubcategoryArticleListFragment fragment = wFragment.get();
		// A collected fragment or a null or empty article list leaves both adapters null, so null
		// is returned.
		if(fragment != null && articles != null && articles.size() > 0) {
			// For example, one article, or any number of articles with forceSingle set, shows just
			// the first article.
			if(articles.size() == 1 || mForceSingleItem) {
				Article first = articles.get(0);
				Category c = subcat.getParent();
				adapter = new SingleArticleAdapter(c.getId(), subcat.getId(), first);
			} else {
				defaultAdapter = new ArticleListAdapter(articles);
				Context context = fragment.getActivity();
				if(context != null) {
					SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
					// With no saved option, the value of NONE is used.
					String fillMode = prefs.getString(MLNSettings.AD_FILL_OPTION_KEY, AdNetworkFillOption.NONE.getValue());
					AdNetworkFillOption option = AdNetworkFillOption.instance(fillMode);
					if(option.includesAdagogo()) {
						ModifiableURL url = AdagogoRequestUtils.getAdRequestUrl(context, fragment);
						try {
							// The ad request runs here on the background thread; a null response
							// or an empty ad list keeps the plain list.
							AdagogoAdResponse response = AdagogoRequestProcessor.requestAd(url);
							if(response != null) {
								List<AdagogoAd> ads = response.getAds();
								if(ads != null && !ads.isEmpty()) {
									adapter = new IntegratedAdArticleListAdapter(ads, (ArticleListAdapter) defaultAdapter);
								}
							}
						} catch (Throwable t) {
							// A failed ad request falls back to the plain article list
							t.printStackTrace();
						}
					}
				}
			}
		}
		
		// The single-article or ad-wrapped adapter wins when set; otherwise the plain list, or
		// null when there were no articles.
		return adapter != null ? adapter : defaultAdapter;
	}

	@Override
	protected void onPostExecute(ListAdapter result) {
		// setAdapter may receive null when there were no articles; if the fragment has been
		// collected, the result is dropped.
		SubcategoryArticleListFragment fragment = wFragment.get();
		if(fragment != null) {
			fragment.setAdapter(result);
		}
		super.onPostExecute(result);
	}
}
