/*
 * Maps numeric string ids to ad placement types, using a lookup table that is filled once when the
 * enum class loads.
 */
package com.obdaro.android.common.ads;

import java.util.EnumSet;
import java.util.HashMap;

public enum AdType {
	BANNER("1"),
	FEED("2"),
	LEADERBOARD("7"),
	INTERSTITIAL("8"),
	OPEN("9"),
	RETINA_BANNER("10"),
	RSS_TOP("11"),
	RSS_BOTTOM("12"),
	FRONT_PAGE_RECT("13"),
	MEDIUM_RECTANGLE("14"),
	MOBILE_INTERSTITIAL("15"),
	MOBILE_OPEN("16"),
	MOBILE_FRONT_BANNER("17")
	;
	
	                /*
     * Static map used to look up enum via id.
     */
    private static final HashMap<String,AdType> vList=new HashMap<String,AdType>();
    
    /*
     * Initializes the static map.
     */
    static
    {
        // Every constant is registered under its id, and the ids are all distinct, so no entry
        // overwrites another.
        for( AdType location:EnumSet.allOf(AdType.class))
        {
            vList.put(location.getId(), location);
        }
    }
	
	private String id;
	AdType(String id) {
		this.id = id;
	}
	public String getId() {
		return id;
	}


	/**
	 * Returns null for an id that has no constant, such as "3".
	 */
	public static AdType instance(String id){
		return vList.get(id);
	}
}
