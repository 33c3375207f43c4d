/*
 * Implements the active-session lookup as a query for rows whose submitted column is null,
 * returning the first match.
 */
package com.obdaro.android.mln.metrics;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public class MetricSessionDaoImpl extends BaseDaoImpl<MetricSession, Integer> implements MetricSessionDao {

   public MetricSessionDaoImpl(ConnectionSource connectionSource) throws SQLException {
      super(connectionSource, MetricSession.class);
   }

   public MetricSessionDaoImpl(ConnectionSource connectionSource, DatabaseTableConfig<MetricSession> databaseTableConfig) throws SQLException {
      super(connectionSource, databaseTableConfig);
   }

   @Override
   public MetricSession getActiveSession() throws SQLException {
      QueryBuilder<MetricSession, Integer> qb = queryBuilder();
      // No ordering is applied, so if several rows are unsubmitted the database decides which one
      // comes back. With no match, queryForFirst gives null.
      qb.where().isNull(MetricSession.SUBMITTED_FIELD_NAME);
      return queryForFirst(qb.prepare());
   }
}
