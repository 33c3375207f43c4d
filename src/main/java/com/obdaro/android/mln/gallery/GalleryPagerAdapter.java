/*
 * Supplies the view for each media item in a pager whose paging and positions are handled by
 * AdInterstitialPagerAdapter. Each item becomes a GalleryPage carrying the category and
 * subcategory ids, which the page reports in its view metric.
 */
package com.obdaro.android.mln.gallery;

import android.content.Context;
import android.view.View;

import com.obdaro.android.mln.articles.AdInterstitialPagerAdapter;
import com.obdaro.android.mln.content.MediaItem;

import java.util.List;

public class GalleryPagerAdapter extends AdInterstitialPagerAdapter<MediaItem> {
  
  private String mCatId = null;
  private String mSubCatId = null;

  public GalleryPagerAdapter(Context context, String catId, String subcatId,
      List<MediaItem> mediaItems, int startingPosition) {
    super(context, catId, subcatId, mediaItems, startingPosition);
    mCatId = catId;
    mSubCatId = subcatId;
  }

  @Override
  protected View instantiateBaseItemView(View collection, MediaItem item) {
    Context context = collection.getContext();
    // Every call builds a new page, which begins loading its image immediately.
    return new GalleryPage(context, item,mCatId,mSubCatId);
  }
}
