/*
 * Background service that keeps the run session in the database up to date and sends metrics for
 * each intent it receives. An intent with the reset flag retires the unsubmitted session, creates
 * a new one, stores its run id globally and reports both to the generic metrics endpoint;
 * otherwise the existing unsubmitted session is reused. Every intent then stamps the session's end
 * time and current location, and intents of the MLN type also send a category and article metric.
 * The database helper is obtained in onCreate and released in onDestroy, and onHandleIntent relies
 * on it being set.
 */
package com.obdaro.android.mln.metrics;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.obdaro.android.tools.data.StringUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.Date;

public class MetricsService extends IntentService {

   public static final String METRIC_TYPE_GENERIC = "METRIC_TYPE_GENERIC";
   public static final String METRIC_TYPE_MLN = "METRIC_TYPE_MLN";

   private static final String TAG = MetricsService.class.getSimpleName();
   /**
    * Extra keys are prefixed with the class's simple name, for example
    * "MetricsService.EXTRA_METRIC_TYPE".
    */
   public static final String EXTRA_METRIC_TYPE = TAG + ".EXTRA_METRIC_TYPE";
   public static final String EXTRA_RESET_RUN_ID = TAG + ".EXTRA_RESET_RUN_ID";
   public static final String EXTRA_MLN_CAT_ID = TAG + ".EXTRA_MLN_CAT_ID";
   public static final String EXTRA_MLN_CAT_SELECTED = TAG + ".EXTRA_MLN_CAT_SELECTED";
   public static final String EXTRA_MLN_SUBCAT_ID = TAG + ".EXTRA_MLN_SUBCAT_ID";
   public static final String EXTRA_MLN_ARTICLE_LINK = TAG + ".EXTRA_MLN_ARTICLE_LINK";

   public MetricsService() {
      super(TAG);
   }

   private MLNDatabaseHelper mDbHelper;
   @Override
   public void onCreate() {
      super.onCreate();
      if(mDbHelper == null){
         mDbHelper = OpenHelperManager.getHelper(this, MLNDatabaseHelper.class);
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      if(mDbHelper != null){
         OpenHelperManager.releaseHelper();
         mDbHelper = null;
      }
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      boolean resetRunId = intent.getBooleanExtra(EXTRA_RESET_RUN_ID, false);
      MetricSession activeSession;
      if (resetRunId) {
         activeSession = sendAndGenerateSession();
      } else {
         activeSession = getActiveSession();
      }
      if (activeSession == null) {
         // Happens when no reset was requested and either no unsubmitted session exists yet or the
         // lookup failed.
         throw new RuntimeException("Could not create app session! Intent: "+intent);
      }

      commonMetricUpdate(activeSession);   // Update the session object common to all types

      String metricType = intent.getStringExtra(EXTRA_METRIC_TYPE);
      if (METRIC_TYPE_MLN.equals(metricType)) {

         String catId = intent.getStringExtra(EXTRA_MLN_CAT_ID);
         if (catId == null)
            catId = "0";
         String subcatId = intent.getStringExtra(EXTRA_MLN_SUBCAT_ID);
         if (subcatId == null)
            subcatId = "0";

         String articleLink;
         // An extra that is present but null becomes "Unknown", which the MLN processor sends
         // without URL-encoding. An absent extra becomes an empty string.
         if (intent.hasExtra(EXTRA_MLN_ARTICLE_LINK) ) {
            articleLink = intent.getStringExtra(EXTRA_MLN_ARTICLE_LINK);
            if (articleLink == null)
               articleLink = "Unknown";
         } else {
            articleLink = "";
         }

         boolean isCatSelected = intent.getBooleanExtra(EXTRA_MLN_CAT_SELECTED, false);

         MLNMetricProcessor.sendMLNMetric(
            this,
            activeSession,
            catId,
            subcatId,
            isCatSelected,
            articleLink
         );

      }
   }

   private void commonMetricUpdate(MetricSession activeSession) {
      // The end date moves forward on every intent, so when this session is later reported as the
      // previous run, end minus start gives the seconds it lasted. Coordinates keep their old
      // values when no location is detected.
      activeSession.setEndDate(new Date());
      Location currentLoc = MobileLocalNews.getDetectedLocation();
      if (currentLoc != null) {
         activeSession.setLatitude(currentLoc.getLatitude());
         activeSession.setLongitude(currentLoc.getLongitude());
      }
      try {
         MetricSessionDao metricSessionDao = mDbHelper.getMetricSessionDao();
         metricSessionDao.update(activeSession);
      } catch (SQLException e) {
         Log.d(TAG, "Could not update existing session in db");
         e.printStackTrace();
      }
   }

   private MetricSession sendAndGenerateSession() {
      Date curDate = new Date();
      MetricSession inactiveSession = null;
      try {
         // If there is an active session
         MetricSessionDao metricSessionDao = mDbHelper.getMetricSessionDao();
         // Read before the new session is created; afterwards both rows would be unsubmitted and
         // the lookup could return either one.
         inactiveSession = metricSessionDao.getActiveSession();
      } catch (SQLException e) {
         Log.d(TAG, "Could not find existing session for submission");
         e.printStackTrace();
      }


      // Generate a new active session
      String activeRunId = generateRunId();
      MetricSession activeSession = new MetricSession();
      activeSession.setStartDate(curDate);
      activeSession.setEndDate(curDate);
      activeSession.setRunId(activeRunId);

      try {
         MetricSessionDao metricSessionDao = mDbHelper.getMetricSessionDao();
         metricSessionDao.create(activeSession);


         // Stamping the old row with the new session's start time takes it out of the
         // unsubmitted-session lookup.
         if (inactiveSession != null) {
            // If there is an inactive session, then we must alter states
            inactiveSession.setSubmittedDate(curDate);
            metricSessionDao.update(inactiveSession);
         }

         // Update the global run id for all (lasting until the next metricSession is started)
         MobileLocalNews.setRunId(this,activeRunId);

         // Now submit our (inactive) session (which comes from prev run) to the webservice
         GenericMetricsProcessor.sendMetricSession(this, activeSession, inactiveSession);

      } catch (SQLException e) {
         Log.d(TAG, "Could not submit existing session or start new session");
         e.printStackTrace();
      }

      // Returned even if saving failed, so onHandleIntent carries on with an unsaved session
      // instead of throwing.
      return activeSession;
   }

   private MetricSession getActiveSession() {
      MetricSession activeSession = null;
      try {
         // If there is an active session
         MetricSessionDao metricSessionDao = mDbHelper.getMetricSessionDao();
         activeSession = metricSessionDao.getActiveSession();
      } catch (SQLException e) {
         Log.d(TAG, "Could not find existing session");
         e.printStackTrace();
      }

      return activeSession;
   }

   private static String generateRunId() {
      // MD5 hash of the device id followed by the current time in milliseconds, so the id changes
      // with the time of each reset.
      return StringUtils.md5(MobileLocalNews.getUniqueDeviceId()+System.currentTimeMillis());
   }

}
