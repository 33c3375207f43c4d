package com.obdaro.android.mln.debug;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Debugging class to track various image loading counters.
 */
public class DebugCounter {
	/**
	 * Counters are atomic, so they can be incremented from any thread without locking. They start
	 * at zero and nothing here resets them.
	 */
	private static AtomicInteger imageRequests;
	private static AtomicInteger imageNetRequests;
	private static AtomicInteger imageNetSuccesses;
	private static AtomicInteger imageNetErrors;
	private static AtomicInteger imageNetRedirects;
	static {
		DebugCounter.imageRequests = new AtomicInteger(0);
		DebugCounter.imageNetRequests = new AtomicInteger(0);
		DebugCounter.imageNetSuccesses = new AtomicInteger(0);
		DebugCounter.imageNetErrors = new AtomicInteger(0);
		DebugCounter.imageNetRedirects = new AtomicInteger(0);
	}
	/**
	 * Counts an image request.
	 */
	public static void countImageRequest() {
		// Past Integer.MAX_VALUE an increment wraps to a negative count.
		DebugCounter.imageRequests.incrementAndGet();
	}
	/**
	 * Counts an image load that had to go to the network.
	 */
	public static void countNetworkRequest() {
		DebugCounter.imageNetRequests.incrementAndGet();
	}
	/**
	 * Counts a network image load that was successful.
	 */
	public static void countNetworkSuccess() {
		DebugCounter.imageNetSuccesses.incrementAndGet();
	}
	/**
	 * Counts a network error on image load.
	 */
	public static void countNetworkError() {
		DebugCounter.imageNetErrors.incrementAndGet();
	}
	/**
	 * Counts a network redirect from an image request.
	 */
	public static void countNetworkRedirect() {
		DebugCounter.imageNetRedirects.incrementAndGet();
	}
	/**
	 * Returns the image request count.
	 */
	public static int getImageRequestCount() {
		return DebugCounter.imageRequests.intValue();
	}
	/**
	 * Returns the image network request count.
	 */
	public static int getImageNetworkRequestCount() {
		return DebugCounter.imageNetRequests.intValue();
	}
	/**
	 * Returns the network success count.
	 */
	public static int getImageNetworkSuccessCount() {
		return DebugCounter.imageNetSuccesses.intValue();
	}
	/**
	 * Returns the image network error count.
	 */
	public static int getImageNetworkErrorCount() {
		return DebugCounter.imageNetErrors.intValue();
	}
	/**
	 * Returns the count of redirects.
	 */
	public static int getImageNetworkRedirectCount() {
		return DebugCounter.imageNetRedirects.intValue();
	}
	/**
	 * Returns the number of cache hits, i.e. image requests that did not go to the network.
	 */
	public static int getImageCacheHitCount() {
		// The two counters are read separately rather than as one snapshot. For example, 12
		// requests and 5 network requests give 7.
		return DebugCounter.imageRequests.intValue()
				- DebugCounter.imageNetRequests.intValue();
	}
}
