/*
 * ORMLite DAO for media entries, named as daoClass on MediaEntry, with one custom query added to
 * the inherited ones.
 */
package com.obdaro.android.mln.content;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

public class MediaEntryDaoImpl extends BaseDaoImpl<MediaEntry, Integer> implements MediaEntryDao {

	public MediaEntryDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, MediaEntry.class);
    }

	public MediaEntryDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<MediaEntry> tableConfig)
			throws SQLException {
		super(connectionSource, tableConfig);
	}

	@Override public List<MediaEntry> queryForAllImages() throws SQLException {
		QueryBuilder<MediaEntry, Integer> queryBuilder = queryBuilder();
		// Matches only rows whose media_type column equals IMAGE, so entries with no media type
		// are not returned.
		queryBuilder.where().eq(MediaEntry.MEDIA_TYPE_FIELD_NAME, MediaItem.MediaType.IMAGE);
		return query(queryBuilder.prepare());
	}

}
