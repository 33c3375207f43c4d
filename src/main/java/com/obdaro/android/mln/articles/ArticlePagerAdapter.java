/*
 * Pages through articles, building a ScrollableArticlePage for each base item while the parent
 * class inserts ads. Title and link lookups take pager positions, which include inserted ads.
 */
package com.obdaro.android.mln.articles;

import android.content.Context;
import android.view.View;

import com.obdaro.android.mln.content.Article;

import java.util.List;

public class ArticlePagerAdapter extends AdInterstitialPagerAdapter<Article> {

    /**
     * Kept here because the parent's ids are private and are stored only when interstitials are
     * enabled; article pages need them in every case.
     */
    String mCatId = null;
    String mSubCatId = null;

    public ArticlePagerAdapter(Context context, String catId, String subCatId, List<Article> items,
                               int startingPosition) {
        super(context, catId, subCatId, items, startingPosition);
        mCatId = catId;
        mSubCatId = subCatId;
    }

    @Override
    protected View instantiateBaseItemView(View collection, Article article) {
        // Every article page receives the same category and subcategory ids.
        return new ScrollableArticlePage(collection.getContext(), mCatId, mSubCatId, article);
    }

    /**
     * Returns null for positions outside the list and for positions holding an ad.
     */
    public String getArticleTitle(int position) {
        String result;
        if (position >= 0 && position < getCount()) {
            Object o = getItem(position);
            if (o instanceof Article) {
                result = ((Article)o).getTitle();
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Follows the same rules as getArticleTitle: null when out of range or on an ad.
     */
    public String getArticleLink(int position) {
        String result;
        if (position >= 0 && position < getCount()) {
            Object o = getItem(position);
            if (o instanceof Article) {
                result = ((Article)o).getLink();
            } else {
                result = null;
            }
        } else {
            result = null;
        }
        return result;
    }
}
