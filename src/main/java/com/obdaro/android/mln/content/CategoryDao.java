/*
 * Category DAO keyed by string id, adding a lookup by type.
 */
package com.obdaro.android.mln.content;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface CategoryDao extends Dao<Category, String> {

	Category queryForFirstByType(int type) throws SQLException;

}
