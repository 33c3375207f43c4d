package com.obdaro.android.mln.content;

import android.content.Context;
import android.content.Intent;

import com.obdaro.android.mln.gallery.ViewImageGalleryActivity;
import com.obdaro.android.mln.video.VideoItemUtils;
import com.obdaro.android.mln.video.VideoViewerActivity;
import com.obdaro.android.tools.data.DataUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ORMLite row for one article of a subcategory, built by parse from the JSON feed. No equals or
 * hashCode is defined, so map lookups use object identity.
 */
@DatabaseTable(daoClass = ArticleDaoImpl.class, tableName = "articles")
@SuppressWarnings("unused")
public class Article {

    public static final String AUTHOR_FIELD_NAME = "author";
    public static final String CONTENT_FIELD_NAME = "content";
    public static final String ID_FIELD_NAME = "_id";
    public static final String TITLE_FIELD_NAME = "title";
    public static final String PUBDATE_FIELD_NAME = "pub_date";
    public static final String LINK_FIELD_NAME = "link";
    public static final String ARTICLE_GUID_FIELD_NAME = "article_guid";
    public static final String SUBCATEGORY_ID_FIELD_NAME = "subcategory_id";
    public static final String MEDIA_ITEMS_FIELD_NAME = "media_items";
    public static final String ORDER_FIELD_NAME = "order";

    private final static String FIRST_IMAGE = "first_image";
    private final static String ITEMS_KEY = "items";
    private final static String TITLE_KEY = "title";
    private final static String LINK_KEY = "link";
    private final static String AUTHOR_KEY = "author";
    private final static String GUID_KEY = "guid";
    private final static String MEDIA_ITEMS_KEY = "media";
    private final static String CONTENT_KEY = "content";
    private final static String PUB_DATE_KEY = "pubDate";
    private final static String FIRST_IMAGE_KEY = "first_image";

