package com.obdaro.android.common.images;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the images for WebImageView: fetches the bytes through the installed ImageRetriever off
 * the main thread, decodes them and keeps the bitmaps in memory for the configured minutes.
 */
public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();

	/**
	 * Receives the bitmap, or null when the image could not be had, on the main thread.
	 */
	interface Callback {
		void onImageLoaded(String url, Bitmap bitmap);
	}

	private static class CachedBitmap {
		final Bitmap bitmap;
		final long time = System.currentTimeMillis();

		CachedBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
	private static LruCache<String, CachedBitmap> sCache = null;
	private static long sExpireMillis = 0;
	private static ImageRetriever sRetriever = null;

	/**
	 * Sets up the memory cache (an eighth of the app's memory class) and how long an image stays
	 * in it.
	 */
	public static synchronized void initialize(Context context, int cacheExpireMinutes) {
		if (sCache == null) {
			int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
			sCache = new LruCache<String, CachedBitmap>(memoryClass * 1024 * 1024 / 8) {
				@Override
				protected int sizeOf(String url, CachedBitmap cached) {
					return cached.bitmap.getRowBytes() * cached.bitmap.getHeight();
				}
			};
		}
		sExpireMillis = cacheExpireMinutes * 60000L;
	}

	public static synchronized void setImageRetriever(ImageRetriever retriever) {
		sRetriever = retriever;
	}

	/**
	 * Must be called on the main thread. A fresh cached image is handed over at once; otherwise
	 * it is fetched in the background and handed over later. Before initialize and
	 * setImageRetriever there are no images.
	 */
	static void load(final String url, final Callback callback) {
		final ImageRetriever retriever;
		final LruCache<String, CachedBitmap> cache;
		synchronized (ImageLoader.class) {
			retriever = sRetriever;
			cache = sCache;
		}
		if (retriever == null || cache == null) {
			callback.onImageLoaded(url, null);
			return;
		}
		retriever.notifyImageRequestStarted();
		CachedBitmap cached = cache.get(url);
		if (cached != null && System.currentTimeMillis() - cached.time < sExpireMillis) {
			callback.onImageLoaded(url, cached.bitmap);
			return;
		}
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					byte[] data = retriever.retrieveImageData(url);
					if (data != null) {
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					}
				} catch (IOException e) {
					Log.w(TAG, "Unable to load image " + url, e);
				}
				if (bitmap != null) {
					cache.put(url, new CachedBitmap(bitmap));
				}
				final Bitmap result = bitmap;
				sMainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onImageLoaded(url, result);
					}
				});
			}
		});
	}
}
