/*
 * Callback pair telling an implementer when something is shown or hidden.
 */
package com.obdaro.android.mln.ads;

public interface VisibilityStateListener {
	void onShown();
	void onHidden();
}
