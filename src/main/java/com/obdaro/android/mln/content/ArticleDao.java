/*
 * ORMLite DAO for articles keyed by Integer id, adding a delete of one subcategory's articles.
 */
package com.obdaro.android.mln.content;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

public interface ArticleDao extends Dao<Article, Integer> {
    void deleteForSubcategory(Subcategory subcat) throws SQLException;
}
