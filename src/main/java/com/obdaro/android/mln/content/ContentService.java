package com.obdaro.android.mln.content;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.obdaro.android.common.resources.ResourceService;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

public class ContentService extends Service {
	private static final String TAG = ContentService.class.getSimpleName();

	/**
	 * This listener does nothing; extend it to receive only the callbacks needed.
	 */
	public static class SimpleAppUpdateListener implements ContentUpdateListener {
		@Override
		public void onContentUpdate(Subcategory subcategory, boolean contentChanged) {
		}
	}

	/**
	 * Interface definition when the service is required to broadcast update
	 * information.
	 * 
	 */
	public interface ContentUpdateListener {
		public abstract void onContentUpdate(Subcategory subcategory, boolean contentChanged);
	}

	public class ContentServiceBinder extends Binder {
		public ContentService getService() {
			return ContentService.this;
		}
	}

	/**
	 * Setup by onCreate
	 */
	private ExecutorService mExecutorService = null;
	/**
	 * Constructed at Runtime
	 */
	private final IBinder mBinder = new ContentServiceBinder();
	/**
	 * Bound during service initialization
	 */
	private ResourceService mResourceService = null;
	private boolean mResourceServiceBound = false;
	/**
	 * The latch is released once the resource service connects and is replaced on disconnect, so
	 * later callers block until a reconnect.
	 */
	private CountDownLatch mResourceServiceLatch = new CountDownLatch(1);
	private MLNDatabaseHelper mDbHelper;
	/**
	 * Weak references keep registration from holding listeners in memory. Cleared entries are
	 * skipped on dispatch and dropped on removal.
	 */
	private CopyOnWriteArrayList<WeakReference<ContentUpdateListener>> mListeners;

	@Override
	public void onCreate() {
		Log.d(TAG, "Starting Content Service");
		super.onCreate();
		// this service manages its own db helper
		if (mDbHelper == null) {
			// The helper obtained here is released in onDestroy, balancing this acquisition.
			mDbHelper = OpenHelperManager.getHelper(this, MLNDatabaseHelper.class);
		}
		// setup the executor for making resource requests
		if (mExecutorService == null) {
			// The executor is shared and is not shut down by this service.
			mExecutorService = MobileLocalNews.getSharedExecutor();
		}
		// make sure the list is setup for listeners by the time they come
		mListeners = new CopyOnWriteArrayList<WeakReference<ContentUpdateListener>>();
		// bind to the resource service
		Intent i = new Intent(this, ResourceService.class);
		// Requests that arrive before the connection wait on the latch.
		bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Stoping Content Service");
		super.onDestroy();
		// make sure we unbind to prevent leaks
		unbindService(mConnection);
		if (mDbHelper != null) {
			try {
				OpenHelperManager.releaseHelper();
				mDbHelper = null;
			} catch (Throwable t) {
				// make sure teardown doesn't cause a failure
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Adds an update listener to the service which will receive updates as they
	 * happen
	 * 
	 * @param listener
	 */
	public void addUpdateListener(ContentUpdateListener listener) {
		// A listener equal to one already registered is ignored.
		if (!mListeners.isEmpty()) {
			for (WeakReference<ContentUpdateListener> wListener : mListeners) {
				ContentUpdateListener existing = wListener.get();
				if (existing != null && existing.equals(listener)) {
					return;
				}
			}
		}
		mListeners.add(new WeakReference<ContentUpdateListener>(listener));
	}

	/**
	 * Removes an existing update listener from the Service Service's registered
	 * listeners
	 * 
	 * @param listener
	 */
	public void removeUpdateListener(ContentUpdateListener listener) {
		// CopyOnWriteArrayList iterates over a snapshot, so removing entries inside the loop is
		// allowed.
		for (WeakReference<ContentUpdateListener> wList : mListeners) {
			ContentUpdateListener aul = wList.get();
			if (aul != null) {
				if (aul.equals(listener)) {
					mListeners.remove(wList);
				}
			} else {
				mListeners.remove(wList);
			}
		}
	}

	/**
	 * tells the content service to update the settings
	 * 
	 * @return true if updated false if no update needed
	 * @throws ContentProcessorException
	 */
	public boolean synchronousUpdateSettings() throws ContentProcessorException {
		// if there was bounding to the service threads will block until
		// bounding occurs
		// but after the first run the service should return right away
		if (!mResourceServiceBound) {
			waitForResourceService();
		}
		boolean wasUpdated = false;
		// If the wait was interrupted the service can still be null, and the update is skipped,
		// returning false.
		if (mDbHelper != null && mResourceService != null) {
			SharedPreferences globalPrefs = MobileLocalNews.getSharedPreferences(this);
			try {
				wasUpdated = ContentProcessor.updateSettings(this, mResourceService, globalPrefs,
						false);
				// Only new settings flush the content cache, so every subcategory then reads as
				// never updated.
				if (wasUpdated) {
					ContentProcessor.flushContentCache(mDbHelper);
				}
			} catch (Exception e) {
				throw new ContentProcessorException(e);
			}
		}
		return wasUpdated;
	}

	/**
	 * Runs on the same thread as the caller checks to see if the local database
	 * needs to be updated with new content
	 * 
	 * @return true if the content structure or its images were updated
	 */
	public boolean synchronousUpdateContent() throws ContentProcessorException {
		// if there was bounding to the service threads will block until
		// bounding occurs
		// but after the first run the service should return right away
		if (!mResourceServiceBound) {
			waitForResourceService();
		}
		SharedPreferences globalPrefs = MobileLocalNews.getSharedPreferences(this);
		return ContentProcessor.updateContentStructure(this, mResourceService, globalPrefs,
				mDbHelper);
	}

	/**
	 * Tells the content service to update the specified subcategory
	 * 
	 * @param categoryId
	 * @param subcategoryId
	 * @param forceRemoteCheck
	 */
	public void updateSubcategoryContent(final String categoryId, final String subcategoryId,
			final boolean forceRemoteCheck) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				synchronousUpdateSubcategoryContent(categoryId, subcategoryId, forceRemoteCheck);
			}
		};
		// The result is discarded; failures only print a stack trace inside the synchronous call.
		mExecutorService.submit(r);
	}

