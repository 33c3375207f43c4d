// Stand-in for the legacy AdMob SDK (com.google.ads), not the real one: only the members the app calls.
package com.google.ads;

/** Banner sizes in dp. */
public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
