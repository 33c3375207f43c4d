/*
 * Maps one row of the subcategories table to an object that belongs to a parent Category and owns
 * an ordered, lazily loaded collection of Article rows. Objects are built either by ORMLite
 * through the no-argument constructor or by the create factory. Description, image, update date
 * and checksum are then filled in through separate setters. The column-name constants are shared
 * with SubcategoryDaoImpl, which uses them to build its queries. Identity comes only from the id,
 * while sorting comes only from the order value.
 */
package com.obdaro.android.mln.content;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.ImmutableList;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

@DatabaseTable(tableName = "subcategories", daoClass = SubcategoryDaoImpl.class)
public class Subcategory implements Comparable<Subcategory> {
	public static final String ARTICLES_FIELD_NAME = "articles";
	public static final String CATEGORY_ID_FIELD_NAME = "category_id";
	public static final String SUBCAT_ID_FIELD_NAME = "subcat_id";
	public static final String NAME_FIELD_NAME = "name";
	public static final String PATH_FIELD_NAME = "path";
	public static final String ORDER_FIELD_NAME = "order";
	public static final String TYPE_FIELD_NAME = "type";
	public static final String LIVE_FIELD_NAME = "live";
	public static final String DESCRIPTION_FIELD_NAME = "description";
	public static final String IMAGE_FIELD_NAME = "image";
	public static final String UPDATE_DATE_FIELD_NAME = "updated";
	public static final String UPDATE_CHECKSUM = "checksum";

	/**
	 * Kind of content a subcategory shows; getType turns a raw integer type code into one of these
	 * constants.
	 */
	public static enum SubcategoryType {
		ARTICLE,
		VIDEO,
		AUDIO_STREAM,
		TRAFFIC,
		RADAR,
		WEB_VIEW,
		SINGLE_ITEM,
		SLIDESHOW,
		MULTI_SLIDESHOW,
		WEATHER,
		UNKNOWN;

		/**
		 * Any code without a case falls through to UNKNOWN, e.g. 3 returns UNKNOWN, and two codes,
		 * 5 and 26, both give SLIDESHOW.
		 */
		public static SubcategoryType getType(int type) {
			SubcategoryType toRet = UNKNOWN;
			switch (type) {
				case 1:
					toRet = ARTICLE;
					break;
				case 2:
					toRet = VIDEO;
					break;
				case 5:
				case 26:
					toRet = SLIDESHOW;
					break;
				case 11:
					toRet = AUDIO_STREAM;
					break;
				case 14:
					toRet = SINGLE_ITEM;
					break;
				case 15:
					toRet = WEB_VIEW;
					break;
				case 16:
					toRet = TRAFFIC;
					break;
				case 17:
					toRet = MULTI_SLIDESHOW;
					break;
				case 28:
					toRet = WEATHER;
					break;
				case 30:
					toRet = RADAR;
					break;
			}
			return toRet;
		}
	}

	/**
	 * Primary key; equals and hashCode depend on it alone, so hashCode needs it to be non-null.
	 */
	@DatabaseField(columnName = SUBCAT_ID_FIELD_NAME, id = true)
	private String id;
	@DatabaseField(columnName = NAME_FIELD_NAME)
	private String name;
	@DatabaseField(columnName = PATH_FIELD_NAME)
	private String path;
	@DatabaseField(columnName = ORDER_FIELD_NAME)
	private int order;
	/**
	 * Stores the enum constant itself, not the integer code that getType decodes.
	 */
	@DatabaseField(columnName = TYPE_FIELD_NAME)
	private SubcategoryType type;
	@DatabaseField(columnName = LIVE_FIELD_NAME)
	private boolean live;
	@DatabaseField(columnName = DESCRIPTION_FIELD_NAME)
	private String description;
	@DatabaseField(columnName = IMAGE_FIELD_NAME)
	private String imageUrl;
	@DatabaseField(columnName = UPDATE_DATE_FIELD_NAME)
	private Date lastUpdate;
	@DatabaseField(columnName = UPDATE_CHECKSUM)
	private String checksum;

	/**
	 * Persisted as the parent's id in category_id; foreignAutoRefresh makes ORMLite load the full
	 * Category whenever a Subcategory is read.
	 */
	@DatabaseField(columnName = CATEGORY_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Category parent;
	/**
	 * Lazy collection of articles whose foreign key points here, returned in ascending order
	 * column; each iteration runs a database query, so it is only usable on objects that ORMLite
	 * has loaded.
	 */
	@ForeignCollectionField(columnName = ARTICLES_FIELD_NAME, eager = false, orderColumnName = ORDER_FIELD_NAME)
	private ForeignCollection<Article> articles;

	/**
	 * ORMLite needs a no-argument constructor to instantiate rows by reflection.
	 */
	Subcategory() { //ORMlite
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	public SubcategoryType getType() {
		return type;
	}

	public int getOrder() {
		return order;
	}

	public boolean isLive() {
		return live;
	}

	public Category getParent() {
		return parent;
	}

	public String getChecksum() {
		return checksum;
	}

	void setParent(Category category) {
		this.parent = category;
	}

	/**
	 * Leaves description, imageUrl, lastUpdate and checksum null and articles unset, so
	 * getArticles on the result returns an empty list until the object is saved and reloaded.
	 */
	public static Subcategory create(Category parent, String name, String id, String path, SubcategoryType type, int order, boolean live) {
		Subcategory toRet = new Subcategory();
		toRet.id = id;
		toRet.name = name;
		toRet.path = path;
		toRet.type = type;
		toRet.order = order;
		toRet.live = live;
		toRet.parent = parent;
		return toRet;
	}

	void setDescription(String desc) {
		description = desc;
	}

	public void setImageUrl(String url) {
		imageUrl = url;
	}

	void setLastUpdated(Date date) {
		lastUpdate = date;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * Copies the lazy collection into an immutable snapshot so callers never hold an open database
	 * iterator. A missing collection or any exception during the read yields an empty list, never
	 * null.
	 */
	public List<Article> getArticles() {
		List<Article> tArts = null;
		CloseableIterator<Article> iterator = null;
		try {
			if (articles != null) {
				iterator = articles.closeableIterator();
				tArts = ImmutableList.copyOf(iterator);
			}
		} catch (Exception ignored) {
		} finally {
			// Closing the iterator releases its underlying database cursor even when copying
			// fails.
			if (iterator != null) {
				try {
					iterator.close();
				} catch (Exception crashHandled) {
				}
			}
		}
		if (tArts == null) tArts = ImmutableList.of();
		return tArts;
	}

	void setUpdateChecksum(String checksum) {
		this.checksum = checksum;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o instanceof Subcategory && Objects.equal(id, ((Subcategory) o).id);
	}

	@Override
	public String toString() {
		return id + ":" + name;
	}

	@Override
	public int compareTo(Subcategory another) {
		// Orders ascending by order alone, e.g. order 1 sorts before order 3; two subcategories
		// with the same order compare as 0 even when their ids differ.
		return ComparisonChain.start().compare(order, another.order).result();
	}
}
