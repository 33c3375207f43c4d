/*
 * ORMLite DAO for MediaItem rows keyed by Integer ids, relying entirely on the generic create,
 * query, update and delete operations inherited from BaseDaoImpl.
 */
package com.obdaro.android.mln.content;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public class MediaItemDaoImpl extends BaseDaoImpl<MediaItem,Integer> implements MediaItemDao{

    /**
     * Builds table metadata from MediaItem's annotations; the other constructor takes a prebuilt
     * table config instead.
     */
    public MediaItemDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, MediaItem.class);
    }

    public MediaItemDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<MediaItem> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }
}
