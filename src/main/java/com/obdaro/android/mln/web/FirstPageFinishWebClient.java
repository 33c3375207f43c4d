package com.obdaro.android.mln.web;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebViewClient that tells its callback when the first page has finished loading. URLs that
 * WebUtils says belong to another app go to the OS; once the first page is up, other links stay
 * in the view only when keepLinksInView is set, else they open outside too.
 */
public class FirstPageFinishWebClient extends WebViewClient {
	private static final String TAG = FirstPageFinishWebClient.class.getSimpleName();

	public interface FirstPageCallback {
		void onPageLoaded(WebView view, String url);
	}

	private final FirstPageCallback mCallback;
	private final boolean mKeepLinksInView;
	private boolean mFirstPageLoaded = false;

	public FirstPageFinishWebClient(FirstPageCallback callback, boolean keepLinksInView) {
		mCallback = callback;
		mKeepLinksInView = keepLinksInView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (!WebUtils.shouldExternallyOpenUrl(url) && (mKeepLinksInView || !mFirstPageLoaded)) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), WebUtils.guessExternalDataType(url));
		try {
			view.getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No activity to open " + url);
		}
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (!mFirstPageLoaded) {
			mFirstPageLoaded = true;
			mCallback.onPageLoaded(view, url);
		}
	}
}
