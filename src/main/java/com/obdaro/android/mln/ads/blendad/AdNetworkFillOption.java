/*
 * Fill configuration keyed by a numeric string code, saying whether the Adagogo network, backfill
 * networks, both or neither may fill. AdNetworkType compares its backfill flag against
 * includesBackfill and includesAdagogo.
 */
package com.obdaro.android.mln.ads.blendad;

import java.io.Serializable;

public enum AdNetworkFillOption implements Serializable {
	ADAGOGO_AND_BFILL("1"),
	ADAGOGO_ONLY("2"),
	BFILL_ONLY("3"),
	NONE("4");

	private String value;

	AdNetworkFillOption(String value){
		this.value = value;
	}

	public String getValue(){
		return this.value;
	}

	/**
	 * Linear search over the codes; an unknown code returns null, and so does null input, because
	 * equals(null) is false for every code.
	 */
	public static AdNetworkFillOption instance(String value){
		AdNetworkFillOption option = null;
		for(AdNetworkFillOption opt : AdNetworkFillOption.values()){
			if(opt.value.equals(value)){
				option = opt;
				break;
			}
		}
		return option;
	}

	/**
	 * The int is turned into its decimal text first, so 3 becomes "3" and gives BFILL_ONLY, while
	 * 0 or 5 gives null.
	 */
	public static AdNetworkFillOption instance(int value){
		return AdNetworkFillOption.instance(Integer.toString(value));
	}
	
	public boolean includesBackfill(){
		boolean result = false;
		if(ADAGOGO_AND_BFILL.value.equals(value) || BFILL_ONLY.value.equals(value)){
			result = true;
		}
		return result;
	}
	
	public boolean includesAdagogo(){
		boolean result = false;
		if(ADAGOGO_AND_BFILL.value.equals(value) || ADAGOGO_ONLY.value.equals(value)){
			result = true;
		}
		return result;
	}
	
	/**
	 * Matches by code rather than identity; since each constant has its own code, the result
	 * equals name(), and any other code falls back to NONE.
	 */
	public String getName(){
		String result;
		if(ADAGOGO_AND_BFILL.value.equals(value)){
			result = ADAGOGO_AND_BFILL.name();
		} else if(ADAGOGO_ONLY.value.equals(value)){
			result = ADAGOGO_ONLY.name();
		} else if(BFILL_ONLY.value.equals(value)){
			result  = BFILL_ONLY.name();
		} else {
			result = NONE.name();
		}
		return result;
	}
	
	/**
	 * A null network is reported unsupported; otherwise the decision is made by the network.
	 */
	public boolean supportsAdNetwork(AdNetworkType adNet){
		boolean result = false;
		if(adNet != null){
			result = adNet.isSupportedOnFillOption(this);
		}
		return result;
	}
}
