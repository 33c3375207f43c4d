/*
 * Ad formats, each carrying a lowercase string that getValue returns.
 */
package com.obdaro.android.mln.ads.blendad;

public enum AdTypes {
	BANNER ("banner"),
    FEED ("feed");
	
	private String value = null;
	private AdTypes(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
}
