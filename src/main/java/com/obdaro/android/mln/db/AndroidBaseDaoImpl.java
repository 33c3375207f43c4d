package com.obdaro.android.mln.db;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * An ORMLite DAO that can also hand out a support Loader running a prepared query off the main
 * thread.
 */
public class AndroidBaseDaoImpl<T, ID> extends BaseDaoImpl<T, ID> {
	private static final String TAG = AndroidBaseDaoImpl.class.getSimpleName();

	protected AndroidBaseDaoImpl(ConnectionSource connectionSource, Class<T> dataClass)
			throws SQLException {
		super(connectionSource, dataClass);
	}

	protected AndroidBaseDaoImpl(ConnectionSource connectionSource,
			DatabaseTableConfig<T> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

	/**
	 * Returns a loader that runs the query each time it starts and delivers a fresh, modifiable
	 * list (empty if the query fails).
	 */
	public Loader<List<T>> getResultSetLoader(Context context, final PreparedQuery<T> prepared) {
		return new AsyncTaskLoader<List<T>>(context) {
			@Override
			protected void onStartLoading() {
				forceLoad();
			}

			@Override
			public List<T> loadInBackground() {
				try {
					return query(prepared);
				} catch (SQLException e) {
					Log.e(TAG, "Result set query failed", e);
					return new ArrayList<T>();
				}
			}
		};
	}
}
