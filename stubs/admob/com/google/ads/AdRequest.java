// Stand-in for the legacy AdMob SDK (com.google.ads), not the real one: only the members the app calls.
package com.google.ads;

import android.location.Location;

import java.util.HashSet;
import java.util.Set;

/** Targeting for one ad load. */
public class AdRequest {
	/** Why an ad was not received. */
	public enum ErrorCode {
		NO_FILL,
		NETWORK_ERROR
	}

	Location location;
	final Set<String> keywords = new HashSet<String>();

	public AdRequest setLocation(Location location) {
		this.location = location;
		return this;
	}

	public AdRequest addKeyword(String keyword) {
		keywords.add(keyword);
		return this;
	}
}
