/*
 * Persists a news category in the "categories" table and imports categories from a JSON feed with
 * two static parsers. parseContent reads a "Category" array with nested "Subcategory" arrays. It
 * keeps only subcategories listed for android, of a known type and live (or any in test mode), and
 * only categories left with at least one of them. It then replaces every stored category and
 * subcategory inside one batch task. parseImages reads the same shape but only ids, descriptions
 * and images, changes the matching stored rows, and batch-updates them. Equality and hashing use
 * id alone, while sorting uses order then id, which is what the TreeSet and TreeMultimap here rely
 * on.
 */
package com.obdaro.android.mln.content;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.android.tools.data.StringUtils;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.TreeMultimap;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;

@DatabaseTable(daoClass = CategoryDaoImpl.class, tableName = "categories")
public class Category implements Comparable<Category> {
	
	/**
	 * Category type that the front-page loader in CategoryDaoImpl leaves out.
	 */
	public static final int TYPE_BREAKING_NEWS = 2;
	
	private static final String TAG = Category.class.getSimpleName();
	
	private static final String CATEGORY_TAG = "Category";
	
	/**
	 * Keys as they appear in the JSON feed; the *_FIELD_NAME constants further down are database
	 * column names instead.
	 */
	private static final String NAME_TAG = "name";
	private static final String ORDER_TAG = "order";
	private static final String CATEGORY_TYPE_TAG = "category_type_id";
	private static final String ID_TAG = "id";
	private static final String LIVE_TAG = "live";
	
	private static final String DEVICE_TAG = "Device";
	/**
	 * A subcategory is kept only if its Device array contains this exact string.
	 */
	private static final String ANDROID_DEVICE_TAG = "android";
	public static final String UGC_CAT_ID = "-10000";
	
	private static final String SUBCATEGORY_TAG = "Subcategory";
	
	private static final String SUBCATEGORY_TYPE_TAG = "subcategory_type_id";
	private static final String PATH_TAG = "path";
	
	private static final String IMAGE_TAG = "image";
	
	private static final String DESCRIPTION_TAG = "description";
	
	private static final String SUBCATEGORY_CATEGORY_TAG = "category_id";
	
	/**
	 * Also used as the sort column for the subcategory collection and for both DAO queries.
	 */
	public static final String ORDER_FIELD_NAME = "order";
	public static final String CAT_ID_FIELD_NAME = "cat_id";
	public static final String NAME_FIELD_NAME = "name";
	public static final String LIVE_FIELD_NAME = "live";
	public static final String TYPE_FIELD_NAME = "type";
	public static final String SUBCATEGORIES_FIELD_NAME = "subcatagories";
	public static final String IMAGE_FIELD_NAME = "image";
	
	@DatabaseField(columnName = NAME_FIELD_NAME)
	private String name;
	
	/**
	 * String primary key; equals, hashCode and queryForId all go by it.
	 */
	@DatabaseField(columnName = CAT_ID_FIELD_NAME, id = true)
	private String id;
	
	@DatabaseField(columnName = ORDER_FIELD_NAME)
	private int order;
	
	@DatabaseField(columnName = TYPE_FIELD_NAME)
	private int type;
	
	@DatabaseField(columnName = LIVE_FIELD_NAME)
	private boolean live;
	
	/**
	 * Lazy collection that ORMLite fills only on rows it loads; it stays null on instances built
	 * by create or createPlaceholderCategory, and each iteration of a lazy collection goes to the
	 * database.
	 */
	@ForeignCollectionField(eager = false, columnName = SUBCATEGORIES_FIELD_NAME, orderColumnName = ORDER_FIELD_NAME)
	ForeignCollection<Subcategory> subcategories;
	
	@DatabaseField(columnName = IMAGE_FIELD_NAME)
	private String image; 
	
	public int getOrder() {
		return order;
	}
	
	public int getType() {
		return type;
	}
	
	public boolean isLive() {
		return live;
	}
	
