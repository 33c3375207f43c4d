// Stand-in for the legacy AdMob SDK (com.google.ads), not the real one: only the members the app calls.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** A banner view that shows a plain placeholder ad on each load. */
public class AdView extends RelativeLayout implements Ad {
	private final TextView mBanner;
	private AdListener mListener;
	private Runnable mPending;
	/** Loads answer whether or not the view is attached yet, as the SDK's do. */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		float density = getResources().getDisplayMetrics().density;
		mBanner = new TextView(activity);
		mBanner.setGravity(Gravity.CENTER);
		mBanner.setTextColor(Color.WHITE);
		mBanner.setBackgroundColor(0xFF3366CC);
		LayoutParams params = new LayoutParams((int) (size.width * density), (int) (size.height * density));
		params.addRule(CENTER_IN_PARENT);
		addView(mBanner, params);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	/** Answers the listener on the main thread with the placeholder banner. */
	public void loadAd(final AdRequest request) {
		stopLoading();
		mPending = new Runnable() {
			public void run() {
				mPending = null;
				mBanner.setText("Ad " + request.keywords);
				if (mListener != null) {
					mListener.onReceiveAd(AdView.this);
				}
			}
		};
		mHandler.post(mPending);
	}

	public void stopLoading() {
		if (mPending != null) {
			mHandler.removeCallbacks(mPending);
			mPending = null;
		}
	}
}
