/*
 * Holds one media rendition (URL, MIME type, media type, bitrate, location, text, size and video
 * id) as a row of the media_entries table, linked to its MediaItem through the media_item_id
 * foreign column. MediaItem.parse fills entries through the package-private setters, while create
 * sets every column in one call. getYouTubeIntent turns an entry into an Intent that shows its
 * video.
 */
package com.obdaro.android.mln.content;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.obdaro.android.mln.web.browser.WebBrowserActivity;
import com.google.common.base.Preconditions;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "media_entries", daoClass = MediaEntryDaoImpl.class)
public class MediaEntry {
    /**
     * Column names, also used in queries such as MediaEntryDaoImpl.queryForAllImages.
     */
    public static final String ID_FIELD_NAME = "_id";
    public static final String URL_FIELD_NAME = "url";
    public static final String MIME_TYPE_FIELD_NAME = "mime_type";
    public static final String MEDIA_TYPE_FIELD_NAME = "media_type";
    public static final String BITRATE_FIELD_NAME = "bitrate";
    public static final String LATITUDE_FIELD_NAME = "latitude";
    public static final String LONGITUDE_FIELD_NAME = "longitude";
    public static final String TITLE_FIELD_NAME = "title";
    public static final String DESCRIPTION_FIELD_NAME = "description";
    public static final String CREDIT_FIELD_NAME = "credit";
    public static final String WIDTH_FIELD_NAME = "width";
    public static final String HEIGHT_FIELD_NAME = "height";
    public static final String MEDIA_ITEM_ID_FIELD_NAME = "media_item_id";
    public static final String VIDEO_ID_FIELD_NAME = "video_id";

    /**
     * Assigned by the database on insert; stays 0 until then.
     */
    @DatabaseField(generatedId = true, columnName = ID_FIELD_NAME)
    private int id;

    @DatabaseField(columnName = URL_FIELD_NAME)
    private String url;

    @DatabaseField(columnName = MIME_TYPE_FIELD_NAME)
    private String mimeType;

    /**
     * MediaEntryDaoImpl.queryForAllImages filters on this column.
     */
    @DatabaseField(columnName = MEDIA_TYPE_FIELD_NAME)
    private MediaItem.MediaType mediaType;

    /**
     * Stays 0 when the JSON gives no usable bitrate; width and height behave the same way in
     * MediaItem.parse.
     */
    @DatabaseField(columnName = BITRATE_FIELD_NAME)
    private int bitrate;

    @DatabaseField(columnName = LATITUDE_FIELD_NAME)
    private float latitude;

    @DatabaseField(columnName = LONGITUDE_FIELD_NAME)
    private float longitude;

    @DatabaseField(columnName = TITLE_FIELD_NAME)
    private String title;

    @DatabaseField(columnName = DESCRIPTION_FIELD_NAME)
    private String description;

    @DatabaseField(columnName = CREDIT_FIELD_NAME)
    private String credit;

    @DatabaseField(columnName = WIDTH_FIELD_NAME)
    private int width;

    @DatabaseField(columnName = HEIGHT_FIELD_NAME)
    private int height;

    @DatabaseField(columnName = VIDEO_ID_FIELD_NAME)
    private String videoId;

    /**
     * With foreignAutoCreate, ORMLite inserts the parent MediaItem when an entry is created whose
     * parent has no id yet.
     */
    @DatabaseField(columnName = MEDIA_ITEM_ID_FIELD_NAME, foreign = true, foreignAutoCreate = true)
    private MediaItem parent;

    /**
     * Used by MediaItem.parse, so each entry points at its item before its fields are read.
     */
    MediaEntry(MediaItem parent) {
        this.parent = parent;
    }

    /**
     * No-arg constructor, used by ORMLite row mapping and by create.
     */
    MediaEntry() {
    }

    public MediaItem getParent() {
        return parent;
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getBitrate() {
        return bitrate;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCredit() {
        return credit;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getVideoId() {
        return videoId;
    }

    public MediaItem.MediaType getMediaType() {
        return mediaType;
    }

    void setUrl(String url) {
        this.url = url;
    }

    void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    void setMediaType(MediaItem.MediaType mediaType) {
        this.mediaType = mediaType;
    }

    void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    void setTitle(String title) {
        this.title = title;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setCredit(String credit) {
        this.credit = credit;
    }

    void setWidth(int width) {
        this.width = width;
    }

    void setHeight(int height) {
        this.height = height;
    }

    void setVideoId(String id) {
        this.videoId = id;
    }

    /**
     * Sets every column at once; the id stays unassigned until the entry is saved.
     */
    public static MediaEntry create(MediaItem parent, String url, String mimeType, MediaItem.MediaType type,
                                    int bitrate, float lat, float lng, String title, String description,
                                    String credit, int width, int height, String videoId) {
        MediaEntry result = new MediaEntry();
        result.url = url;
        result.mimeType = mimeType;
        result.mediaType = type;
        result.bitrate = bitrate;
        result.latitude = lat;
        result.longitude = lng;
        result.title = title;
        result.description = description;
        result.credit = credit;
        result.width = width;
        result.height = height;
        result.videoId = videoId;
        result.parent = parent;
        return result;
    }

    /**
     * Builds a view Intent for the vnd.youtube URI of the entry's video id, then checks whether
     * any activity resolves it; a null video id throws NullPointerException.
     */
    public static Intent getYouTubeIntent(final Context context, final MediaEntry entry) {
        Preconditions.checkNotNull(entry.videoId);
        String videoId = entry.getVideoId();
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://"+videoId));
        // resolveActivity returns null when no activity can handle the Intent.
        ResolveInfo info = context.getPackageManager().resolveActivity(i, 0);

        // fall back to the in-app browser when no YouTube handler is installed
        if (info == null) {
            // The fallback opens the entry's url, not its video id.
            String url = entry.url;
            i = new Intent(context, WebBrowserActivity.class);
            i.setData(Uri.parse(url));
        }
        return i;
    }
}
