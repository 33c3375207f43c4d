/*
 * Source of the ad location, the target network and the request parameter map; BlendAdFrame hands
 * it to each adapter it builds.
 */
package com.obdaro.android.mln.ads.blendad;

import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils;

import java.util.Map;

public interface AdRequestAdvisor {
	
	public static final String SUBCATEGORY_ID = "feedId";
	public static final String CATEGORY_ID = "catId";
	
	public AdagogoRequestUtils.AdLocation getAdLocation();
	public AdNetworkType getTargetNetwork();
	public Map<String, String> getAdRequestParams();
}
