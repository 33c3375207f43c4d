/*
 * Full-area ad view that loads an ad's HTML link in a WebView and keeps a loading spinner showing
 * until the page finishes. Tapping the overlaid click shield opens the ad's call-to-action screen.
 * setAd binds the child views, configures the WebView and starts the load, and onShown reports the
 * impression once per ad.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.VisibilityStateListener;

public class InterstitialAdView extends FrameLayout implements VisibilityStateListener, View.OnClickListener {
	private static String TAG = InterstitialAdView.class.getSimpleName();
	private View mClickShield = null;
	private WebView mAdView = null;
	private ProgressBar mLoadingSpinner = null;
	private AdagogoAd mAd = null;
	/**
	 * The constructors that take attributes neither inflate the layout nor run init; setAd runs
	 * init itself, so views built from XML still get their children bound.
	 */
	public InterstitialAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only this constructor inflates the interstitial layout into the view itself.
	 */
	public InterstitialAdView(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.adagogo_interstitial, this, true);
		init();
	}

	public InterstitialAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Rebinds the child views and reapplies the WebView settings. It can run more than once, and
	 * setAd calls it on every use.
	 */
	public void init(){
		mClickShield = findViewById(R.id.clickShield);
		mLoadingSpinner = (ProgressBar)findViewById(R.id.loadingSpinner);
		mAdView = (WebView)findViewById(R.id.adView);
		/* Enable focus & JavaScript */
		mAdView.setFocusable(true);
		mAdView.setFocusableInTouchMode(true);
		mAdView.getSettings().setJavaScriptEnabled(true);
		mAdView.getSettings().setPluginsEnabled(true);
		mAdView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		mAdView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		/* Draw scrollbars over the content */
		mAdView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		/* Transparent background */
		mAdView.setBackgroundColor(0x00FFFFFF);
		/* Show the page once it has loaded */
		mAdView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// When the page finishes loading, the spinner is hidden and the WebView is shown
				// in its place.
				reveal();
			}
		});
	}

	public void setAd(AdagogoAd ad) {
		init();
		// Clears any previous page before a new ad is loaded.
		if (mAdView != null) mAdView.clearView();
		if(ad != null) {
			String url = ad.getHtmlLink();
			// The ad is stored, and the click shield is wired, only when the ad has a non-empty
			// link.
			if(url != null && url.length() > 0) {
				mAd = ad;
				mAdView.loadUrl(url);
				mClickShield.setOnClickListener(this);
			}
		}
	}

	public void onShown() {
		if(mAd != null && !mAd.hasImpressionBeenSent()) {
			// Logs the impression first, then marks the ad so that later shows skip it.
			AdagogoMetricServiceUtils.logAdagogoImpression(getContext(), mAd);
			mAd.setImpressionSent(true);
		}
	}

	public void onHidden() {

	}

	void reveal() {
		mLoadingSpinner.setVisibility(View.GONE);
		mAdView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (mAd != null) {
			Context context = getContext();
			Intent intent = new Intent();

			// The ad travels as a serializable extra, and LauncherActivity reads it back under the
			// same key.
			intent.setComponent(new ComponentName(context, LauncherActivity.class));
			intent.putExtra(LauncherActivity.EXTRA_AD_DATA, mAd);
			context.startActivity(intent);
		}
	}
}
