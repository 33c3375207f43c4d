/*
 * Deletes an article together with the rows that depend on it: first the media entries of each of
 * its media items, then those media items, then the article row itself. deleteForSubcategory runs
 * that same delete for each article of a subcategory. Both constructors build the media item and
 * media entry DAOs from the article DAO's own connection source.
 */
package com.obdaro.android.mln.content;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

public class ArticleDaoImpl extends BaseDaoImpl<Article, Integer> implements
	ArticleDao {
	
	/**
	 * Created in both constructors; used to find an article's media items by article id and to
	 * delete them.
	 */
	MediaItemDao mItemDao = null;
	MediaEntryDao mEntryDao = null;
	
	public ArticleDaoImpl(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, Article.class);
		
		mItemDao = DaoManager.createDao(connectionSource,
				MediaItem.class);
		
		mEntryDao = DaoManager.createDao(connectionSource,
				MediaEntry.class);
	}
	
	public ArticleDaoImpl(ConnectionSource connectionSource,
			DatabaseTableConfig<Article> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
		
		mItemDao = DaoManager.createDao(connectionSource,
				MediaItem.class);
		
		mEntryDao = DaoManager.createDao(connectionSource,
				MediaEntry.class);
	}
	
	@Override
	public int delete(Article flatArticle) throws SQLException {
		int artId = flatArticle.getId();
		
		// get all the media items associated with the article and store
		// them to delete their entries
		List<MediaItem> mediaItems = mItemDao.queryForEq(
				MediaItem.ARTICLE_ID_FIELD_NAME, artId);
		
		if (mediaItems != null && !mediaItems.isEmpty()) {
			// delete all the necessary media entries
			for (MediaItem item : mediaItems) {
				// One delete statement runs per media item, matching entries by item id, so an
				// article with three items issues three entry deletes before the single item
				// delete.
				DeleteBuilder<MediaEntry, Integer> db = mEntryDao
						.deleteBuilder();
				db.where()
						.eq(MediaEntry.MEDIA_ITEM_ID_FIELD_NAME, item.getId());
				mEntryDao.delete(db.prepare());
			}
			
			// now drop all of the media items themselves

			mItemDao.delete(mediaItems);
		}
		// The article row goes last, after the rows that point at it; the returned count comes
		// from the base delete and counts only article rows.
		return super.delete(flatArticle);
	}
	
	@Override
	public void deleteForSubcategory(Subcategory subcategory)
			throws SQLException {
		List<Article> articles = subcategory.getArticles();
		for (Article art : articles) {
			// Each article goes through delete above, so its media items and entries are removed
			// too.
			delete(art);
		}
	}
}