	/**
	 * Runs on the same thread as the caller and begins the process of
	 * downloading and parsing the content of a subcategory resource,
	 * 
	 * @param categoryId
	 * @param subcategoryId
	 * @param forceRemoteCheck
	 */
	public Subcategory synchronousUpdateSubcategoryContent(String categoryId,
			String subcategoryId, boolean forceRemoteCheck) {
		if (!mResourceServiceBound) {
			waitForResourceService();
		}
		try {
			SubcategoryDao subCatDao = mDbHelper.getSubcategoryDao();
			// An unknown id gives null here, which makes the processor throw, so listeners are not
			// notified.
			Subcategory subcategory = subCatDao.queryForSubcategory(categoryId, subcategoryId);
			boolean wasUpdated = ContentProcessor.updateSubcategoryContent(this, mResourceService,
					mDbHelper, subcategory, forceRemoteCheck);
			if (mListeners != null && !mListeners.isEmpty()) {
				for (WeakReference<ContentUpdateListener> listener : mListeners) {
					ContentUpdateListener aul = listener.get();
					if (aul != null) {
						// Listeners are called on the caller's thread, which is an executor thread
						// when started from updateSubcategoryContent.
						aul.onContentUpdate(subcategory, wasUpdated);
					}
				}
			}
			return subcategory;
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ContentProcessorException e) {
			e.printStackTrace();
		}
		// Null means the lookup or the update failed.
		return null;
	}

	public ResourceService getResourceService() {
		if (!mResourceServiceBound) {
			waitForResourceService();
		}
		return mResourceService;
	}

	private void waitForResourceService() {
		try {
			// This blocks with no timeout until the connection arrives. An interruption is only
			// logged, leaving the service possibly null.
			mResourceServiceLatch.await();
		} catch (Exception e) {
			Log.e(TAG, "Could not wait for resource service!");
		}
	}

	/**
	 * Handles connection from the resource service when it binds and unbinds
	 * from the service
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ResourceService.ResourceServiceBinder binder = (ResourceService.ResourceServiceBinder) service;
			mResourceService = binder.getService();
			// The latch is released before the flag is set. A caller that still sees false just
			// awaits an already released latch and returns at once.
			mResourceServiceLatch.countDown();
			mResourceServiceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The old service reference is kept, but new waiters block on the fresh latch until
			// reconnection.
			mResourceServiceLatch = new CountDownLatch(1);
			mResourceServiceBound = false;
		}
	};

}
