/*
 * Opens the SQLite database and manages its schema for the content and metrics entities, and hands
 * out their ORMLite DAOs. onCreate builds all six tables, while any version change drops and
 * rebuilds them, so stored data does not survive an upgrade. clearContentDatabase empties only the
 * article and media tables, leaving categories, subcategories and metric sessions in place. Each
 * DAO is created on first request and reused afterwards. The category, subcategory and
 * metric-session DAOs share one LRU object cache.
 */
package com.obdaro.android.mln.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.ArticleDao;
import com.obdaro.android.mln.content.Category;
import com.obdaro.android.mln.content.CategoryDao;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.content.MediaEntryDao;
import com.obdaro.android.mln.content.MediaItem;
import com.obdaro.android.mln.content.MediaItemDao;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.content.SubcategoryDao;
import com.obdaro.android.mln.metrics.MetricSession;
import com.obdaro.android.mln.metrics.MetricSessionDao;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.LruObjectCache;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class MLNDatabaseHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = MLNDatabaseHelper.class.getSimpleName();
	private static final String DB_NAME = "mln.db";
	/**
	 * Raising this number makes Android call onUpgrade on existing installs, which wipes every
	 * table.
	 */
	private static final int DB_VERSION = 2;

	private CategoryDao catDao;
	private SubcategoryDao subCatDao;
	private ArticleDao articleDao;
	private MediaEntryDao mediaEntryDao;
	private MediaItemDao mediaItemDao;
	private MetricSessionDao msDao;

	/**
	 * A single cache of capacity 50 is attached to three of the DAOs, so repeated reads by id can
	 * be served from memory instead of the database.
	 */
	private ObjectCache cache = new LruObjectCache(50);

	public MLNDatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Category.class);
			TableUtils.createTable(connectionSource, Subcategory.class);
			TableUtils.createTable(connectionSource, Article.class);
			TableUtils.createTable(connectionSource, MediaItem.class);
			TableUtils.createTable(connectionSource, MediaEntry.class);
			TableUtils.createTable(connectionSource, MetricSession.class);
		} catch (SQLException e) {
			Log.e(TAG, "Unable to create db", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, Category.class, true);
			TableUtils.dropTable(connectionSource, Subcategory.class, true);
			TableUtils.dropTable(connectionSource, Article.class, true);
			TableUtils.dropTable(connectionSource, MediaItem.class, true);
			TableUtils.dropTable(connectionSource, MediaEntry.class, true);
			TableUtils.dropTable(connectionSource, MetricSession.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(TAG, "Unable to upgrade db", e);
		}
	}

	/**
	 * Clears articles, media items and media entries, but the category and subcategory rows that
	 * reference them are kept.
	 */
	public void clearContentDatabase() {
		try {
			ConnectionSource connectionSource = getConnectionSource();
			TableUtils.clearTable(connectionSource, Article.class);
			TableUtils.clearTable(connectionSource, MediaItem.class);
			TableUtils.clearTable(connectionSource, MediaEntry.class);
		} catch (SQLException e) {
			Log.e(TAG, "Unable to clear db", e);
		}
	}

	/**
	 * Lazy creation: the cache is attached only once, when the DAO is first built, and later calls
	 * return the same instance.
	 */
	public CategoryDao getCategoryDao() throws SQLException {
		if (catDao == null) {
			catDao = getDao(Category.class);
			catDao.setObjectCache(cache);
		}
		return catDao;
	}

	public SubcategoryDao getSubcategoryDao() throws SQLException {
		if (subCatDao == null) {
			subCatDao = getDao(Subcategory.class);
			subCatDao.setObjectCache(cache);
		}
		return subCatDao;
	}

	/**
	 * The article, media item and media entry DAOs are cached here but get no object cache, so
	 * every read goes to the database.
	 */
	public ArticleDao getArticleDao() throws SQLException {
		if (articleDao == null)
			articleDao = getDao(Article.class);
		return articleDao;
	}

	public MediaItemDao getMediaItemDao() throws SQLException {
		if (mediaItemDao == null)
			mediaItemDao = getDao(MediaItem.class);
		return mediaItemDao;
	}

	public MediaEntryDao getMediaEntryDao() throws SQLException {
		if (mediaEntryDao == null)
			mediaEntryDao = getDao(MediaEntry.class);
		return mediaEntryDao;
	}

	public MetricSessionDao getMetricSessionDao() throws SQLException {
		if (msDao == null) {
			msDao = getDao(MetricSession.class);
			msDao.setObjectCache(cache);
		}
		return msDao;
	}
}
