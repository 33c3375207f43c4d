package com.obdaro.android.mln.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdaro.android.common.resources.ResourceMetadata;
import com.obdaro.android.common.resources.ResourceRequestResponse;
import com.obdaro.android.common.resources.ResourceService;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.obdaro.android.tools.data.DataUtils;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.ForeignCollection;

import java.io.File;
import java.io.FileInputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Interface with the Resource Service to update the databases
 * 
 */
public class ContentProcessor {
	private static final String TAG = ContentProcessor.class.getSimpleName();

	/**
	 * Resets all subcategories such that they reflect having never been updated
	 * before, then flushes the content database
	 * 
	 * @param dbHelper
	 * @throws Exception
	 */
	static void flushContentCache(MLNDatabaseHelper dbHelper) throws Exception {
		if (dbHelper != null) {
			try {
				final SubcategoryDao subcatDao = dbHelper.getSubcategoryDao();
				final List<Subcategory> subcats = subcatDao.queryForAll();
				if (subcats != null && !subcats.isEmpty()) {
					// The checksum resets and the content clear run as one batch, so the clear
					// happens only after every subcategory row has been rewritten.
					subcatDao.callBatchTasks(new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							for (Subcategory s : subcats) {
								// Clearing both fields makes the subcategory read as never
								// updated.
								s.setUpdateChecksum(null);
								s.setLastUpdated(null);
								subcatDao.update(s);
							}
							dbHelper.clearContentDatabase();
							return null;
						}
					});

				}
			} catch (SQLException e) {
				// Only SQL errors are wrapped here; any other failure inside the batch propagates
				// as a plain Exception.
				throw new ContentProcessorException(e);
			}
		}
	}

	/**
	 * Updates the settings resources, regarding the result
	 * 
	 * @param context
	 * @param resourceService
	 * @param prefs
	 * @param force
	 * @return
	 * @throws ContentProcessorException
	 */
	static boolean updateSettings(Context context, ResourceService resourceService,
			SharedPreferences prefs, boolean force) throws ContentProcessorException {
		boolean updated = false;
		// build a url to get the default settings for this app
		String host = context.getString(R.string.settings_server_host);
		String appId = MobileLocalNews.getAppId();
		String version = context.getString(R.string.resource_version);
		String deviceType = context.getString(R.string.resource_device_type);
		String settingsFileName = context.getString(R.string.settings_file_name);
		StringBuffer buf = new StringBuffer();
		buf.append("http://");
		buf.append(host);
		buf.append('/');
		buf.append(appId);
		buf.append('/');
		buf.append(version);
		buf.append('/');
		buf.append(deviceType);
		buf.append('/');
		buf.append(settingsFileName);
		String url = buf.toString();
		ResourceRequestResponse resourceResponse = resourceService.requestResourceAndWait(url, true);
		// if the resource response doesnt have the resource we cant continue
		if (!resourceResponse.available()) {
			throw new ContentProcessorException("Unable to retrieve settings resource");
		}
		MLNSettings settings = new MLNSettings(context);
		ResourceMetadata meta = resourceResponse.getMetadata();
		String fileCheckSum = meta.getChecksum();
		// if this is forced or the resource service retrieved the file remotely
		if (force || resourceResponse.wasUpdated() || settings.shouldUpdate(fileCheckSum)) {
			// the file should be locally available so make sure there is a
			// reference to it
			File remoteSettingFile = new File(meta.getFileLocation());
			// The metadata may point at a file that is gone, so check for it before parsing.
			if (!remoteSettingFile.exists()) {
				throw new ContentProcessorException("Unable to retrieve settings resource");
			}
			try {
				settings.update(remoteSettingFile, fileCheckSum);
				updated = true;
			} catch (Exception e) {
				throw new ContentProcessorException(e);
			}
		}
		return updated;
	}

	/**
	 * Updates the navigation page information stored in preferences at static
	 * locations
	 * 
	 * @param context
	 * @param resourceService
	 * @param prefs
	 * @param dbHelper
	 * @return
	 * @throws ContentProcessorException
	 */
	static boolean updateContentStructure(Context context, ResourceService resourceService,
			SharedPreferences prefs, MLNDatabaseHelper dbHelper) throws ContentProcessorException {
		// Both updates are called before the results are combined, so the images are updated even
		// when the structure changed. A failure in the structure update throws before the images
		// are tried.
		boolean navUpdated = updateNavigationStructure(context, resourceService, prefs, dbHelper);
		boolean imgUpdated = updateNavigationImages(context, resourceService, prefs, dbHelper);
		return (navUpdated || imgUpdated);
	}

	/**
	 * Updates the level III navigation
	 * 
	 * @param context
	 * @param resourceService
	 * @param prefs
	 * @param dbHelper
	 * @return
	 * @throws ContentProcessorException
	 */
	private static boolean updateNavigationStructure(Context context,
			ResourceService resourceService, SharedPreferences prefs, MLNDatabaseHelper dbHelper)
			throws ContentProcessorException {
		boolean updated = false;
		// retrieve the url defined for normal content
		String contentUrl = prefs.getString(MLNSettings.CONTENT_FEEDS_INDEX_URL_KEY, null);
		ResourceRequestResponse contentResponse = resourceService.requestResourceAndWait(
				contentUrl, true);
		if (!contentResponse.available()) {
			throw new ContentProcessorException("Unable to retrieve content resource");
		} else if (contentResponse.wasUpdated()) {
			// retrieve the resource metadata which will contain the file
			// resource info
			ResourceMetadata meta = contentResponse.getMetadata();
			File contentFile = new File(meta.getFileLocation());
			if (!contentFile.exists()) {
				throw new ContentProcessorException("Unable to find file backing content resource");
			}
			try {
				parseContentFile(contentFile, dbHelper);
				updated = true;
			} catch (Exception e) {
				throw new ContentProcessorException(e);
			}
		}
		return updated;
	}

	private static boolean updateNavigationImages(Context context,
			ResourceService resourceService, SharedPreferences prefs, MLNDatabaseHelper dbHelper)
			throws ContentProcessorException {
		boolean updated = false;
		// retrieve the defined url for the images
		String imagesUrl = prefs.getString(MLNSettings.IMAGE_INDEX_URL_KEY, null);
		ResourceRequestResponse imagesResponse = resourceService.requestResourceAndWait(imagesUrl,
				true);
		if (!imagesResponse.available()) {
			throw new ContentProcessorException("Unable to retrieve image resource");
		} else if (imagesResponse.wasUpdated()) {
			// retrieve the resource metadata which will contain the file
			// resource info
			ResourceMetadata meta = imagesResponse.getMetadata();
			File imagesFile = new File(meta.getFileLocation());
			if (!imagesFile.exists()) {
				throw new ContentProcessorException("Unable to retrieve image resource");
			}
			try {
				parseImageFile(imagesFile, dbHelper);
				updated = true;
			} catch (Exception e) {
				throw new ContentProcessorException(e);
			}
		}
		return updated;
	}

	/**
	 * Updates the subcategory content via the local file so it can be temp
	 * persisted
	 * 
	 * @param context
	 * @param resourceService
	 * @param dbHelper
	 * @param subcategory
	 * @param forceRemoteCheck
	 * @throws ContentProcessorException
	 */
	static boolean updateSubcategoryContent(Context context, ResourceService resourceService,
			MLNDatabaseHelper dbHelper, Subcategory subcategory, boolean forceRemoteCheck)
			throws ContentProcessorException {
		if (subcategory == null) {
			throw new ContentProcessorException("cannot updated content for null subcat");
		}
		String path = subcategory.getPath();
		ResourceRequestResponse subcatResponse = null;
		// make sure there is a path for the subcategory
		if (path != null) {
			subcatResponse = resourceService.requestResourceAndWait(path, forceRemoteCheck);
		}
		// A subcategory without a path fails the same way as an unavailable resource.
		if (subcatResponse == null || !subcatResponse.available()) {
			throw new ContentProcessorException("Unable to retrieve subcategory content resource");
		}
		ResourceMetadata meta = subcatResponse.getMetadata();
		boolean checksumDirty = false;
		File subcategoryFile = null;
		// A fresh download is always parsed. Otherwise the stored checksum is compared with the
		// metadata checksum, and Objects.equal treats two nulls as equal, so that case is not
		// parsed.
		if (subcatResponse.wasUpdated()) {
			checksumDirty = true;
			subcategoryFile = new File(meta.getFileLocation());
		} else {
			String lastChecksum = subcategory.getChecksum();
			String newChecksum = meta.getChecksum();
			checksumDirty = !(Objects.equal(lastChecksum, newChecksum));
			if (checksumDirty) {
				subcategoryFile = new File(meta.getFileLocation());
			}
		}

		if (checksumDirty) {
			try {
				// the checksum doesn't match we parse
				parseSubcategoryFile(subcategoryFile, subcategory, dbHelper);
				// set the last updated time so that we know the item has
				// successfully hit the database
				Date updatedOn = meta.getModifiedTime();
				// The checksum and time are recorded only when the metadata has a modified time.
				// Without one, the content is still parsed and true is returned, but the stored
				// checksum stays as it was.
				if (updatedOn != null) {
					subcategory.setLastUpdated(updatedOn);
					subcategory.setUpdateChecksum(meta.getChecksum());
					SubcategoryDao subCatDao = dbHelper.getSubcategoryDao();
					subCatDao.update(subcategory);
					// The refresh reloads the row, so the caller's object matches what was stored.
					subCatDao.refresh(subcategory);
				}
				return true;
			} catch (Exception e) {
				throw new ContentProcessorException(e);
			}
		}
		return false;
	}

	/**
	 * Parses of a stream containing level III resources
	 * 
	 * @param contentFile
	 * @param dbHelper
	 * @throws ContentProcessorException
	 */
	private static void parseContentFile(File contentFile, MLNDatabaseHelper dbHelper)
			throws ContentProcessorException {
		// the JSON input file is processed with the streaming parser, which closes the file
		JsonFactory jsonFactory = DataUtils.getJsonFactory();
		try (JsonParser contentParser = jsonFactory.createJsonParser(new FileInputStream(contentFile))) {
			CategoryDao catDao = dbHelper.getCategoryDao();
			SubcategoryDao subCatDao = dbHelper.getSubcategoryDao();
			Category.parseContent(contentParser, catDao, subCatDao);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ContentProcessorException(e);
		}
	}

	private static void parseImageFile(File imagesFile, MLNDatabaseHelper dbHelper)
			throws ContentProcessorException {
		// the JSON input file is processed with the streaming parser, which closes the file
		JsonFactory jsonFactory = DataUtils.getJsonFactory();
		try (JsonParser imagesParser = jsonFactory.createJsonParser(new FileInputStream(imagesFile))) {
			CategoryDao catDao = dbHelper.getCategoryDao();
			SubcategoryDao subCatDao = dbHelper.getSubcategoryDao();
			Category.parseImages(imagesParser, catDao, subCatDao);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ContentProcessorException(e);
		}
	}

	private static void parseSubcategoryFile(File subcategoryFile, final Subcategory parent,
			final MLNDatabaseHelper dbHelper) throws ContentProcessorException {
		// the JSON input file is processed with the streaming parser, which closes the file
		JsonFactory jsonFactory = DataUtils.getJsonFactory();
		try (JsonParser contentParser = jsonFactory
				.createJsonParser(new FileInputStream(subcategoryFile))) {
			CategoryDao catDao = dbHelper.getCategoryDao();
			SubcategoryDao subcatDao = dbHelper.getSubcategoryDao();
			final ArticleDao articleDao = dbHelper.getArticleDao();
			final MediaItemDao mediaItemDao = dbHelper.getMediaItemDao();
			final MediaEntryDao mediaEntryDao = dbHelper.getMediaEntryDao();
			final Map<Article, Map<MediaItem, List<MediaEntry>>> subcatContent = Article.parse(
					contentParser, parent);
			// Articles are written first, then the subcategory row, then the parent category
			// image. The subcategory must have a parent category, or the failure here is wrapped
			// and rethrown.
			submitContentToDb(parent, subcatContent, articleDao, mediaItemDao, mediaEntryDao);
			subcatDao.update(parent);
			Category parentCat = parent.getParent();
			parentCat.updateImage();
			catDao.update(parentCat);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ContentProcessorException(e);
		}
	}

	private static void submitContentToDb(final Subcategory parent,
			final Map<Article, Map<MediaItem, List<MediaEntry>>> subcatContent,
			final ArticleDao articleDao, final MediaItemDao mediaItemDao,
			final MediaEntryDao mediaEntryDao) throws android.database.SQLException, Exception {
		// All writes share one batch. Old articles for the subcategory are deleted first, so a
		// re-parse replaces them instead of adding duplicates.
		articleDao.callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				articleDao.deleteForSubcategory(parent);
				for (Article a : subcatContent.keySet()) {
					articleDao.create(a);
					Map<MediaItem, List<MediaEntry>> itemContent = subcatContent.get(a);
					// An article with no media map, or an empty one, is stored as the article row
					// only.
					if (itemContent != null && !itemContent.isEmpty()) {
						for (MediaItem mi : itemContent.keySet()) {
							// The item is created before its entries are attached, so the entries
							// refer to a stored row. Every item in a non-empty map needs a
							// non-null entry list, since addAll on null throws.
							mediaItemDao.create(mi);
							ForeignCollection<MediaEntry> pendingEntries = mediaItemDao
									.getEmptyForeignCollection(MediaItem.ENTRIES_FIELD_NAME);
							List<MediaEntry> entries = itemContent.get(mi);
							mi.setEntries(pendingEntries);
							pendingEntries.addAll(entries);
							mediaItemDao.update(mi);
						}
					}
				}
				return null;
			}
		});
	}
}
