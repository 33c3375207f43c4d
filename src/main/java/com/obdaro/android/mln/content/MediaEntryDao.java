/*
 * Adds an image-only query to the ORMLite DAO for media entries.
 */
package com.obdaro.android.mln.content;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

public interface MediaEntryDao extends Dao<MediaEntry, Integer> {
	public List<MediaEntry> queryForAllImages() throws SQLException;
}
