package com.obdaro.android.mln.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Bitmap helpers for images read from files.
 */
public class ImageUtils {

	/**
	 * Decodes the file scaled down, keeping its aspect ratio, to fit within maxWidth x maxHeight.
	 * Smaller images keep their size. Returns null if the file is not an image.
	 */
	public static Bitmap aspectFitBitmap(File file, int maxWidth, int maxHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		float scale = Math.min(1f, Math.min((float) maxWidth / options.outWidth,
				(float) maxHeight / options.outHeight));
		int width = Math.max(1, Math.round(options.outWidth * scale));
		int height = Math.max(1, Math.round(options.outHeight * scale));

		// Decode at the largest power-of-two reduction that still covers the target size
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= width
				&& options.outHeight / (options.inSampleSize * 2) >= height) {
			options.inSampleSize *= 2;
		}
		Bitmap sampled = BitmapFactory.decodeFile(file.getPath(), options);
		if (sampled == null) {
			return null;
		}
		Bitmap fitted = Bitmap.createScaledBitmap(sampled, width, height, true);
		if (fitted != sampled) {
			sampled.recycle();
		}
		return fitted;
	}
}