	public String getName() {
		return name;
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * Copies the lazy collection into an unmodifiable snapshot. The iterator is closed in finally
	 * so its database cursor is released even if reading fails, and an error from close is
	 * swallowed. A null collection gives an empty list.
	 */
	public List<Subcategory> getSubcategories() {
		List<Subcategory> result = null;
		if (subcategories != null) {
			List<Subcategory> subcats = new ArrayList<Subcategory>();
			CloseableIterator<Subcategory> iterator = subcategories
					.closeableIterator();
			try {
				while (iterator.hasNext()) {
					subcats.add(iterator.next());
				}
			} finally {
				try {
					iterator.close();
				} catch (Exception e) {
					// ignored
				}
			}
			result = Collections.unmodifiableList(subcats);
		} else {
			result = Collections.emptyList();
		}
		return result;
	}
	
	public String getImageUrl() {
		return image;
	}

	public boolean hasSubcategories() {
		// False for any instance that ORMLite did not load, since its collection is null.
		return subcategories != null && subcategories.size() > 0;
	}

	// Ormlite needs an empty constructor
	Category() {
	}
	
	/**
	 * Order -1 sorts such a category ahead of any with a non-negative order in compareTo.
	 */
	public static Category createPlaceholderCategory(String name, String id, String image) {
		Category result = new Category();
		result.id = id;
		result.name = name;
		result.image = image;
		result.order = -1;
		result.type = -1;
		result.live = false;
		return result;
	}

	/**
	 * No image is set here; parseImages and updateImage fill it in later.
	 */
	static Category create(String name, String id, int order,
			int type, boolean live) {
		Category result = new Category();
		result.id = id;
		result.name = name;
		result.order = order;
		result.type = type;
		result.live = live;
		return result;
	}
	
	public static void updateImage(Category category, String image) {
		category.image = image;
	}

	static void parseContent(JsonParser jp, final CategoryDao categoryDao,
			final SubcategoryDao subCatDao) throws IOException {
		// A feed that does not start with an object fails here, before the database is touched.
		JsonToken t = jp.nextToken();
		if (t != JsonToken.START_OBJECT) {
			throw new IOException(
					"JSON parser expected mln content to start with an opening object");
		}
		// Everything parsed is held in these lists, and nothing is written until the whole feed
		// has been read.
		final List<Category> categories = new ArrayList<Category>();
		final List<Subcategory> subcategories = new ArrayList<Subcategory>();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			// Each field is handled in two steps: read its name, then move to its value token.
			jp.nextToken();

			if (fieldName.equals(CATEGORY_TAG)) {
				if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
					throw new IOException(
							"JSON parser expected mln category values to start with an opening [");
				}

				// fields
				String cat_name = null;
				int cat_order = -1;
				int cat_type = -1;
				String cat_id = null;
				boolean cat_live = false;

				// In test mode the live flags no longer filter anything, but the parsed flags are
				// still stored.
				boolean testMode = MobileLocalNews.inTestMode();

				while (jp.nextToken() != JsonToken.END_ARRAY) {
					// for each category
					List<Subcategory> cat_subcats = null;

					while (jp.nextToken() != JsonToken.END_OBJECT) {
						fieldName = jp.getCurrentName();
						jp.nextToken();

						if (fieldName.equals(NAME_TAG)) {
							cat_name = DataUtils.readValue(jp);
						} else if (fieldName.equals(ORDER_TAG)) {
							String value = DataUtils.readValue(jp);
							// A non-numeric value throws NumberFormatException, which leaves the
							// method as is rather than as an IOException, and nothing has been
							// written yet.
							cat_order = Integer.parseInt(value);
						} else if (fieldName.equals(CATEGORY_TYPE_TAG)) {
							String value = DataUtils.readValue(jp);
							cat_type = Integer.parseInt(value);
						} else if (fieldName.equals(ID_TAG)) {
							cat_id = DataUtils.readValue(jp);
						} else if (fieldName.equals(LIVE_TAG)) {
							String value = DataUtils.readValue(jp);
							cat_live = StringUtils.testIntegerTruth(value);
						} else if (fieldName.equals(SUBCATEGORY_TAG)) {

							if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
								throw new IOException(
										"JSON parser expected mln subcategory values to start with an opening [");
							}
							// SUBCATEGORY ARRAY
							cat_subcats = new ArrayList<Subcategory>();

							while (jp.nextToken() != JsonToken.END_ARRAY) {
								// for each subcategory
								String sub_name = null;
								int sub_type = -1;
								String sub_id = null;
								int sub_order = -1;
								boolean sub_live = false;
								String sub_path = null;

								// Starts false, so a subcategory without a Device key is never
								// kept.
								boolean deviceFound = false;

								while (jp.nextToken() != JsonToken.END_OBJECT) {
									fieldName = jp.getCurrentName();
									jp.nextToken();

									if (fieldName.equals(NAME_TAG)) {
										sub_name = DataUtils.readValue(jp);
									} else if (fieldName.equals(ORDER_TAG)) {
										String value = DataUtils.readValue(jp);
										sub_order = Integer.parseInt(value);
									} else if (fieldName
											.equals(SUBCATEGORY_TYPE_TAG)) {
										String value = DataUtils.readValue(jp);
										sub_type = Integer.parseInt(value);
									} else if (fieldName.equals(ID_TAG)) {
										sub_id = DataUtils.readValue(jp);
									} else if (fieldName.equals(LIVE_TAG)) {
										String value = DataUtils.readValue(jp);
										sub_live = StringUtils
												.testIntegerTruth(value);
									} else if (fieldName.equals(PATH_TAG)) {
										sub_path = DataUtils.readValue(jp);
									} else if (fieldName.equals(DEVICE_TAG)) {
										// DEVICE ARRAY
										List<String> supportedDevices = jp
												.readValueAs(new TypeReference<List<String>>() {
												});
										// readValueAs consumes the whole array, leaving the parser
										// on its closing token as the loop expects.
										deviceFound = supportedDevices
												.contains(ANDROID_DEVICE_TAG);
									} else {
										// For a nested object or array this skips past its end;
										// for a scalar value it does nothing.
										jp.skipChildren(); // ignore all other
														   // tags
									}
								}

								Subcategory.SubcategoryType type = Subcategory.SubcategoryType
										.getType(sub_type);

								// Example: with Device ["android"], live false and test mode off,
								// the subcategory is dropped; with test mode on it is kept and
								// stored with live false.
								if (deviceFound && (sub_live || testMode)
										&& !Subcategory.SubcategoryType.UNKNOWN.equals(type)) {
									// The parent is left null here and set only once the enclosing
									// category is accepted.
									Subcategory s = Subcategory.create(null,
											sub_name, sub_id, sub_path, type,
											sub_order, sub_live);
									cat_subcats.add(s);
								}
							}
						} else {
							// ignore other fields
							jp.skipChildren();
						}
					}

					// Needs at least one kept subcategory and a live category (or test mode);
					// otherwise the category and all its parsed subcategories are discarded.
					if (cat_subcats != null && !cat_subcats.isEmpty()
							&& (cat_live || testMode)) {
						// stop processing empty categories
						// TODO..what about the ugc cat?

						Category c = create(cat_name, cat_id, cat_order,
								cat_type, cat_live);
						categories.add(c);

						for (Subcategory s: cat_subcats) {
							// Links the foreign key; the subcategories are written after the
							// categories in the batch below.
							s.setParent(c);
							subcategories.add(s);
						}
					}
				}

			} else {
				// skip children for all other fields
				jp.skipChildren();
			}
		}
		// The parser is closed before the database writes start.
		jp.close();
		try {
			// All old rows are deleted and the parsed ones are created in one batch. Categories
			// are written before the subcategories that refer to them. A failure is passed on to
			// the caller.
			categoryDao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					{
						// wipes out the existing categories before storing
						// the parsed ones
						List<Category> existingCats = categoryDao.queryForAll();
						// Every existing category row is removed, even when the feed produced no
						// categories at all.
						if (existingCats != null && !existingCats.isEmpty()) {
							categoryDao.delete(existingCats);
						}
						if (!categories.isEmpty()) {
							for(Category c : categories) {
								// A duplicate id among the parsed categories makes create throw,
								// which aborts the batch and is rethrown below as an IOException.
								categoryDao.create(c);							
							}
						}
					}
					{
						// Subcategory rows are replaced after the categories, so each new parent
						// row already exists when its subcategories are created.
						List<Subcategory> existingSubCats = subCatDao
								.queryForAll();
						if (existingSubCats != null
								&& !existingSubCats.isEmpty()) {
							subCatDao.delete(existingSubCats);
						}
						if (!subcategories.isEmpty()) {
							for (Subcategory s: subcategories) {
								subCatDao.create(s);
							}
						}
					}
					return null;
				}
			});
		} catch (Exception e) {
			// Any failure, including SQLException, becomes the cause of an IOException.
			throw new IOException(e);
		}

	}

	static void parseImages(JsonParser jp, final CategoryDao categoryDao,
			final SubcategoryDao subCatDao) throws IOException {
		JsonToken t = jp.nextToken();
		if (t != JsonToken.START_OBJECT) {
			throw new IOException(
					"JSON parser expected mln images to start with an opening object");
		}
		// collects all categories which have new data, with their modified
		// subcategories
		final TreeMultimap<Category, Subcategory> modifiedNavigationItems = TreeMultimap
				.create();

		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			jp.nextToken();

			if (fieldName.equals(CATEGORY_TAG)) {
				if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
					throw new IOException(
							"JSON parser expected mln category values to start with an opening [");
				}

				// fields
				String cat_id = null;

				while (jp.nextToken() != JsonToken.END_ARRAY) {
					// for each category
					final SortedSet<Subcategory> modifiedSubCats = new TreeSet<Subcategory>();
					while (jp.nextToken() != JsonToken.END_OBJECT) {
						fieldName = jp.getCurrentName();
						jp.nextToken();

						if (fieldName.equals(ID_TAG)) {
							cat_id = DataUtils.readValue(jp);
						} else if (fieldName.equals(SUBCATEGORY_TAG)) {
							if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
								throw new IOException(
										"JSON parser expected mln subcategory values to start with an opening [");
							}

							while (jp.nextToken() != JsonToken.END_ARRAY) {
								// for each subcategory
								String sub_id = null;
								String sub_img = null;
								String sub_desc = null;
								String sub_cat = null;
								while (jp.nextToken() != JsonToken.END_OBJECT) {
									fieldName = jp.getCurrentName();
									jp.nextToken();

									if (fieldName.equals(ID_TAG)) {
										sub_id = DataUtils.readValue(jp);
									} else if (fieldName.equals(DESCRIPTION_TAG)) {
										sub_desc = DataUtils.readValue(jp);
									} else if (fieldName.equals(IMAGE_TAG)) {
										sub_img = DataUtils.readValue(jp);
									} else if (fieldName
											.equals(SUBCATEGORY_CATEGORY_TAG)) {
										sub_cat = DataUtils.readValue(jp);
									} else {
										jp.skipChildren(); // ignore
									}
								}
								try {
									// Looks up the stored row by parent category id and
									// subcategory id; ids with no stored row change nothing.
									Subcategory s = subCatDao
											.queryForSubcategory(sub_cat,
													sub_id);
									if (s != null) {
										// Absent keys leave sub_desc or sub_img null, and that
										// null is passed to the setters too.
										s.setDescription(sub_desc);
										// we'll change the underlying category
										// image
										s.setImageUrl(sub_img);
										
										modifiedSubCats.add(s);
									}
								} catch (Exception e) {
									// A failed lookup is only printed, and parsing goes on with
									// the next subcategory.
									e.printStackTrace();
								}
							}
						} else {
							// ignore other
							jp.skipChildren();
						}
					}
				
					if (!modifiedSubCats.isEmpty()) {
						// a row without any modified subcategories will be ignored
						try {
							// Categories not already stored are skipped, so this parser only edits
							// existing rows and never creates any.
							Category c = categoryDao
									.queryForId(cat_id);
							if (c != null) {
								// A category that appears in two rows gets both sets merged, and
								// the multimap drops subcategories that compare as equal.
								modifiedNavigationItems.putAll(c, modifiedSubCats);
								// The image is chosen only from this row's changed subcategories,
								// not from every stored subcategory of the category.
								c.updateImage(modifiedSubCats);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				// skip children for all other fields
				jp.skipChildren();
			}
		}
		jp.close();

		try {
			// Writes all changed categories and subcategories in one batch. A failure is passed on
			// to the caller.
			categoryDao.callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// Key set sorted by compareTo; each category is updated once, then every
					// collected subcategory.
					SortedSet<Category> modifiedCats = modifiedNavigationItems.keySet();
					for(Category c: modifiedCats) {
						categoryDao.update(c);

					}
					for(Subcategory s: modifiedNavigationItems.values()) {
						subCatDao.update(s);
					}
					return null;
				}
			});
		} catch (Exception e) {
			throw new IOException(e);
		}

	}
	
	@Override
	public int hashCode() {
		// Matches equals, which also uses only id.
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Category) {
			Category that = (Category) o;
			// Objects.equal handles null, so two categories with null ids are equal.
			result = com.google.common.base.Objects.equal(this.id, that.id);
		}
		return result;
	}
	
	
	/** {@inheritDoc} */
	@Override
	public int compareTo(Category another) {
		int result = 0;
		// Example: order 0 sorts before order 1; for two categories of order 1 with ids "a" and
		// "b", "a" comes first.
		result = com.google.common.collect.ComparisonChain.start()
				.compare(order, another.order)
				.compare(id, another.id).result();
		return result;
	}

	/**
	 * Updates the image of this category by using the image of the first
	 * sub-category, in sort order, that has one.
	 */
	public void updateImage() {
		// Reads the stored subcategories and sorts them by their natural order; any that compare
		// as equal collapse to one.
		TreeSet<Subcategory> subcats = new TreeSet<Subcategory>(
				getSubcategories());
		updateImage(subcats);
	}
	
	/**
	 * Updates the image of this category by using the image of the first
	 * sub-category, in sort order, that has one. The sub-cats must be ordered.
	 */
	private void updateImage(SortedSet<Subcategory> orderedSubCats) {
		// A null set throws NullPointerException here.
		Preconditions.checkNotNull(orderedSubCats);

		if (!orderedSubCats.isEmpty()) {
			try {
				// take the first sub-cat in the list with an image
				for (Subcategory subcat : orderedSubCats) {
					// Example: if the first subcategory's image is "" and the second's is "x.png",
					// the category takes "x.png"; if none has an image, the current image stays.
					String candidateImage = subcat.getImageUrl();
					if (!Strings.isNullOrEmpty(candidateImage)) {
						this.image = candidateImage;
						break;
					}
				}
			} catch (Exception e) {
				// An exception is only printed, leaving the image as it was or as set so far.
				e.printStackTrace();
			}
		}
	}

}
