/*
 * Contract for one ad source: a context, advisor and fill listener are handed in, it is started
 * and stopped, it exposes its ad view and can be destroyed.
 */
package com.obdaro.android.mln.ads.blendad;

import android.content.Context;
import android.view.View;

public interface AdNetworkAdapter {
	
	public static enum AdapterState{
		UNINITIALIZED,
		INITIALIZED,
		STARTED,
		STOPPED
	}
	
	void initialize(Context context);
	void registerAdvisor(AdRequestAdvisor advisor);
	void setFillListener(AdFillListener listener);
	void start(int searchFrequency);
	void stop();
	View getAdView();
	void changeRefreshInterval(int newInterval);
	void destroy();
}
