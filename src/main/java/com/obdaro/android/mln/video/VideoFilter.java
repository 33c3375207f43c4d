package com.obdaro.android.mln.video;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.MediaItem;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Picks the article's media entry that Android's VideoView plays best on this device.
 */
public class VideoFilter {

	private static final List<String> PLAYABLE_MIME_TYPES = Arrays.asList("video/mp4", "video/3gpp",
			"video/webm", "application/x-mpegurl", "application/vnd.apple.mpegurl", "audio/mpeg",
			"audio/mp4", "audio/aac");

	/**
	 * Among the VIDEO and AUDIO entries with a playable mime type, returns the highest bitrate one
	 * that fits the screen (unknown sizes fit), else the lowest bitrate one; null when none is
	 * playable.
	 */
	public static MediaEntry getMostCompatibleVideoEntry(Article article) {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int maxSide = Math.max(dm.widthPixels, dm.heightPixels);
		int minSide = Math.min(dm.widthPixels, dm.heightPixels);

		MediaEntry best = null;
		boolean bestFits = false;
		for (MediaItem item : article.getMedia(MediaItem.MediaType.VIDEO, MediaItem.MediaType.AUDIO)) {
			for (MediaEntry entry : item.getEntries()) {
				String mime = entry.getMimeType();
				if (mime == null || !PLAYABLE_MIME_TYPES.contains(mime.toLowerCase(Locale.US))) {
					continue;
				}
				boolean fits = Math.max(entry.getWidth(), entry.getHeight()) <= maxSide
						&& Math.min(entry.getWidth(), entry.getHeight()) <= minSide;
				if (best == null || (fits && !bestFits)
						|| (fits == bestFits && (fits ? entry.getBitrate() > best.getBitrate()
								: entry.getBitrate() < best.getBitrate()))) {
					best = entry;
					bestFits = fits;
				}
			}
		}
		return best;
	}
}
