/*
 * Wraps a Google AdMob banner as an AdNetworkAdapter. initialize reads a publisher id and
 * pipe-separated keywords from the app's string resources and builds the AdView. start schedules
 * requestAdMobAd on a single-thread executor shared by every instance, repeating every delay
 * seconds or running it once. Each request gathers location, keywords and the advisor's category
 * ids, then posts loadAd to the UI thread. AdMobBackfillListener turns AdMob's callbacks into
 * metric logs and fill-listener calls, using the ids stored by the latest request.
 */
package com.obdaro.android.mln.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils;
import com.obdaro.android.mln.ads.adagogo.MLNMetricServiceUtils;
import com.obdaro.android.mln.ads.blendad.AdFillListener;
import com.obdaro.android.mln.ads.blendad.AdNetworkAdapter;
import com.obdaro.android.mln.ads.blendad.AdNetworkType;
import com.obdaro.android.mln.ads.blendad.AdRequestAdvisor;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AdMobAdapter implements AdNetworkAdapter {

	/**
	 * split takes a regular expression, so the pipe is escaped; "a|b" yields ["a", "b"].
	 */
	private static final String STRING_RESC_SPLIT = "\\|";
	private static final String STRING_RESC_NAME = "string";
	private static final String ADMOB_PUB_ID_KEY = "adMobPubId";
	private static final String ADMOB_KEYWORD_KEY = "adMobKeywords";
	private static final int DEFAULT_ADMOB_DELAY = 15;
	private static final String ADMOB_ADAPTER_LOG_TAG = "ADMOBADAPT";
	/**
	 * Shared counter; each instance takes the next value as FRAME_ID, starting from 0.
	 */
	private static int FRAME_COUNT = 0;
	private static final ScheduledExecutorService execServ = Executors
			.newScheduledThreadPool(1);

	// Members
	AdView internalAdView = null;
	WeakReference<Context> wContext = null;
	private final int FRAME_ID = FRAME_COUNT++;
	private AdRequestAdvisor curAdvisor = null;
	private AdFillListener fillListener = null;
	private AdMobBackfillListener mAdMobListener = null;
	private Handler uiHandler = null;
	private int currentUpdInterval = DEFAULT_ADMOB_DELAY;
	private ScheduledFuture<?> adUpdateFuture = null;
	private List<String> mKeywords = new ArrayList<String>();
	private AdapterState currentState = AdapterState.UNINITIALIZED;
	/**
	 * Recorded by each request so the listener can tag success and failure metrics; missing
	 * advisor ids are stored as "0".
	 */
	private String mLastRequestCatId = null;
	private String mLastRequestSubcatId = null;
	private AdagogoRequestUtils.AdLocation mLastRequestType = null;

	public View getAdView() {
		return internalAdView;
	}

	public void initialize(Context context) {
		synchronized (this) {
			// The state moves first, so a second call is ignored even if resource loading below
			// fails.
			if (context != null
					&& this.changeState(AdapterState.UNINITIALIZED,
							AdapterState.INITIALIZED)) {
				uiHandler = new Handler();
				wContext = new WeakReference<Context>(context);
				mAdMobListener = new AdMobBackfillListener(this);
				String packageName = context.getPackageName();
				PackageManager pMgr = context.getPackageManager();
				try {
					Resources resources = pMgr
							.getResourcesForApplication(packageName);
					int resId = resources.getIdentifier(ADMOB_PUB_ID_KEY,
							STRING_RESC_NAME, packageName);
					// getIdentifier returns 0 when the resource does not exist; then no AdView is
					// made and getAdView returns null.
					if (resId != 0) {
						String adMobId = resources.getString(resId);
						if (adMobId != null && adMobId.length() > 0) {
							// The context must be an Activity; otherwise the cast throws, the
							// catch below swallows it, and the keyword resource is also never
							// read.
							internalAdView = new AdView((Activity) context,
									AdSize.BANNER, adMobId);
							internalAdView.setAdListener(mAdMobListener);
						}
					}
					resId = resources.getIdentifier(ADMOB_KEYWORD_KEY,
							STRING_RESC_NAME, packageName);
					if (resId != 0) {
						String keywords = resources.getString(resId);
						if (keywords != null && keywords.length() > 0) {
							String[] words = keywords
									.split(STRING_RESC_SPLIT);
							if (words != null && words.length > 0) {
								mKeywords.addAll(Arrays.asList(words));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!isState(AdNetworkAdapter.AdapterState.INITIALIZED)) {
				}
			}
		}
	}

	@Override
	public void registerAdvisor(AdRequestAdvisor advisor) {
		this.curAdvisor = advisor;
	}

	/**
	 * A delay of zero or less means to perform a single fetch.
	 */
	public void start(int delay) {
		synchronized (this) {
			// Only an INITIALIZED or STOPPED adapter starts; a call while STARTED is ignored,
			// interval included.
			if (this.changeState(AdapterState.INITIALIZED, AdapterState.STARTED)
					|| this.changeState(AdapterState.STOPPED,
							AdapterState.STARTED)) {
				currentUpdInterval = delay;
				Runnable r = new Runnable() {
					public void run() {
						if (isState(AdapterState.STARTED)) {
							requestAdMobAd();
						}
					}
				};
				if (adUpdateFuture != null) {
					// Cancelling with true may interrupt a request still running for the previous
					// schedule.
					adUpdateFuture.cancel(true);
				}
				if (delay > 0) {
					adUpdateFuture = execServ.scheduleAtFixedRate(r, 0,
							currentUpdInterval, TimeUnit.SECONDS);
				} else {
					// A one-off fetch leaves adUpdateFuture as it was, so stop has no repeating
					// task to cancel.
					execServ.execute(r);
				}
			}
		}
	}

	/**
	 * Stops loading and cancels the scheduled ad updates.
	 */
	public void stop() {
		synchronized (this) {
			if (this.changeState(AdapterState.STARTED, AdapterState.STOPPED)) {
				if (internalAdView != null) {
					internalAdView.stopLoading();
				}
				if (adUpdateFuture != null) {
					adUpdateFuture.cancel(true);
					adUpdateFuture = null;
				}
			}
		}
	}

	@Override
	public void changeRefreshInterval(int delay) {
		this.stop();
		this.start(delay);
	}

	private void requestAdMobAd() {
		final AdRequest request = new AdRequest();
		Location loc = MobileLocalNews.getDetectedLocation();
		if (loc != null) {
			request.setLocation(loc);
		}
		// With no configured keywords, four fixed ones come from the app resources, and only when
		// the AdView exists.
		if (this.mKeywords.isEmpty()) {
			if (internalAdView != null) {
				Context context = internalAdView.getContext();
				request.addKeyword(context.getString(R.string.news));
				request.addKeyword(context.getString(R.string.weather));
				request.addKeyword(context.getString(R.string.sports));
				request.addKeyword(context.getString(R.string.traffic));
			}
		} else {
			for (String keyword : mKeywords) {
				request.addKeyword(keyword);
			}
		}
		if (curAdvisor != null) {
			this.mLastRequestType = curAdvisor.getAdLocation();
			Map<String, String> reqAdvice = curAdvisor.getAdRequestParams();
			// A null advice map leaves the previous request's type-independent ids in place.
			if (reqAdvice != null) {
				if (reqAdvice.containsKey(AdRequestAdvisor.SUBCATEGORY_ID)) {
					this.mLastRequestSubcatId = reqAdvice.get(AdRequestAdvisor.SUBCATEGORY_ID);
				} else {
					this.mLastRequestSubcatId = "0";
				}
				if (reqAdvice.containsKey(AdRequestAdvisor.CATEGORY_ID)) {
					this.mLastRequestCatId = reqAdvice.get(AdRequestAdvisor.CATEGORY_ID);
				} else {
					this.mLastRequestCatId = "0";
				}
			}
		}

		// loadAd touches the view, so it is posted through uiHandler, built in initialize on the
		// caller's thread.
		uiHandler.post(new Runnable() {
			public void run() {
				if (internalAdView != null) {
					internalAdView.loadAd(request);
				}
			}
		});

	}

	/**
	 * Registers a component to be notified when an ad either loads or fails to
	 * load.
	 */
	public void setFillListener(AdFillListener fillListener) {
		this.fillListener = fillListener;
	}

	private boolean isState(AdapterState state) {
		return this.currentState.equals(state);
	}

	private boolean changeState(AdapterState priorState, AdapterState newState) {
		synchronized (this) {
			boolean changed = false;
			if (this.isState(priorState)) {
				this.currentState = newState;
				changed = true;
			}
			return changed;
		}
	}

	/**
	 * Static and weakly linked to the adapter, so a listener still registered with the AdView does
	 * not keep the adapter alive; each callback does nothing once it has been collected.
	 */
	private static class AdMobBackfillListener implements AdListener {
		private WeakReference<AdMobAdapter> wAdapter = null;

		public AdMobBackfillListener(AdMobAdapter adapter) {
			this.wAdapter = new WeakReference<AdMobAdapter>(adapter);
		}

		@Override
		public void onDismissScreen(Ad ad) {

		}

		@Override
		public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
			// Metrics are skipped if the context is gone, but the fill listener is still told of
			// the failure.
			AdMobAdapter adapter = this.wAdapter.get();
			if (adapter != null) {
				Context ctx = adapter.wContext.get();
				if (ctx != null) {
					MLNMetricServiceUtils.logFailure(ctx, AdNetworkType.ADMOB,
							adapter.mLastRequestType,
							adapter.mLastRequestCatId,
							adapter.mLastRequestSubcatId);
				}
				if (adapter.fillListener != null) {
					adapter.fillListener.adFillFailure(adapter);
				}
			}

		}

		@Override
		public void onLeaveApplication(Ad ad) {
			Log.d(ADMOB_ADAPTER_LOG_TAG, "onLeaveApplication");

		}

		@Override
		public void onPresentScreen(Ad ad) {
			Log.d(ADMOB_ADAPTER_LOG_TAG, "onPresentScreen");

		}

		@Override
		public void onReceiveAd(Ad ad) {
			// Same path as the failure callback, reporting success instead.
			AdMobAdapter adapter = this.wAdapter.get();
			if (adapter != null) {
				Context ctx = adapter.wContext.get();
				if (ctx != null) {
					MLNMetricServiceUtils.logSuccess(ctx, AdNetworkType.ADMOB,
							adapter.mLastRequestType,
							adapter.mLastRequestCatId,
							adapter.mLastRequestSubcatId);
				}
				if (adapter.fillListener != null) {
					adapter.fillListener.adFillSuccess(adapter);
				}
			}

		}

	}

	@Override
	public void destroy() {
		// stop acts only on a STARTED adapter; clearing the AdView listener stops any later
		// callbacks from reaching this adapter.
		stop();
		if (internalAdView != null) {
			internalAdView.setAdListener(null);
		}
	}
}
