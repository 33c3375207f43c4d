/*
 * Shows one media item as a full-size gallery page. The constructor reads the item's URL and
 * title, asks ObdaRoImageService for a resized URL bounded by the display's pixel size, fills the
 * parent and starts loading at once. The first time the page is shown, it starts MetricsService
 * with the category, the subcategory and an article link. That link is the title, or the raw URL
 * when the title is empty. Later shows send nothing, and hiding the page does nothing.
 */
package com.obdaro.android.mln.gallery;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.VisibilityStateListener;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.MediaItem;
import com.obdaro.android.mln.images.ObdaRoImageService;
import com.obdaro.android.mln.metrics.MetricsService;

public class GalleryPage extends WebImageView implements VisibilityStateListener {
  private static final String TAG = GalleryPage.class.getSimpleName();

  private String mCatId = null;
  private String mSubCatId = null;
  private String mImageUrl = null;
  private String mImageTitle = null;

  private boolean metricSent = false;
  
  public GalleryPage(Context context, MediaItem item, String catId, String subcatId) {
    // The no-image tile drawable is handed to the superclass along with the context.
    super(context,null,null,context.getResources().getDrawable(R.drawable.frontpage_tile_noimage), 
        false);
    
    mCatId = catId;
    mSubCatId = subcatId;
    
    MediaEntry entry = item.getEntry();

    mImageUrl = entry.getUrl();
    mImageTitle = entry.getTitle();

    ObdaRoImageService.Config config = new ObdaRoImageService.Config();

    config.service = ObdaRoImageService.Service.RESIZE;
    // A bounding box of display height by width asks the service to fit the image within the
    // current screen size.
    config.useBoundingBox = true;
    config.height = context.getResources().getDisplayMetrics().heightPixels;
    config.width = context.getResources().getDisplayMetrics().widthPixels;

    String modUrl =
        ObdaRoImageService.getImageServiceUrl(context, mImageUrl, config);

    setImageUrl(modUrl);
    ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT);
    setLayoutParams(params);

    // Loading starts as soon as the adapter creates the page, before it is ever shown.
    loadImage();
    

  }

  
  @Override
  public void onShown() {
    // metricSent limits the metric to once per page instance, so a page built again for the same
    // item sends it again.
    if(!metricSent) {
      metricSent = true;
      Context context = getContext();
      Intent intent = new Intent(context,MetricsService.class);
      intent.putExtra(MetricsService.EXTRA_METRIC_TYPE,MetricsService.METRIC_TYPE_MLN);
      intent.putExtra(MetricsService.EXTRA_MLN_CAT_ID, mCatId);
      intent.putExtra(MetricsService.EXTRA_MLN_SUBCAT_ID,mSubCatId);
      // A null or empty title falls back to the original URL, not the resized one.
      if(mImageTitle != null && !mImageTitle.equals("")) {
        intent.putExtra(MetricsService.EXTRA_MLN_ARTICLE_LINK,mImageTitle);
      } else {
        intent.putExtra(MetricsService.EXTRA_MLN_ARTICLE_LINK,mImageUrl);
      }
      context.startService(intent);
    }
  }


  @Override
  public void onHidden() {
  }
}
