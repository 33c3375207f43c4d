/*
 * Row view for a single text ad in the article list. setAd fills in the title, the summary and an
 * optional thumbnail, and onShown reports an impression the first time an ad is shown. Child views
 * are looked up lazily, since they may be missing when the constructor runs, and the thumbnail is
 * reset when the row is reused for another ad.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.VisibilityStateListener;
import com.obdaro.android.mln.images.ObdaRoImageService;

public class IntegratedAdView extends LinearLayout implements VisibilityStateListener {
	private static final String TAG = IntegratedAdView.class.getSimpleName();
	
	private AdagogoAd mAd = null;
	private TextView mAdTitle = null;
	private TextView mAdSummary = null;
	private WebImageView mAdThumbnail = null;
	
	
	public IntegratedAdView(Context context, AttributeSet attributes) {
		super(context, attributes);
		init();
	}
	
	public IntegratedAdView(Context context) {
		super(context);
		init();
	}
	
	public IntegratedAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mAdTitle = (TextView)findViewById(R.id.adTitle);
		mAdSummary = (TextView)findViewById(R.id.adSummary);
		mAdThumbnail = (WebImageView)findViewById(R.id.adThumbnail);
	}

	@Override
	public void onShown() {
		// The impression flag lives on the ad object, so recycled rows or repeated shows report
		// each ad only once. The flag is set before the metric is logged.
		if(mAd != null && !mAd.hasImpressionBeenSent()) {
			mAd.setImpressionSent(true);
			AdagogoMetricServiceUtils.logAdagogoImpression(getContext(), mAd);
		}
	}

	@Override
	public void onHidden() {
		
	}
	
	public void setAd(AdagogoAd ad) {
		// Child views may not exist yet when the constructor runs
		if(mAdTitle == null) {
			init();
		} else {
			// Clears the previous ad's image when the row is recycled for another ad.
			mAdThumbnail.reset();
		}

		mAd = ad;
		TextAdDefinition adDef = ad.getTextAd();
		if(adDef != null) {
			mAdTitle.setText(adDef.getTitle());
			mAdSummary.setText(adDef.getContent());

			String imgUrl = adDef.getImageUrl();
			if(imgUrl != null) {
				// The image service is asked for a 164x164 aspect-fill version of the ad image,
				// and the result is then fitted centered in the view.
				ObdaRoImageService.Config config = new ObdaRoImageService.Config();
				config.service = ObdaRoImageService.Service.ASPECTFILL;
				config.height = 164;
				config.width = 164;
				String modUrl = ObdaRoImageService.getImageServiceUrl(getContext(), imgUrl, config);
				ImageView iv = this.mAdThumbnail.getImageView();
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				mAdThumbnail.setVisibility(View.VISIBLE);
				mAdThumbnail.setImageUrl(modUrl);
				mAdThumbnail.loadImage();
			} else {
				// Without an image URL the thumbnail takes up no space in the row.
				mAdThumbnail.setVisibility(View.GONE);
			}
		}
	}
}
