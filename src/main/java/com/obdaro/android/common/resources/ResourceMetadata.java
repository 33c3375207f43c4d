/*
 * Persisted record for one downloaded resource. It holds the URL, which is the table's primary
 * key, the checksum, the file location and size, the created, accessed and modified times, and
 * access and modification counters. ORMLite maps each annotated field to a column of the resources
 * table and builds instances through the package-private no-argument constructor. The full
 * constructor stamps all three times from one timestamp and starts both counters at 1. Setting the
 * accessed or modified time also raises its counter, so each setter call counts as one event.
 */
package com.obdaro.android.common.resources;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "resources", daoClass = ResourceMetadataDaoImpl.class)
public class ResourceMetadata {

    public static final String URL_FIELD_NAME = "url";
    public static final String CHECKSUM_FIELD_NAME = "checksum";
    public static final String FILE_LOCATION_FIELD_NAME = "file_location";
    public static final String RESOURCE_CTIME_FIELD_NAME = "ctime";
    public static final String RESOURCE_ATIME_FIELD_NAME = "atime";
    public static final String RESOURCE_MTIME_FIELD_NAME = "mtime";
    public static final String RESOURCE_ACCESSCNT_FIELD_NAME = "accesscount";
    public static final String RESOURCE_MODCNT_FIELD_NAME = "modcount";
    public static final String FILE_SIZE_FIELD_NAME = "file_size";

    private static final String EMPTY_FIELD = "";

    /**
     * The URL is the primary key, so a URL can have only one stored record.
     */
    @DatabaseField(id=true, columnName=URL_FIELD_NAME)
    private String url = EMPTY_FIELD;

    @DatabaseField(columnName=CHECKSUM_FIELD_NAME)
    private String checksum = EMPTY_FIELD;

    @DatabaseField(columnName=FILE_LOCATION_FIELD_NAME)
    private String fileLocation = EMPTY_FIELD;

    @DatabaseField(columnName=FILE_SIZE_FIELD_NAME)
    private long fileSize = 0;

    @DatabaseField(columnName=RESOURCE_ATIME_FIELD_NAME)
    private Date accessedTime = null;

    @DatabaseField(columnName=RESOURCE_ACCESSCNT_FIELD_NAME)
    private int accessCount = 0;
    
    @DatabaseField(columnName=RESOURCE_MTIME_FIELD_NAME)
    private Date modifiedTime = null;

    @DatabaseField(columnName=RESOURCE_MODCNT_FIELD_NAME)
    private int modCount = 0;

    @DatabaseField(columnName=RESOURCE_CTIME_FIELD_NAME)
    private Date createdTime = null;

    //empty constructor to make ormlite happy.
    ResourceMetadata(){}

    /**
     * timestampMilis is in epoch milliseconds. For example, 0 gives three equal Dates at the epoch
     * start, with accessCount 1 and modCount 1.
     */
    public ResourceMetadata(String url, String checksum, String fileLocation,long fileSize, long timestampMilis){
        this.url=url;
        this.checksum=checksum;
        this.fileLocation=fileLocation;
        this.createdTime = new Date(timestampMilis);
        this.accessedTime = new Date(timestampMilis);
        this.modifiedTime = new Date(timestampMilis);
        this.accessCount=1;
        this.modCount = 1;
        this.fileSize = fileSize;
    }
    
    

    public Date getCreatedTime() {
        return createdTime;
    }

    public String getUrl() {
        return url;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getFileLocation() {
        return fileLocation;
    }


    public void setUrl(String url) {
        this.url = url;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public void setFileLocation(String fileLocation) {
        this.fileLocation = fileLocation;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    /**
     * Each call adds one to modCount even if the date is unchanged; a new record whose modified
     * time is set twice reports a count of 3.
     */
    public void setModifiedTime(Date modifiedTime) {
        this.modifiedTime = modifiedTime;
        ++modCount;
    }

    public Date getAccessedTime() {
        return accessedTime;
    }

    /**
     * Same counting rule as setModifiedTime, applied to accessCount.
     */
    public void setAccessedTime(Date accessedTime) {
        this.accessedTime = accessedTime;
        ++accessCount;
    }

    public int getAccessCount() {
        return accessCount;
    }

    public int getModifiedCount(){
        return modCount;
    }

    public void setFileSize(long size){
        this.fileSize = size;
    }

    public long getFileSize(){
        return fileSize;
    }
}
