/*
 * A WebView that stores a URL through setUrl and loads it only when onShown is called through
 * VisibilityStateListener, so loading waits until the view is reported as shown; onHidden does
 * nothing.
 */
package com.obdaro.android.mln.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.obdaro.android.mln.ads.VisibilityStateListener;

public class LazyLoadWebView extends WebView implements
		VisibilityStateListener {

	private String latentUrl = null;

	public LazyLoadWebView(Context context) {
		super(context);
	}

	public LazyLoadWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LazyLoadWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LazyLoadWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}

	public void setUrl(String nextUrl) {
		this.latentUrl = nextUrl;
	}

	@Override
	public void onShown() {
		// Each onShown call loads the most recently set URL again, even if that URL was already
		// loaded earlier.
		this.loadUrl(this.latentUrl);
	}

	@Override
	public void onHidden() {
		// Intentionally left blank
	}


}
