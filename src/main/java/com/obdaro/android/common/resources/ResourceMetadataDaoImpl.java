/*
 * ORMLite DAO implementation named in ResourceMetadata's table annotation, so getDao returns this
 * type.
 */
package com.obdaro.android.common.resources;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

public class ResourceMetadataDaoImpl
                        extends BaseDaoImpl<ResourceMetadata, String>
                        implements ResourceMetadataDao {

    /**
     * Used when ORMLite already has a table config for the class.
     */
    public ResourceMetadataDaoImpl(ConnectionSource connectionSource,
            DatabaseTableConfig<ResourceMetadata> tableConfig) throws SQLException {
        super(connectionSource, tableConfig);
    }

    /**
     * Builds the table config from the class annotations.
     */
    public ResourceMetadataDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ResourceMetadata.class);
    }

}
