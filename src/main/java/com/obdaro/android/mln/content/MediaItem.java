/*
 * Represents one media item of an Article as a media_items row, grouping its MediaEntry renditions
 * through a lazy foreign collection. parse reads one JSON array of entry objects into a new item
 * and its entries. It adds the entries to a list the caller supplies rather than to the item's
 * collection, so saving them is left to the caller. The item takes its type from the first entry
 * whose class field matched, and order keeps the position the caller gives. getEntry and
 * getEntries read the lazy collection and close their iterators afterwards.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.tools.data.DataUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@DatabaseTable(tableName = "media_items", daoClass = MediaItemDaoImpl.class)
public class MediaItem {
    public static final String ID_FIELD_NAME = "_id";
    public static final String MEDIA_TYPE_FIELD_NAME = "media_type";
    public static final String ARTICLE_ID_FIELD_NAME = "article_id";
    public static final String ENTRIES_FIELD_NAME = "entries";
    public static final String ORDER_FIELD_NAME = "order";

    public static enum MediaType {
        IMAGE, VIDEO, AUDIO
    }

    /**
     * JSON field names read by parse; class maps to the media type, and type maps to the MIME
     * type.
     */
    private static final String LOCATION_KEY = "location";
    private static final String LATITUDE_KEY = "latitude";
    private static final String LONGITUDE_KEY = "longitude";
    private static final String DESCRIPTION_KEY = "description";
    private static final String CREDIT_KEY = "credit";
    private static final String WIDTH_KEY = "width";
    private static final String HEIGHT_KEY = "height";
    private static final String VIDEO_ID_KEY = "videoId";
    private static final String URL_KEY = "url";
    private static final String TITLE_KEY = "title";
    private static final String MIME_TYPE_KEY = "type";
    private static final String MEDIA_TYPE_KEY = "class";
    private static final String BITRATE_KEY = "bitrate";

    @DatabaseField(generatedId = true, columnName = ID_FIELD_NAME)
    private int id;

    /**
     * Only the parent's id is stored, in the article_id column.
     */
    @DatabaseField(columnName = ARTICLE_ID_FIELD_NAME, foreign = true)
    private Article parent;

    @DatabaseField(columnName = MEDIA_TYPE_FIELD_NAME)
    private MediaType type;

    /**
     * Position passed in by the caller of parse.
     */
    @DatabaseField(columnName = ORDER_FIELD_NAME)
    private int order;

    /**
     * Lazy, so entries are read from the database only when iterated; stays null on items built by
     * parse until setEntries or an ORMLite load sets it.
     */
    @ForeignCollectionField(columnName = ENTRIES_FIELD_NAME, eager = false)
    private ForeignCollection<MediaEntry> entries;


    MediaItem() {}

    void setEntries(ForeignCollection<MediaEntry> entries) {
        this.entries = entries;
    }

    public Article getParent() {
        return parent;
    }

    public int getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Returns the first entry in collection order, or null when there are none or no collection
     * has been set. The iterator is closed right away so its connection is released.
     */
    public MediaEntry getEntry() {
        MediaEntry entry = null;
        if (entries != null && !entries.isEmpty()) {
            Iterator<MediaEntry> entryIterator = entries.closeableIterator();
            entry = entryIterator.next();
            try {
                entries.closeLastIterator();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return entry;
    }

    public MediaType getType() {
        return type;
    }

    /**
     * Copies every entry into a new unmodifiable list and closes the iterator even if reading
     * fails; returns an empty list when no collection is set.
     */
    public List<MediaEntry> getEntries() {
        if (entries != null) {
            ArrayList<MediaEntry> ents = new ArrayList<MediaEntry>();
            final CloseableIterator<MediaEntry> iterator = entries.closeableIterator();
                    try {
                        while (iterator.hasNext()) {
                            ents.add(iterator.next());
                        }
                    } finally {
                        try {
                            iterator.close();
                        } catch (Exception ignored) {
                        }
                    }
            return Collections.unmodifiableList(ents);
        }
        return Collections.emptyList();
    }

    /**
     * The parser must sit on the array's START_ARRAY, or IOException is thrown; on return it sits
     * on the matching END_ARRAY. The arguments set the new item's parent and order.
     */
    public static MediaItem parse(JsonParser jp, Article parent, int order, List<MediaEntry> entryContainer) throws IOException, SQLException {
        if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
            throw new IOException("JSON parser expected mln media item to start with an opening [");
        }

        MediaItem item = new MediaItem();
        item.parent = parent;
        item.order = order;


        // Each element must be an object; this call steps onto its START_OBJECT, and the inner
        // loop reads its fields.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
            MediaEntry entry = new MediaEntry(item);

            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldName = jp.getCurrentName();
                jp.nextToken(); // move to value

                if (fieldName.equals(TITLE_KEY)) {
                    entry.setTitle(jp.getText());
                } else if (fieldName.equals(MIME_TYPE_KEY)) {
                    entry.setMimeType(jp.getText());
                } else if (fieldName.equals(URL_KEY)) {
                    entry.setUrl(jp.getText());
                } else if (fieldName.equals(BITRATE_KEY)) {
                    // When readInteger gives null, the field keeps its default of 0.
                    Integer i = DataUtils.readInteger(jp);
                    if (i != null) {
                        entry.setBitrate(i);
                    }
                } else if (fieldName.equals(MEDIA_TYPE_KEY)) {
                    String mediaType = jp.getText();

                    // Matched regardless of case, so video gives VIDEO; any other text leaves the
                    // entry's media type null.
                    if (MediaType.IMAGE.name().equalsIgnoreCase(mediaType)) {
                        entry.setMediaType(MediaType.IMAGE);
                    } else if (MediaType.AUDIO.name().equalsIgnoreCase(mediaType)) {
                        entry.setMediaType(MediaType.AUDIO);
                    } else if (MediaType.VIDEO.name().equalsIgnoreCase(mediaType)) {
                        entry.setMediaType(MediaType.VIDEO);
                    }
                } else if (fieldName.equals(LOCATION_KEY)) {
                    // The location object's longitude and latitude are parsed from their text; its
                    // other keys are skipped.
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        fieldName = jp.getCurrentName();
                        jp.nextToken(); // move to value

                        if (fieldName.equals(LONGITUDE_KEY)) {
                            entry.setLongitude(Float.parseFloat(jp.getText()));
                        } else if (fieldName.equals(LATITUDE_KEY)) {
                            entry.setLatitude(Float.parseFloat(jp.getText()));
                        } else {
                            jp.skipChildren();
                        }
                    }
                } else if (fieldName.equals(DESCRIPTION_KEY)) {
                    entry.setDescription(jp.getText());
                } else if (fieldName.equals(CREDIT_KEY)) {
                    entry.setCredit(jp.getText());
                } else if (fieldName.equals(WIDTH_KEY)) {
                    Integer i = DataUtils.readInteger(jp);
                    if (i != null) {
                        entry.setWidth(i);
                    }
                } else if (fieldName.equals(HEIGHT_KEY)) {
                    Integer i = DataUtils.readInteger(jp);
                    if (i != null) {
                        entry.setHeight(i);
                    }
                } else if (fieldName.equals(VIDEO_ID_KEY)) {
                    entry.setVideoId(jp.getText());
                } else {
                    jp.skipChildren();
                }
            }

            // Entries go to the caller's list, because the item has no collection until it is
            // loaded from the database.
            entryContainer.add(entry);

            // the item takes the media type of its first entry
            if (item.type == null) {
                // If the first entry had no recognised class, a later entry supplies the type
                // instead; the type stays null if no entry has one.
                item.type = entry.getMediaType();
            }
        }
        return item;
    }
}
