package com.obdaro.android.common.ads;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * Ad networks keyed by their string id. Only ADAGOGO and ADMOB_MEDIATION are marked supported.
 */
public enum AdNetworkId implements Serializable{
	ADAGOGO("1", true),
	ADMOB_MEDIATION("22", true),
	ADMOB("2", false),
	QUATTRO("3", false),
	JUMPTAP("4", false),
	MDOTM("5", false),
	MILLENIAL("6", false),
	VIDEOEGG("7", false),
	GOOGLE("8", false),
	ADAGOGO_BFILL("9", false),
	MICROSOFT("77", false),
	IAD("92", false),
	;	

	/*
	 * Static map used to look up enum via id.
	 */
    private static final HashMap<String,AdNetworkId> vList=new HashMap<String,AdNetworkId>();
    
    /*
     * Initializes the static map.
     */
    static
    {
        // Ids must stay unique. A duplicate id would replace the earlier constant in the lookup
        // map.
        for(AdNetworkId networkId:EnumSet.allOf(AdNetworkId.class))
        {
            vList.put(networkId.getId(), networkId);
        }
    }
	
	private String id = "";
	private boolean supported = false;
	
	AdNetworkId(String id, boolean supported) {
		this.id = id;
		this.supported = supported;
	}

    /**
     * Returns the id string for this enum.
     * @return The Id string
     */
	public String getId() {
		return id;
	}


    /**
     * Gets whether or not this network is supported.
     * @return If this network is supported.
     */
    public boolean isSupported() {
		return supported;
	}

    /**
     *  Static method to get instance of enum via the id string.
     * @param id The id string of the AdNetworkId we want
     * @return The instance of AdNetworkId.
     */
    public static AdNetworkId instance(String id){
    	// Returns null for an id that is not listed, including null.
    	return vList.get(id);
    }
}
