/*
 * A gray grid tile that inflates a title and a web image and keeps a 150:125 width-to-height ratio
 * taken from the offered width. Callers reach the image through getWebImageView to set its URL and
 * load it. setTitle and setImageDrawable drop the drawing cache and invalidate the view, and
 * onDraw re-enables the cache after each draw.
 */
package com.obdaro.android.mln.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;

public class MultiGalleryTileView extends RelativeLayout {

  private static final String TAG = MultiGalleryTileView.class.getSimpleName();

  private TextView mItemTitle = null;

  private WebImageView mItemImage = null;

  /**
   * BASE_WIDTH and BASE_HEIGHT only set the ratio; the tile's real size follows its width.
   */
  private static final int BASE_WIDTH = 150;

  private static final int BASE_HEIGHT = 125;

  public MultiGalleryTileView(Context context) {
    super(context);

    LayoutInflater
        .from(context)
        .inflate(R.layout.multi_gallery_grid_item_layout, this, true);

    mItemTitle = (TextView) findViewById(R.id.itemTitle);
    mItemImage = (WebImageView) findViewById(R.id.itemImage);

    setBackgroundColor(0xffd3d3d3);

  }

  public void setTitle(String title) {
    mItemTitle.setText(title);
    setDrawingCacheEnabled(false);
    invalidate();
  }

  /**
   * Image URL and loading are handled by the caller through this view.
   */
  public WebImageView getWebImageView() {
    return mItemImage;
  }

  public void setImageDrawable(int resId) {
    // Unlike the frontpage tile, this sets the no-image drawable without resetting the image view
    // first.
    mItemImage.setNoImageDrawable(resId);
    setDrawingCacheEnabled(false);
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // get the size
    int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
    int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
    int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
    int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

    // Example: a width of 180 gives ratio 1.2 and height 150; the parent's height spec is ignored.
    float widthRatio = ((float) sizeWidth) / ((float) BASE_WIDTH);
    int desiredHeight = (int) (((float) BASE_HEIGHT) * widthRatio);

    // generate new specs
    int childWidthSpec = MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.EXACTLY);
    int childHeightSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);

    // set it
    super.onMeasure(childWidthSpec, childHeightSpec);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The cache is enabled after drawing so later draws can reuse it until setTitle or
    // setImageDrawable drops it.
    setDrawingCacheEnabled(true);
  }

}
