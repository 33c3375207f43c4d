// Stand-in for the legacy AdMob SDK (com.google.ads), not the real one: only the members the app calls.
package com.google.ads;

/** Receives the outcome of AdView.loadAd. */
public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
