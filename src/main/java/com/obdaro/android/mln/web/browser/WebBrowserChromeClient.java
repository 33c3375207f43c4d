/*
 * A WebChromeClient that passes the video poster, video loading view, custom view show and hide,
 * and page titles on to a WebBrowserActivity held only through a weak reference, so the client
 * does not keep the activity alive. Once the activity has been collected, each callback does
 * nothing or returns null.
 */
package com.obdaro.android.mln.web.browser;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public class WebBrowserChromeClient extends WebChromeClient {
	private WeakReference<WebBrowserActivity> mActivity = null;

	public WebBrowserChromeClient(WebBrowserActivity activity) {
		this.mActivity = new WeakReference<WebBrowserActivity>(activity);
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		// delegate to WebView activity if possible
		Bitmap ret = null;
		// Returns null when the activity is gone, which is also what the base WebChromeClient
		// returns.
		WebBrowserActivity act = this.mActivity.get();
		if (act != null) {
			ret = act.getDefaultVideoPoster();
		}
		return ret;
	}

	@Override
	public View getVideoLoadingProgressView() {
		// delegate to WebView activity if possible
		View ret = null;
		WebBrowserActivity act = this.mActivity.get();
		if (act != null) {
			ret = act.getVideoLoadingProgressView();
		}
		return ret;
	}

	@Override
	public void onHideCustomView() {
		// delegate to WebView activity if possible
		WebBrowserActivity act = this.mActivity.get();
		if (act != null) {
			act.onHideCustomView();
		}
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// delegate to WebView activity if possible
		WebBrowserActivity act = this.mActivity.get();
		if (act != null) {
			act.onShowCustomView(view, callback);
		}
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		// The base handling runs first, and only then is the title shown by the activity.
		super.onReceivedTitle(view, title);
		WebBrowserActivity act = this.mActivity.get();
		if (act != null) {
			act.setDisplayTitle(title);
		}
	}

}
