/*
 * Result of one ad request: the response code, the request values the server reported, and the
 * parsed ads. The create factory sets all of them once, and they are only read afterwards.
 */
package com.obdaro.android.mln.ads.adagogo;

import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils.AdLocation;

import java.util.List;

public class AdagogoAdResponse
{

	/**
		Creates a new AdagogoAdResponse
	 */
	public static AdagogoAdResponse create(String linkId, String mlnAppId,
										   String requestedCategory, String requestedSubcategory,
										   AdLocation location, ResponseCode responseCode, List<AdagogoAd> ads)
	{
		AdagogoAdResponse result = new AdagogoAdResponse();
		result.linkId = linkId;
		result.mlnAppId = mlnAppId;
		result.requestedCategory = requestedCategory;
		result.requestedSubcategory = requestedSubcategory;
		result.requestedLocation = location;
		result.responseCode = responseCode;
		result.ads = ads;

		return result;
	}

	public enum ResponseCode
	{
		NO_INVENTORY, ERROR, FILLED
	}

	private ResponseCode responseCode;
	private String linkId, mlnAppId, requestedCategory, requestedSubcategory;
	private AdLocation requestedLocation;

	private List<AdagogoAd> ads;

	/**
		Instances are created through
		{@link #create(String, String, String, String, AdLocation, ResponseCode, List)},
		so this constructor is hidden.
	 */
	private AdagogoAdResponse()
	{
	}

	public ResponseCode getResponseCode()
	{
		return responseCode;
	}

	/**
	 * Null-safe because equals is called on the FILLED constant, so a response with no code
	 * reports false.
	 */
	public boolean wasFilled()
	{
		return ResponseCode.FILLED.equals(responseCode);
	}

	public AdLocation getRequestedLocation()
	{
		return requestedLocation;
	}

	public String getRequestedCategory() { return requestedCategory; }

	public String getRequestedSubcategory() { return requestedSubcategory; }

	public List<AdagogoAd> getAds()
	{
		return ads;
	}

	/**
	 * Package-private, so only code in this package reads the link id and app id.
	 */
	String getLinkId() { return linkId; }

	String getMlnAppId() { return mlnAppId; }
}
