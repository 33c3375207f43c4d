package com.obdaro.android.mln.metrics;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * Session DAO keyed by the generated integer id, with an added lookup for the unsubmitted session.
 */
public interface MetricSessionDao extends Dao<MetricSession, Integer> {

   MetricSession getActiveSession() throws SQLException;

}
