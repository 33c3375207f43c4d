package com.obdaro.android.mln.application;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Collects fixes for up to 5000 ms and publishes the best one to MobileLocalNews. If no fix was
 * known before, the first fix cuts the run to 1000 ms more. It then reports completion to the
 * application and stops itself.
 */
public class LocationDetectionService extends Service {
    public static class LocationDetectionHandler extends Handler {

        /**
         * The service is held weakly so queued TERMINATE messages do not keep a destroyed service
         * alive.
         */
        private WeakReference<LocationDetectionService> mService = null;

        public LocationDetectionHandler(LocationDetectionService service) {
            mService = new WeakReference<LocationDetectionService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TERMINATE: {
                    LocationDetectionService service = mService.get();
                    if (service != null) {
                        // Messages arriving after the service has been collected are ignored.
                        service.terminate();
                    }
                    break;
                }
            }
            super.handleMessage(msg);
        }
    }

    public static class DetectorLocationListener implements LocationListener {
        private WeakReference<LocationDetectionService> mService = null;

        public DetectorLocationListener(LocationDetectionService service) {
            mService = new WeakReference<LocationDetectionService>(service);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Updates delivered after the service has been collected are dropped.
            LocationDetectionService service = mService.get();
            if (service != null) {
            /* If it's a better location than what we already have, note it */
                if (isBetterLocation(location, service.mBestKnownLocation)) {
                    /* If we don't have a previously known location that's good enough, just take this
                    ASAP.
                    */
                    if (service.mBestKnownLocation == null) {
                    /* Ditch any old messages and just try and finish again in one more second */
                        service.mHandler.removeMessages(TERMINATE);
                        service.mHandler.sendEmptyMessageDelayed(TERMINATE, MOD_OPERATION_WINDOW);
                    }
                    service.mBestKnownLocation = location;
                    if (service.mBestKnownLocation != null) {
                        MobileLocalNews.setDetectedLocation(service.mBestKnownLocation);
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

    }

    /**
     * This value is in milliseconds. It is the initial run window and the GPS update interval; the
     * network provider uses twice this, 10000 ms.
     */
    private final static int FULL_OPERATION_WINDOW = 5000;
    /**
     * Milliseconds left to run after the first fix when no location was known before.
     */
    private final static int MOD_OPERATION_WINDOW = 1000;
    private final static int TERMINATE = 1;
    /**
     * 2 * 60 * 1000 = 120000 ms. Fixes further apart in time than this are judged by age alone.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private static final String TAG = LocationDetectionService.class.getSimpleName();
    private LocationDetectionHandler mHandler = null;
    private DetectorLocationListener mLocationListener = null;
    private Location mBestKnownLocation;

    private void terminate() {
        MobileLocalNews mln = ((MobileLocalNews) getApplication());
        mln.onLocationDetectionFinished();
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // These guards keep onCreate from replacing a handler or listener that is already set.
        if (mHandler == null) {
            mHandler = new LocationDetectionHandler(this);
        }

        if (mLocationListener == null) {
            mLocationListener = new DetectorLocationListener(this);
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

    /* Register for last known, gps, and cell tower updates */
        // Check for a GPS provider
        boolean hasGPS = locationManager.getProvider(LocationManager.GPS_PROVIDER) != null;
        // Check for a NETWORK provider
        boolean hasNetwork = locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null;

        /* Register for GPS updates if we have them */
        if (hasGPS) {
            // The GPS provider sends updates no more often than every 5000 ms, and only after a
            // move of 500 m.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, FULL_OPERATION_WINDOW, 500, mLocationListener);
        }
        if (hasNetwork) {
            // The network provider sends updates no more often than every 10000 ms, with the same
            // 500 m distance.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, FULL_OPERATION_WINDOW * 2, 500, mLocationListener);
        }
    /* Set us up to at least use last known or cell tower location */
        if (mBestKnownLocation == null) {
            /* Try GPS first */
            if (hasGPS) {
                mBestKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            /* If we're missing a location and have cell towers, try them */
            if (mBestKnownLocation == null && hasNetwork) {
                mBestKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            /* If we have something, report it */
            if (mBestKnownLocation != null) {
                MobileLocalNews.setDetectedLocation(mBestKnownLocation);
            }
        }

        /* If we have to calculate a position, give us a full five seconds for the first one */
        if (hasGPS || hasNetwork) {
            // If a first fix arrives with nothing known, this deadline is replaced by a 1000 ms
            // one.
            mHandler.sendEmptyMessageDelayed(TERMINATE, FULL_OPERATION_WINDOW);
        } else {
            /* Without GPS, or cell towers, we have to end at once, or else we'll needlessly
               run the service for five seconds. */
            terminate();
        }
    }

    @Override
    public void onDestroy() {
    /* No longer need to look for locations. */
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both providers were registered with this one listener, so this single call stops all
        // updates.
        locationManager.removeUpdates(mLocationListener);
        mLocationListener = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed; recreation runs
        // onCreate and starts a new detection round.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding returns no binder.
        return null;
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     * @return True if the new Location is more accurate and/or timely than the current one,
     *         false otherwise.
     */
    private static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {

            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                isBetter = true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // A fix more than 200 m worse can never win through the same-provider rule below.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    // A newer fix of equal or better accuracy wins, whatever its provider.
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    // A newer fix that is up to 200 m less accurate wins only when it comes from
                    // the same provider as the current one.
                    isBetter = true;
                }
            }
        }
        return isBetter;
    }

    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
