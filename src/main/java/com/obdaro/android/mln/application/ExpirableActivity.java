/*
 * Base activity that ends itself when the app session has timed out. At the first of onCreate,
 * onStart or onResume after creation or a pause, it asks MobileLocalNews.shouldFinishSession once,
 * and if that returns true it sets result 100 and finishes. Each pause of a live activity stores
 * the pause time and re-arms the check, so the next resume measures the time away.
 */
package com.obdaro.android.mln.application;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

public abstract class ExpirableActivity extends FragmentActivity {

    private static final String TAG = ExpirableActivity.class.getSimpleName();
    private boolean isExpired = false;
    private boolean expirationChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        checkExpiration("onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        checkExpiration("onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        checkExpiration("onResume");
        super.onResume();
    }

    private void checkExpiration(String method) {
        // The flag limits the query to once per cycle, because a valid shouldFinishSession call
        // also clears the stored pause time.
        if (!expirationChecked) {
            expirationChecked = true;
            isExpired = MobileLocalNews.shouldFinishSession(this);
            if (isExpired) {
                Log.d(TAG, "Found expired session in " + method);
                setResult(100);
                finish();
            } else {
                Log.d(TAG, "Found valid session in " + method);
            }
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // Once expired, no new pause time is written and the check stays disarmed.
        if (!isExpired) {
            MobileLocalNews.updateSessionExpireTime(this);
            expirationChecked = false;
            Log.d(TAG, "updated expire time in onPause");
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * Lets subclasses see whether this activity is finishing because the session expired.
     */
    protected boolean isExpiring() {
        return isExpired;
    }
}
