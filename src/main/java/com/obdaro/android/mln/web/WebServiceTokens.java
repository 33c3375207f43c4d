/*
 * Constants shared by web-service code: the User-Agent header name, string defaults for values
 * that are unknown or missing, and placeholder tokens that WebUtils.replaceTokens looks up, using
 * each whole token including its underscores as the map key, and swaps for values in URL or text
 * templates.
 */
package com.obdaro.android.mln.web;

public interface WebServiceTokens {

	/**
	 * Header name that NetworkUtils.getHttpConnection sets to the application's user-agent string
	 * on every connection it opens.
	 */
	public static final String USER_AGENT_PROPERTY = "User-Agent";
	/**
	 * Defaults are strings, matching the String values of the map that replaceTokens takes;
	 * several use -1 or -999 as markers.
	 */
	public static final String UNKNOWN_LAST_SECONDS = "-1";
	public static final String UNKNOWN_LAST_RUNID = "-1";
	public static final String UNKNOWN_DEFAULT_POSTAL_CODE = "-999";
	public static final String DEFAULT_CAT_ID = "0";
	public static final String DEFAULT_SUBCAT_ID = "0";
	public static final String ANDROID_PHONE_TYPE = "1";
	public static final String BACKFILL_ADAGOGO_ID = "-1";
	public static final String BACKFILL_CLICK_TYPE = "-1";
	public static final String DEFAULT_LAT_LNG = "-999";
	public static final String DEFAULT_ARTICLE_TITLE = "Unknown";
	/**
	 * An empty title, kept separate from DEFAULT_ARTICLE_TITLE, which is the word Unknown.
	 */
	public static final String NOT_AN_ARTICLE_ARTICLE_TITLE = "";

	/**
	 * Every token fits the replaceTokens pattern of upper-case words joined by single underscores
	 * and wrapped in underscores, such as _LAST_RUN_ID_.
	 */
	public static final String LAST_LATITUDE_TOKEN = "_LAST_LATITUDE_";
	public static final String LAST_LONGITUDE_TOKEN = "_LAST_LONGITUDE_";
	public static final String LAST_SECONDS_TOKEN = "_LAST_SECONDS_";
	public static final String LAST_RUN_ID_TOKEN = "_LAST_RUN_ID_";
	public static final String CLICK_TYPE_ID_TOKEN = "_CLICK_TYPE_ID_";
	public static final String APP_VERSION_TOKEN = "_APP_VERSION_";

	/**
	 * Same format; in replaceTokens, a token with no entry in the map is left in the text
	 * unchanged rather than removed.
	 */
	public static final String RUN_ID_TOKEN = "_RUN_ID_";
	public static final String DEFAULT_POSTAL_CODE_TOKEN = "_DEFAULT_POSTAL_CODE_";
	public static final String POSTAL_CODE_TOKEN = "_POSTAL_CODE_";
	public static final String LATITUDE_TOKEN = "_LATITUDE_";
	public static final String LONGITUDE_TOKEN = "_LONGITUDE_";
	public static final String LINK_ID_TOKEN = "_LINK_ID_";
	public static final String EMAIL_TOKEN = "_EMAIL_";
	public static final String PHONE_NUMBER_TOKEN = "_PHONE_NUMBER_";
	public static final String CATEGORY_ID_TOKEN = "_CATEGORY_ID_";
	public static final String AD_TYPE_ID_TOKEN = "_AD_TYPE_ID_";
	public static final String ARTICLE_LINK_TOKEN = "_ARTICLE_LINK_";
	public static final String ARTICLE_TITLE_TOKEN = "_ARTICLE_TITLE_";
	public static final String ARTICLE_SUMMARY_TOKEN = "_ARTICLE_SUMMARY_";
	public static final String ARTICLE_IMAGE_TOKEN = "_ARTICLE_IMAGE_";
	public static final String SUBCATEGORY_ID_TOKEN = "_SUBCATEGORY_ID_";
	public static final String DEVICE_DESC_TOKEN = "_DEVICE_DESC_";
	public static final String DEVICE_TYPE_ID_TOKEN = "_DEVICE_TYPE_ID_";
	public static final String DEVICE_VERSION_TOKEN = "_DEVICE_VERSION_";
	public static final String DEVICE_UUID_TOKEN = "_DEVICE_UUID_";
	public static final String AD_NETWORK_ID_TOKEN = "_AD_NETWORK_ID_";
	public static final String SELECTED_CATEGORY_TOKEN = "_SELECTED_CATEGORY_";
	public static final String AD_ID_TOKEN = "_AD_ID_";
	public static final String AD_HASH_TOKEN = "_AD_HASH_";
	public static final String TIMESTAMP_TOKEN = "_TIMESTAMP_";
	public static final String AD_TYPE_STRING_TOKEN = "_AD_TYPE_STRING_";
	public static final String AD_STATUS_TOKEN = "_AD_STATUS_";

}
