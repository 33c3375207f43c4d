/*
 * ORMLite DAO for media items, with no extra queries.
 */
package com.obdaro.android.mln.content;

import com.j256.ormlite.dao.Dao;

public interface MediaItemDao extends Dao<MediaItem, Integer> {
}
