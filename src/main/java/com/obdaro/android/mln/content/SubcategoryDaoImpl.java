/*
 * ORMLite DAO that Subcategory's annotation names as its daoClass, so the database helper's getDao
 * call creates this class. Each query builds a fresh QueryBuilder, adds where-clauses on the
 * Subcategory column constants and returns the first matching row, or null if none matches.
 */
package com.obdaro.android.mln.content;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public class SubcategoryDaoImpl extends BaseDaoImpl<Subcategory, String> implements SubcategoryDao {

	public SubcategoryDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Subcategory.class);
	}

	public SubcategoryDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<Subcategory> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

	@Override
	public Subcategory queryForSubcategory(String categoryId, String subcategoryId) throws SQLException {
		QueryBuilder<Subcategory, String> queryBuilder = queryBuilder();
		queryBuilder.where().eq(Subcategory.SUBCAT_ID_FIELD_NAME, subcategoryId)
				.and().eq(Subcategory.CATEGORY_ID_FIELD_NAME, categoryId);
		return queryForFirst(queryBuilder.prepare());
	}

	@Override
	public String queryFirstSubcategoryForCategory(String categoryId) throws SQLException {
		QueryBuilder<Subcategory, String> queryBuilder = queryBuilder();
		queryBuilder.orderBy(Subcategory.ORDER_FIELD_NAME, true);
		queryBuilder.where().eq(Subcategory.CATEGORY_ID_FIELD_NAME, categoryId);
		Subcategory subcat = queryForFirst(queryBuilder.prepare());
		return subcat == null ? null : subcat.getId();
	}

	@Override
	public Subcategory queryFirstSubcategoryOfType(Subcategory.SubcategoryType type) throws SQLException {
		QueryBuilder<Subcategory, String> queryBuilder = queryBuilder();
		queryBuilder.where().eq(Subcategory.TYPE_FIELD_NAME, type);
		return queryForFirst(queryBuilder.prepare());
	}
}
