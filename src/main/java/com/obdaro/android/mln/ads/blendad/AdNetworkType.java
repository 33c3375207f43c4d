/*
 * Ad network identifiers, each with a numeric code and a backfill flag. A static map built once
 * from all constants turns codes back into constants, and isSupportedOnFillOption checks each
 * network against a fill option.
 */
package com.obdaro.android.mln.ads.blendad;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;

public enum AdNetworkType implements Serializable {
	ADAGOGO (1, false),
	ADMOB (2, true),
	QUATTRO (3, true),
	JUMPTAP (4, true),
	MDOTM (5, true),
	MILLENIAL (6, true),
	VIDEOEGG (7, true),
	GOOGLE (8, true),
	ADAGOGO_BFILL (9, true),
	MICROSOFT (77, true),
	IAD (92, true);
	
	private static final HashMap<Integer, AdNetworkType> vList;
	private int value = 0;
	private boolean isBackfill = false;
	static {
		vList = new HashMap<Integer, AdNetworkType>();
		for(AdNetworkType anv : EnumSet.allOf(AdNetworkType.class)) {
			vList.put(anv.getValue(), anv);
		}
	}
	AdNetworkType(int value, boolean isBackfill) {
		this.value = value;
		this.isBackfill = isBackfill;
	}
	
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException on non-numeric text; a numeric code that is
	 * not listed, such as 10, returns null.
	 */
	public static AdNetworkType instance(String value) {
		return vList.get(Integer.parseInt(value));
	}
	
	public static AdNetworkType instance(int value) {
		return vList.get(value);
	}
	
	/**
	 * Backfill networks are allowed where the option includes backfill, and ADAGOGO, the only
	 * non-backfill network, where it includes Adagogo. For example, ADMOB on ADAGOGO_ONLY gives
	 * false, and NONE gives false for every network.
	 */
	public boolean isSupportedOnFillOption(AdNetworkFillOption fillOp){
		boolean result = false;
		if(fillOp != null){
			if((fillOp.includesBackfill() && isBackfill) || (fillOp.includesAdagogo() && !isBackfill)){
				result = true;
			}
		}
		return result;
	}
}
