package com.obdaro.android.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * A FrameLayout that shows the image at a URL, loaded through ImageLoader, with an optional
 * progress indicator and a drawable for when there is no image.
 */
public class WebImageView extends FrameLayout {

	private final ImageView mImageView;
	private ProgressBar mProgress = null;
	private Drawable mNoImageDrawable = null;
	private String mImageUrl = null;
	/**
	 * The URL whose image is shown or on its way; a callback for any other URL is dropped, so a
	 * recycled view never gets an old picture.
	 */
	private String mLoadingUrl = null;

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageView = new ImageView(context);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * @param progress spun while loading; null for no progress indicator
	 * @param error shown when there is no image
	 */
	public WebImageView(Context context, String imageUrl, Drawable progress, Drawable error,
			boolean autoLoad) {
		this(context, null);
		mImageUrl = imageUrl;
		mNoImageDrawable = error;
		if (progress != null) {
			mProgress = new ProgressBar(context);
			mProgress.setIndeterminateDrawable(progress);
			mProgress.setVisibility(GONE);
			addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER));
		}
		if (autoLoad) {
			loadImage();
		}
	}

	public ImageView getImageView() {
		return mImageView;
	}

	/**
	 * Only stores the URL; loadImage fetches it. The current picture stays until then.
	 */
	public void setImageUrl(String imageUrl) {
		mImageUrl = imageUrl;
	}

	/**
	 * Shows the image for the URL, fetching it if needed. Does nothing if that URL is already
	 * shown or loading; shows the no-image drawable if there is no URL or the load fails.
	 */
	public void loadImage() {
		if (mImageUrl == null) {
			mImageView.setImageDrawable(mNoImageDrawable);
			return;
		}
		if (mImageUrl.equals(mLoadingUrl)) {
			return;
		}
		mLoadingUrl = mImageUrl;
		if (mProgress != null) {
			mProgress.setVisibility(VISIBLE);
		}
		ImageLoader.load(mImageUrl, new ImageLoader.Callback() {
			@Override
			public void onImageLoaded(String url, Bitmap bitmap) {
				if (url.equals(mLoadingUrl)) {
					if (mProgress != null) {
						mProgress.setVisibility(GONE);
					}
					if (bitmap != null) {
						mImageView.setImageBitmap(bitmap);
					} else {
						mImageView.setImageDrawable(mNoImageDrawable);
					}
				}
			}
		});
	}

	/**
	 * Clears the picture and the URL, and drops any load still on its way.
	 */
	public void reset() {
		mImageUrl = null;
		mLoadingUrl = null;
		mImageView.setImageDrawable(null);
		if (mProgress != null) {
			mProgress.setVisibility(GONE);
		}
	}

	/**
	 * Sets the drawable for when there is no image, and shows it now unless an image is shown or
	 * loading.
	 */
	public void setNoImageDrawable(int resId) {
		mNoImageDrawable = getResources().getDrawable(resId);
		if (mLoadingUrl == null) {
			mImageView.setImageDrawable(mNoImageDrawable);
		}
	}
}
