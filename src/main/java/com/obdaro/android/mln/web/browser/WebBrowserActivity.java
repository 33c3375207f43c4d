/*
 * Shows one web page in a WebView under a title line and a loading spinner, and can swap the whole
 * browser layout for a full-screen view that the page supplies. onCreate wires a
 * FirstPageFinishWebClient, whose one-time callback hides the spinner, and a
 * WebBrowserChromeClient that is given this activity. The public poster, progress-view,
 * custom-view and title methods do nothing on their own and act only when another object calls
 * them. mCustomView and mCustomCallback are set together and cleared together, and onBackPressed
 * reads mCustomView to decide what Back does.
 */
package com.obdaro.android.mln.web.browser;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.web.FirstPageFinishWebClient;

/**
 * In-app browser for the URL in the starting intent's data, with the page title above it and
 * full-screen HTML5 video.
 */
public class WebBrowserActivity extends Activity implements FirstPageFinishWebClient.FirstPageCallback {
	/**
	 * Fills the container and centres its content, so the full-screen view covers the browser
	 * layout; one static params object serves every addView.
	 */
	private static final FrameLayout.LayoutParams COVER_SCREEN = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

	private FrameLayout mContainer;
	private LinearLayout mBrowser;
	private TextView mTitle;
	private WebView mWebView;
	private ProgressBar mLoadingSpinner;
	/**
	 * Non-null exactly while a full-screen view is in the container.
	 */
	private View mCustomView = null;
	private WebChromeClient.CustomViewCallback mCustomCallback = null;
	/**
	 * Decoded on first request and then kept for later calls.
	 */
	private Bitmap mDefaultVideoPoster = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_browser);
		mContainer = (FrameLayout) findViewById(R.id.webContainer);
		mBrowser = (LinearLayout) findViewById(R.id.browserLayout);
		mTitle = (TextView) findViewById(R.id.title);
		mLoadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// true keeps later links inside this WebView; URLs that WebUtils marks as external still
		// go to other apps.
		mWebView.setWebViewClient(new FirstPageFinishWebClient(this, true));
		mWebView.setWebChromeClient(new WebBrowserChromeClient(this));

		// The title starts out as the raw URL and stays that way until setDisplayTitle replaces
		// it.
		mTitle.setText(getIntent().getDataString());
		mWebView.loadUrl(getIntent().getDataString());
	}

	@Override
	public void onPageLoaded(WebView view, String url) {
		mLoadingSpinner.setVisibility(View.GONE);
	}

	public Bitmap getDefaultVideoPoster() {
		if (mDefaultVideoPoster == null) {
			mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.default_video_poster);
		}
		return mDefaultVideoPoster;
	}

	public View getVideoLoadingProgressView() {
		// Each call returns a new ProgressBar, not a shared one.
		return new ProgressBar(this);
	}

	/**
	 * Covers the screen with the page's full-screen (video) view; only one at a time.
	 */
	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		// A second request is refused at once through its own callback, so the page is not left
		// waiting for a view that is never shown.
		if (mCustomView != null) {
			callback.onCustomViewHidden();
			return;
		}
		mContainer.addView(view, COVER_SCREEN);
		mCustomView = view;
		mCustomCallback = callback;
		mBrowser.setVisibility(View.GONE);
	}

	public void onHideCustomView() {
		if (mCustomView == null) {
			return;
		}
		// The browser is made visible again before the callback is told; clearing the callback
		// afterwards makes a repeated call return early at the null check.
		mContainer.removeView(mCustomView);
		mCustomView = null;
		mBrowser.setVisibility(View.VISIBLE);
		mCustomCallback.onCustomViewHidden();
		mCustomCallback = null;
	}

	public void setDisplayTitle(String title) {
		mTitle.setText(title);
	}

	/**
	 * Back leaves full-screen video first, then walks back through the page history.
	 */
	@Override
	public void onBackPressed() {
		if (mCustomView != null) {
			onHideCustomView();
		} else if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mWebView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is released last, after the activity's own teardown.
		mWebView.destroy();
	}
}
