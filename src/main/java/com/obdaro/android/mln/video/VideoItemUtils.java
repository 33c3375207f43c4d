/*
 * Static helpers that find the first media entry whose MIME type equals a given string, ignoring
 * case. The Article and list overloads both funnel into the per-item overload, which scans one
 * item's entries in order. hasMediaItemOfMimeType is a yes/no wrapper over the list search.
 */
package com.obdaro.android.mln.video;

import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.MediaItem;

import java.util.List;

public class VideoItemUtils {

	public final static String YOUTUBE_MIME="doapp/youtube";

	public static boolean hasMediaItemOfMimeType(final String mimeType, final List<MediaItem> videos) {
		final MediaEntry entry = getFirstEntryOfMimeType(mimeType, videos);
		return entry != null;
	}


    public static MediaEntry getFirstEntryOfMimeType(final String mimeType, final Article item){
        return getFirstEntryOfMimeType(mimeType,item.getAllMedia());
    }

    /**
     * Returns the first match across the items in list order. It returns null for a null or empty
     * list, or when no item matches.
     */
    public static MediaEntry getFirstEntryOfMimeType(final String mimeType,final List<MediaItem> items){
        if (items != null && !items.isEmpty()) {
            MediaEntry result = null;
            for (MediaItem i : items) {
                result = getFirstEntryOfMimeType(mimeType, i);
                if (result != null) {
                    break;
                }
            }
            return result;
        } else {
            return null;
        }
    }

    public static MediaEntry getFirstEntryOfMimeType(String mimeType, MediaItem item) {
        MediaEntry result = null;
        final List<MediaEntry> entries = item.getEntries();
        if ( entries != null ) {
            for ( final MediaEntry entry: entries) {
                final String entryMime = entry.getMimeType();
                // Both sides are lowercased with the default locale before comparing. Entries with
                // a null MIME type are skipped.
                if ( entryMime != null && entryMime.toLowerCase().equals(mimeType.toLowerCase())) {
                    return entry;
                }
            }
        }
        return result;
    }

}
