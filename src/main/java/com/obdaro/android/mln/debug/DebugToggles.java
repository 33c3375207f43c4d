package com.obdaro.android.mln.debug;

/**
 * Interface with a series of preferences to turn on and off debugging settings for development and troubleshooting
 * purposes.
 */
public interface DebugToggles {
	/**
	 * Interface fields are implicitly public static final compile-time constants. Their values are
	 * inlined where they are read, so classes that use them must be rebuilt after a change.
	 */
	boolean DEBUG_AD_METRICS = false;
	boolean DEBUG_BLENDAD = false;
	boolean DEBUG_OVERRIDE = false;
	boolean DEBUG_PARSING = false;
	boolean DEBUG_IMAGE_LOADING = false;
	boolean DEBUG_RESOURCES = false;
	boolean DEBUG_MLN_METRICS = false;
	boolean DEBUG_GENERIC_METRICS = false;
	boolean DEBUG_DB = false;
	boolean DEBUG_INTERSTITIAL_PLACEMENT = false;
	boolean DEBUG_ADMOB_INTERNALS = false;
	boolean DEBUG_CONTENT_METRICS = false;
	boolean DEBUG_CONTENT = false;
	boolean DEBUG_ADAGOGO = false;
	/**
	 * Turns on metrics debugging code.
	 */
	boolean DEBUG_METRICS = false;
	/**
	 * Turns on debug for ads.
	 */
	boolean DEBUG_ADS = false;
	/**
	 * Turns on general use debugging, outside of special interest categories.
	 */
	boolean STARTUP = true;
	/**
	 * Per-screen and per-feature flags, all off as set here.
	 */
	boolean ARTICLE_LIST = false;
	boolean ARTICLE_VIEW = false;
	boolean UPDATE_CHECK = false;
	boolean LOCATION = false;
	boolean WEATHER = false;
	boolean HORIZONTAL_SCROLL_VIEW = false;
	boolean CATEGORY_SELECTORS = false;
	boolean FRONT_PAGE = false;
}
