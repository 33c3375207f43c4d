/*
 * Callback through which an ad adapter reports a fill success or failure.
 */
package com.obdaro.android.mln.ads.blendad;

public interface AdFillListener {

	public void adFillSuccess(AdNetworkAdapter adapter);

	public void adFillFailure(AdNetworkAdapter adapter);

}