    /**
     * Generated on insert. It stays null for articles fresh from parse.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
    private Integer id;

    @DatabaseField(columnName = ARTICLE_GUID_FIELD_NAME)
    private String guid;

    /**
     * Auto-refresh loads the parent subcategory whenever an article is read from the database.
     */
    @DatabaseField(columnName = SUBCATEGORY_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
    private Subcategory parent;

    @DatabaseField(columnName = ORDER_FIELD_NAME)
    private int order;

    @DatabaseField(columnName = TITLE_FIELD_NAME)
    private String title;

    @DatabaseField(columnName = AUTHOR_FIELD_NAME)
    private String author;

    @DatabaseField(columnName = LINK_FIELD_NAME)
    private String link;

    @DatabaseField(columnName = CONTENT_FIELD_NAME)
    private String content;

    @DatabaseField(columnName = PUBDATE_FIELD_NAME)
    private String pubDate;

    /**
     * Lazy collection: each iteration queries the database and opens a cursor that must be closed.
     * Items come back sorted by their order column.
     */
    @ForeignCollectionField(columnName = MEDIA_ITEMS_FIELD_NAME, eager = false, orderColumnName = ORDER_FIELD_NAME)
    private ForeignCollection<MediaItem> media;

    /**
     * Not persisted. A null result is not cached, so articles without images resolve again on
     * every call.
     */
    private String cachedThumbnailUrl = null;

    /**
     * Package-private so that only ORMLite and parse create instances.
     */
    Article() {

    }

    /**
     * Unboxes the generated id, so this throws NullPointerException before the article is stored.
     */
    public int getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public Subcategory getParent() {
        return parent;
    }

    void setParent(Subcategory subcat) {
        parent = subcat;
    }

    public int getOrder() {
        return order;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }

    public List<MediaItem> getAllMedia() {
        return getMedia();
    }

    /**
     * No types, or null, means every MediaType. The result is never null and is unmodifiable. It
     * is empty when the media collection is absent.
     */
    public List<MediaItem> getMedia(MediaItem.MediaType... types) {
        Collection<MediaItem.MediaType> selectedTypes = new ArrayList<MediaItem.MediaType>();
        if (types == null || types.length == 0) {
            Collections.addAll(selectedTypes, MediaItem.MediaType.values());
        } else {
            Collections.addAll(selectedTypes, types);
        }

        List<MediaItem> list = null;
        if (media != null) {
            ArrayList<MediaItem> mis = new ArrayList<MediaItem>();
            CloseableIterator<MediaItem> iterator = media.closeableIterator();
            try {
                while (iterator.hasNext()) {
                    MediaItem mi = iterator.next();
                    if (selectedTypes.contains(mi.getType())) {
                        mis.add(mi);
                    }
                }
            } finally {
                // A failed close is swallowed so that the filtered list is still returned.
                try {
                    iterator.close();
                } catch (Exception e) {
                    // a failed close is ignored
                }
            }
            list = Collections.unmodifiableList(mis);
        } else {
            list = Collections.emptyList();
        }
        return list;
    }

    public String getThumbnailUrl() {
        if (cachedThumbnailUrl == null) {
            cachedThumbnailUrl = resolveThumbnailUrl();
        }
        return cachedThumbnailUrl;
    }

    /**
     * URL of the first IMAGE item's entry in stored order, or null when there is no such item or
     * entry.
     */
    private String resolveThumbnailUrl() {
        String result = null;
        if (media != null) {
            List<MediaItem> imgs = getMedia(MediaItem.MediaType.IMAGE);
            if (imgs != null && !imgs.isEmpty()) {
                MediaEntry entry = imgs.get(0).getEntry();
                if (entry != null) {
                    result = entry.getUrl();
                }
            }
        }
        return result;
    }

    public String getPubDate() {
        return pubDate;
    }

    public boolean hasVideoMedia() {
        List<MediaItem> videos = getMedia(MediaItem.MediaType.VIDEO);
        return videos != null && !videos.isEmpty();
    }

    /**
     * True when at least one VIDEO or AUDIO item exists.
     */
    public boolean hasMultimedia() {
        List<MediaItem> audios = getMedia(MediaItem.MediaType.VIDEO, MediaItem.MediaType.AUDIO);
        return audios != null && !audios.isEmpty();
    }

    /**
     * True only for two or more images.
     */
    public boolean hasMultipleImages() {
        List<MediaItem> images = getMedia(MediaItem.MediaType.IMAGE);
        return images != null && (images.size() > 1);
    }

    /**
     * Reads a top-level object whose "items" array holds articles. Each article maps to its media
     * items, and each item maps to its entries. The value is null for an article without a "media"
     * key. A non-empty "first_image" sets the parent's image URL, and unknown keys are skipped.
     */
    static public Map<Article, Map<MediaItem, List<MediaEntry>>> parse(JsonParser jp, Subcategory parent)
            throws IOException, SQLException {
        if (jp.nextToken() != JsonToken.START_OBJECT) {
            throw(new IOException("JSON parser expected mln article list to start with an opening object"));
        }
        Map<Article, Map<MediaItem, List<MediaEntry>>> contentHolder = new HashMap<Article, Map<MediaItem, List<MediaEntry>>>();
        boolean forceFinish = false;
        while (jp.nextToken() != JsonToken.END_OBJECT && !forceFinish) {
            String fieldName = jp.getCurrentName();
            // Advance from the field name to its value, so readValue and skipChildren start on the
            // value token.
            jp.nextToken(); // move to the value
            if (fieldName.equals(FIRST_IMAGE)) {
                String imageUrl = DataUtils.readValue(jp);
                if (!Strings.isNullOrEmpty(imageUrl)) {
                    parent.setImageUrl(imageUrl);
                }
            } else if (fieldName.equals(ITEMS_KEY)) {
                if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                    throw new IOException("JSON parser expected mln article list to start with an opening [");
                }
                int articleOrder = 0;
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    Article article = new Article();
                    article.parent = parent;
                    // Order follows array position: the third article gets order 2.
                    article.order = articleOrder++;
                    // The null placeholder keeps articles that have no media in the result.
                    contentHolder.put(article, null);
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        fieldName = jp.getCurrentName();
                        jp.nextToken(); // move to value
                        if (fieldName.equals(TITLE_KEY)) {
                            article.title = DataUtils.readValue(jp);
                        } else if (fieldName.equals(LINK_KEY)) {
                            article.link = DataUtils.readValue(jp);
                        } else if (fieldName.equals(AUTHOR_KEY)) {
                            article.author = DataUtils.readValue(jp);
                        } else if (fieldName.equals(CONTENT_KEY)) {
                            article.content = DataUtils.readValue(jp);
                        } else if (fieldName.equals(GUID_KEY)) {
                            article.guid = DataUtils.readValue(jp);
                        } else if (fieldName.equals(MEDIA_ITEMS_KEY)) {
                            if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
                                throw new IOException("JSON parser expected mln media list to start with an opening [");
                            }
                            int itemCount = 0;
                            // A second "media" key for the same article adds to the existing
                            // holder instead of replacing it.
                            Map<MediaItem, List<MediaEntry>> itemsHolder = contentHolder.get(article);
                            if (itemsHolder == null) {
                                itemsHolder = new HashMap<MediaItem, List<MediaEntry>>();
                                contentHolder.put(article, itemsHolder);
                            }
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                List<MediaEntry> entries = new ArrayList<MediaEntry>();
                                // MediaItem.parse fills entries as it reads. Item indexes start at
                                // 0 within each media array.
                                MediaItem item = MediaItem.parse(jp, article, itemCount++, entries);
                                itemsHolder.put(item, entries);
                            }
                        } else if (fieldName.equals(PUB_DATE_KEY)) {
                            article.pubDate = DataUtils.readValue(jp);
                        } else {
                            // Skips a nested object or array whole. For a scalar value it is a
                            // no-op.
                            jp.skipChildren();
                        }
                    }
                }
            } else if (fieldName.equals(FIRST_IMAGE_KEY)) {
                String imageUrl = DataUtils.readValue(jp);
                if (imageUrl != null && imageUrl.length() > 0) {
                    parent.setImageUrl(imageUrl);
                }
            } else {
                jp.skipChildren();
            }
        }
        // The parser is closed only on normal completion. A thrown exception leaves it open.
        jp.close();
        return contentHolder;
    }

    /**
     * Only MULTI_SLIDESHOW and VIDEO subcategories yield an intent; all other types return absent.
     * Both branches require the parent to have its own parent.
     */
    static public Optional<Intent> getSubcategoryInteractionIntent(Context context, Subcategory parent, Article article) {
        /* Context, subcategory and article may not be null. */
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(parent);
        Preconditions.checkNotNull(article);

        Intent intent = null;
        switch (parent.getType()) {
            /*
             * Slideshows open the native gallery. Videos open the YouTube
             * viewer when a YouTube entry exists, otherwise the native viewer.
             */
            case MULTI_SLIDESHOW:
                intent = new Intent(context, ViewImageGalleryActivity.class);
                intent.putExtra(ViewImageGalleryActivity.EXTRA_ARTICLE_ID, article.getId());
                intent.putExtra(ViewImageGalleryActivity.EXTRA_SUBCATEGORY_ID, parent.getId());
                intent.putExtra(ViewImageGalleryActivity.EXTRA_CATEGORY_ID, parent.getParent().getId());
                break;

            case VIDEO:
                // A YouTube-typed entry takes priority over the native video viewer.
                MediaEntry entry = VideoItemUtils.getFirstEntryOfMimeType("doapp/youtube", article);
                if (entry != null) {
                    intent = MediaEntry.getYouTubeIntent(context, entry);
                } else {
                    intent = new Intent(context, VideoViewerActivity.class);
                    intent.putExtra(VideoViewerActivity.EXTRA_ARTICLE_ID, article.getId());
                    intent.putExtra(VideoViewerActivity.EXTRA_SUBCATEGORY_ID, parent.getId());
                    intent.putExtra(VideoViewerActivity.EXTRA_CATEGORY_ID, parent.getParent().getId());
                }
                break;

            default:
                break;

        }
        return Optional.fromNullable(intent);
    }

    /**
     * Articles without video or audio open the image gallery. Others open YouTube or the native
     * viewer. The article needs a stored id, a parent and a grandparent.
     */
    static public Optional<Intent> getArticleInteractionIntent(Context context, Article article) {
        /* Context and article may not be null. */
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(article);

        Intent intent = null;

        if (!article.hasMultimedia()) {
            intent = new Intent(context, ViewImageGalleryActivity.class);
            intent.putExtra(ViewImageGalleryActivity.EXTRA_ARTICLE_ID, article.getId());
            intent.putExtra(ViewImageGalleryActivity.EXTRA_SUBCATEGORY_ID, article.getParent().getId());
            intent.putExtra(ViewImageGalleryActivity.EXTRA_CATEGORY_ID, article.getParent().getParent().getId());
        } else {
            MediaEntry entry = VideoItemUtils.getFirstEntryOfMimeType("doapp/youtube", article);
            if (entry != null) {
                intent = MediaEntry.getYouTubeIntent(context, entry);
            } else {
                intent = new Intent(context, VideoViewerActivity.class);
                intent.putExtra(VideoViewerActivity.EXTRA_ARTICLE_ID, article.getId());
                intent.putExtra(VideoViewerActivity.EXTRA_SUBCATEGORY_ID, article.getParent().getId());
                intent.putExtra(VideoViewerActivity.EXTRA_CATEGORY_ID, article.getParent().getParent().getId());
            }
        }

        return Optional.fromNullable(intent);
    }

}
