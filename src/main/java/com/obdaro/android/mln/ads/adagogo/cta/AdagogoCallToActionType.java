package com.obdaro.android.mln.ads.adagogo.cta;

/**
 * Kinds of ad click actions. The server names them in lower case, and getValue() is the click
 * type id sent with click metrics.
 */
public enum AdagogoCallToActionType {
	AD_CLICK (1),
	CALL (2),
	COUPON (3),
	MAP (4),
	EMAIL (5),
	FACEBOOK (6),
	TWITTER (7),
	APP_DOWNLOAD (8),
	REMINDER (9),
	VIDEO (10),
	WEB (11),
	YOUTUBE (12);

	private int value = 0;

	AdagogoCallToActionType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
