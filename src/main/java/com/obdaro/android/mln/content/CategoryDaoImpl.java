/*
 * Category DAO built on AndroidBaseDaoImpl, with two queries that both sort by the order column
 * ascending. One wraps the query for every non-breaking-news category in an Android loader; the
 * other returns the first category of a given type.
 */
package com.obdaro.android.mln.content;

import android.content.Context;
import android.support.v4.content.Loader;

import com.obdaro.android.mln.db.AndroidBaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

public class CategoryDaoImpl extends AndroidBaseDaoImpl<Category, String> implements CategoryDao {
	
	public CategoryDaoImpl(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, Category.class);
	}
	
	public CategoryDaoImpl(ConnectionSource connectionSource,
			DatabaseTableConfig<Category> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}
	
	/**
	 * Returns a loader configured to load all categories except the
	 * breaking news category ordered by the order field.
	 */
	public Loader<List<Category>> getFrontPageLoader(Context context) throws SQLException {
		QueryBuilder<Category, String> queryBuilder = queryBuilder();
		queryBuilder.orderBy(Category.ORDER_FIELD_NAME, true);
		// Leaves out only type 2 (TYPE_BREAKING_NEWS); rows of every other type, including
		// placeholders with type -1, match.
		queryBuilder.where().ne(Category.TYPE_FIELD_NAME, Category.TYPE_BREAKING_NEWS);
		PreparedQuery<Category> query = queryBuilder.prepare();
		return getResultSetLoader(context, query);
	}

	@Override
	public Category queryForFirstByType(int type) throws SQLException {
		QueryBuilder<Category, String> queryBuilder = queryBuilder();
		queryBuilder.orderBy(Category.ORDER_FIELD_NAME, true);
		queryBuilder.where().eq(Category.TYPE_FIELD_NAME, type);
		// Lowest order wins: for two rows of the same type with orders 3 and 1, the order-1 row is
		// returned, and null comes back when no row has that type.
		return queryForFirst(queryBuilder.prepare());
	}
}
