/*
 * A gray tile that inflates a layout holding a title and a web image and sizes itself to a 150:125
 * width-to-height ratio, based only on the width it is offered. Image loading is split into two
 * steps: setImageUrl only stores the URL and resets the image view, and nothing is fetched until
 * loadImage is called. setTitle and setImageDrawable turn the drawing cache off and invalidate the
 * view, and onDraw turns the cache back on after each draw.
 */
package com.obdaro.android.mln.frontpage;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;

public class FrontpageCategoryTileView extends RelativeLayout {
  private static final String TAG = FrontpageCategoryTileView.class.getSimpleName();
  
  private TextView mItemTitle = null;
  private WebImageView mItemImage = null;
  private String imageUrl = null;
  
  /**
   * Together with BASE_HEIGHT, this sets the tile's aspect ratio used by getApproxHeight.
   */
  private static final int BASE_WIDTH = 150;
  private static final int BASE_HEIGHT = 125;

  public FrontpageCategoryTileView(Context context) {
    super(context);

    LayoutInflater.from(context).inflate(R.layout.frontpage_category_cell, this, true);
    
    mItemTitle = (TextView)findViewById(R.id.itemTitle);
    mItemImage = (WebImageView)findViewById(R.id.itemImage);
    
    setBackgroundColor(0xffd3d3d3);
    // Center-crop fills the whole tile with the image and trims whatever overflows.
    mItemImage.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

  }

  public void setTitle(String title) {
    mItemTitle.setText(title);
    // The cache is dropped before invalidating so the redraw shows the new title; onDraw enables
    // it again.
    setDrawingCacheEnabled(false);
    invalidate();
  }

  
  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
    // This only records the URL and clears the current image, so the tile stays empty until
    // loadImage runs.
    mItemImage.reset();
  }
  
  public void setImageDrawable(int resId) {
    mItemImage.reset();
    mItemImage.setNoImageDrawable(resId);
    setDrawingCacheEnabled(false);
    invalidate();  
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    //get the size
    int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
    int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
    int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
    int modeHeight = MeasureSpec.getMode(heightMeasureSpec);    
    
    // The height is derived from the width alone, and both specs are forced to EXACTLY, so the
    // parent's height and modes have no effect.
    int desiredHeight = getApproxHeight(sizeWidth);
    
    //generate new specs
    int childWidthSpec = MeasureSpec.makeMeasureSpec(sizeWidth, MeasureSpec.EXACTLY);
    int childHeightSpec = MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY);

    //set it
    super.onMeasure(childWidthSpec,childHeightSpec);
  }
  
  /**
   * The method is static so callers can size rows before any tile is measured; for example, width
   * 300 gives ratio 2.0 and height 250, and width 100 gives 83.33, truncated to 83.
   */
  public static int getApproxHeight(int approxWidth) {
    float widthRatio = ( (float) approxWidth) / BASE_WIDTH;
    return (int) (BASE_HEIGHT * widthRatio);
  }
  
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    setDrawingCacheEnabled(true);
  }


  public void loadImage() {
    // With no URL set, this does nothing and the no-image drawable stays in place.
    if (imageUrl != null) {
      mItemImage.setImageUrl(imageUrl);
      mItemImage.loadImage();
    }
  }
}
