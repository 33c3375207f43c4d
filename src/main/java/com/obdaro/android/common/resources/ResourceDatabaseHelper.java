/*
 * Shared ORMLite helper for the resources.db SQLite database, which holds one table of
 * ResourceMetadata rows keyed by URL. getHelper hands out a single instance and counts each
 * handout, and each handout should be matched by one close. Only the last close releases the
 * database and drops the instance. A schema version change drops and recreates the table, so
 * stored metadata does not survive it.
 */
package com.obdaro.android.common.resources;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

public class ResourceDatabaseHelper extends OrmLiteSqliteOpenHelper {
    
    private static final String TAG = ResourceDatabaseHelper.class.getSimpleName();
    private static final String DB_NAME="resources.db";
    private static final int DB_VERSION=1;
    private ResourceMetadataDao vrmDao;

    /**
     * Counts outstanding getHelper handouts. For example, two getHelper calls followed by two
     * close calls bring it back to 0, and the database is closed on the second close.
     */
    private static final AtomicInteger mUsageCounter = new AtomicInteger(0);
    private static ResourceDatabaseHelper mHelper = null;

    static synchronized public ResourceDatabaseHelper getHelper(Context context){
        if(mHelper==null){
            mHelper = new ResourceDatabaseHelper(context);
        }
        mUsageCounter.incrementAndGet(); // add one
        return mHelper;
    }

    public ResourceDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void close() {
        // Only the last close releases the database. It also clears the singleton, so the next
        // getHelper builds a fresh helper. It holds the same lock as getHelper, so no helper is
        // handed out while it is being closed.
        synchronized (ResourceDatabaseHelper.class) {
            if(mUsageCounter.decrementAndGet() == 0){
                super.close();
                vrmDao = null;
                mHelper = null;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ResourceMetadata.class);
        } catch (SQLException e) {
            // A failure to create the table is only logged and is not rethrown.
            Log.e(TAG,"Unable to create db",e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, ResourceMetadata.class, true);
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG,"Unable to upgrade db",e);
        }
    }

    /**
     * Empties all stored metadata by dropping the table, ignoring drop errors, and recreating it;
     * rows are not migrated.
     */
    public void clearVersionedResourceMetadata() throws SQLException {
        ConnectionSource cs = getConnectionSource();
        TableUtils.dropTable(cs, ResourceMetadata.class, true);
        TableUtils.createTable(cs, ResourceMetadata.class);
    }

    /**
     * The DAO is built once per helper and then reused; close clears it when the database is
     * released.
     */
    public ResourceMetadataDao getVersionedResourceMetadataDao() throws SQLException {
        if(vrmDao==null)
            vrmDao = getDao(ResourceMetadata.class);
        return vrmDao;
    }
}
