/*
 * Query contract for Subcategory rows keyed by their String id, adding lookups by category, by id
 * pair and by type.
 */
package com.obdaro.android.mln.content;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface SubcategoryDao extends Dao<Subcategory, String> {
	String queryFirstSubcategoryForCategory(String categoryId) throws SQLException;

	Subcategory queryForSubcategory(String catId, String subId) throws SQLException;

	Subcategory queryFirstSubcategoryOfType(Subcategory.SubcategoryType type) throws SQLException;
}
