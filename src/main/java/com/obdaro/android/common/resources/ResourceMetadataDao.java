/*
 * Typed ORMLite DAO for metadata rows keyed by URL string.
 */
package com.obdaro.android.common.resources;

import com.j256.ormlite.dao.Dao;

public interface ResourceMetadataDao
                    extends Dao<ResourceMetadata, String>{

}
