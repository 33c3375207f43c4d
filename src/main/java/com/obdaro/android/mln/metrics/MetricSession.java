/*
 * ORMLite-mapped row in the "sessions" table recording one app run: its run id, start and end
 * times, last known coordinates and the time it was submitted. A row whose submitted column is
 * null is the one MetricSessionDaoImpl treats as active, and setting the submitted date retires
 * it.
 */
package com.obdaro.android.mln.metrics;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "sessions", daoClass= MetricSessionDaoImpl.class)
public class MetricSession {

   public static final String ID_FIELD_NAME = "_id";
   public static final String RUN_ID_FIELD_NAME = "run_id";
   public static final String START_FIELD_NAME = "start";
   public static final String END_FIELD_NAME = "end";
   public static final String LATITUDE_FIELD_NAME = "lat";
   public static final String LONGITUDE_FIELD_NAME = "lng";
   public static final String SUBMITTED_FIELD_NAME = "submitted";

   /**
    * 60 * 1000 milliseconds, that is, one minute.
    */
   public static final long SESSION_EXPIRATION_TIME = 60*1000;

   /**
    * Placeholder coordinate. -999 lies outside every valid latitude and longitude, so it marks a
    * session with no detected location.
    */
   public static final long INVALID_LAT_LNG = -999;

   /**
    * Assigned by the database when the row is created; null before that.
    */
   @DatabaseField(columnName = ID_FIELD_NAME, generatedId = true)
   private Integer id;
   @DatabaseField(columnName = RUN_ID_FIELD_NAME)
   private String runId;
   @DatabaseField(columnName = START_FIELD_NAME)
   private Date startDate;
   @DatabaseField(columnName = END_FIELD_NAME)
   private Date endDate;
   @DatabaseField(columnName = LATITUDE_FIELD_NAME)
   private double latitude = INVALID_LAT_LNG;
   @DatabaseField(columnName = LONGITUDE_FIELD_NAME)
   private double longitude = INVALID_LAT_LNG;
   @DatabaseField(columnName = SUBMITTED_FIELD_NAME)
   private Date submitted;

   public String getRunId() { return runId; }
   /**
    * All setters except the one for the submitted date are package-private, so only code in the
    * metrics package can change these fields.
    */
   void setRunId(String runId) {
      this.runId = runId;
   }

   public Date getStartDate() { return startDate; }
   void setStartDate(Date startDate) {
      this.startDate = startDate;
   }

   public Date getEndDate() { return endDate; }
   void setEndDate(Date endDate) {
      this.endDate = endDate;
   }

   public double getLatitude() {
      return latitude;
   }
   void setLatitude(double latitude) {
      this.latitude = latitude;
   }

   public double getLongitude() {
      return longitude;
   }
   void setLongitude(double longitude) {
      this.longitude = longitude;
   }

   Integer getId() {
      return id;
   }

   public Date getSubmittedDate() {
      return submitted;
   }
   public void setSubmittedDate(Date submitDate) {
      this.submitted = submitDate;
   }
}
