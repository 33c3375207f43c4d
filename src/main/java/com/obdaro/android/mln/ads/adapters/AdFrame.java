/*
 * Shows a banner ad in a centred 320x50 box that is scaled to screen density. A background
 * scheduler fetches ads over the network and loads each ad's HTML link into a WebView on the UI
 * thread. A transparent overlay catches taps and opens LauncherActivity with the current ad. The
 * state moves UNINITIALIZED to INITIALIZED to STARTED, and between STARTED and STOPPED, only
 * through compare-and-set calls to changeState. The constructors run initialize, so start can be
 * called right away; destroy ends the scheduler for good.
 */
package com.obdaro.android.mln.ads.adapters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoAdResponse;
import com.obdaro.android.mln.ads.adagogo.AdagogoMetricServiceUtils;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestProcessor;
import com.obdaro.android.mln.ads.adagogo.AdagogoRequestUtils;
import com.obdaro.android.mln.ads.adagogo.LauncherActivity;
import com.obdaro.android.mln.ads.blendad.AdFillListener;
import com.obdaro.android.mln.ads.blendad.AdNetworkAdapter;
import com.obdaro.android.mln.ads.blendad.AdRequestAdvisor;
import com.obdaro.android.mln.web.ModifiableURL;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdFrame extends FrameLayout implements AdNetworkAdapter {
	// Constants
	private static final String ADAGOGOFRM_LOG_TAG = "AdagogoFrm";
	/**
	 * Initial interval value given to AdRotator; start always replaces it with delay*1000 before
	 * the rotator schedules anything.
	 */
	private static final int DEFAULT_ADAGOGO_DELAY = 15;

	/**
	 * Sizes in density-independent units that initialize multiplies by display density, e.g. 320
	 * at density 1.5 becomes 480 pixels.
	 */
	private static final int AD_WIDTH = 320;
	private static final int AD_HEIGHT = 50;

	// Members
	private WeakReference<Context> wContext = null;
	/**
	 * Full-size child kept above the ad frame so it receives every tap meant for the ad.
	 */
	private View clickShieldView = null;
	private WebView adagogoView = null;
	private FrameLayout adagogoFrame = null;
	private AdRotator mRotator;
	private final ScheduledExecutorService execServ = Executors
			.newScheduledThreadPool(1);
	private AdFillListener fillListener = null;
	private Handler uiHandler = null;
	private AdapterState currentState = AdapterState.UNINITIALIZED;
	private AdagogoAd currentAd = null;
	/**
	 * Set while a fetch runs so overlapping rotator ticks cannot send two requests at once.
	 */
	private AtomicBoolean isUpdating = new AtomicBoolean(false);
	private AdRequestAdvisor curAdvisor = null;
	/**
	 * Set only by destroy; start and the page-load runnable check it so nothing restarts or loads
	 * after teardown.
	 */
	private boolean mIsDestroyed = false;

	public AdFrame(Context context) {
		super(context);
		initialize(context);
	}

	public AdFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public AdFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	public void initialize(Context context) {
		// Runs only once: after a successful run the state is INITIALIZED and later calls do
		// nothing; a null context leaves the frame UNINITIALIZED.
		if (this.isState(AdapterState.UNINITIALIZED) && context != null) {
			uiHandler = new Handler();
			this.wContext = new WeakReference<Context>(context);
			float densityScaleFactor = getResources().getDisplayMetrics().density;
			Context appCon = context.getApplicationContext();
			mRotator = new AdRotator(DEFAULT_ADAGOGO_DELAY, execServ);
			adagogoFrame = new FrameLayout(context);

			int width = (int) (AD_WIDTH * densityScaleFactor);
			int height = (int) (AD_HEIGHT * densityScaleFactor);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					width, height);
			params.gravity = Gravity.CENTER;
			this.addView(adagogoFrame, params);

			adagogoView = new WebView(appCon);
			adagogoView.setBackgroundColor(Color.parseColor("#d9d9d9"));
			adagogoView.setVerticalScrollBarEnabled(false);
			adagogoView.setHorizontalScrollBarEnabled(false);
			adagogoView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			adagogoView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			adagogoView.getSettings().setJavaScriptEnabled(true);
			adagogoView.getSettings().setPluginsEnabled(true);
			// The WebView cannot take focus or clicks, so touches fall through to the overlay view
			// added above it.
			adagogoView.setFocusable(false);
			adagogoView.setFocusableInTouchMode(false);
			adagogoView.setClickable(false);
			FrameLayout.LayoutParams adViewParams = new FrameLayout.LayoutParams(
					width, height);
			adViewParams.gravity = Gravity.CENTER;
			adagogoFrame.addView(adagogoView, adViewParams);

			clickShieldView = new View(context);
			clickShieldView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The context is held weakly and may have been collected, in which case the
					// tap is ignored; currentAd is null if no ad has been set yet.
					Context context = wContext.get();
					if (context != null) {
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(context,
								LauncherActivity.class));
						intent.putExtra(LauncherActivity.EXTRA_AD_DATA,
								currentAd);
						context.startActivity(intent);
					}
				}
			});
			this.addView(clickShieldView, FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.FILL_PARENT);
			// Keeps the overlay in front of adagogoFrame so the WebView never receives the tap.
			this.bringChildToFront(clickShieldView);
			changeState(AdapterState.UNINITIALIZED, AdapterState.INITIALIZED);
		}
	}

	private void requestAdagogoAd() {
		// Runs on the rotator thread; if a fetch is already in progress this tick is skipped.
		if (isUpdating.compareAndSet(false, true)) {
			AdagogoAd ad = null;
			Context ctx = wContext.get();
			if (ctx != null) {
				ModifiableURL adagogoAdRequestUrl = AdagogoRequestUtils
						.getAdRequestUrl(ctx, curAdvisor);
				AdagogoAdResponse response = null;
				try {
					response = AdagogoRequestProcessor
							.requestAd(adagogoAdRequestUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A fill counts only when the response code is FILLED and its first ad is not a
				// text ad; a thrown request leaves response null and falls through to the failure
				// report.
				if (response != null
						&& AdagogoAdResponse.ResponseCode.FILLED.equals(response
								.getResponseCode())) {
					List<AdagogoAd> ads = response.getAds();
					// For now we only care about the first ad
					ad = ads.get(0);
					if (!ad.isTextAd()) {
						if (fillListener != null) {
							fillListener.adFillSuccess(this);
						}
						setAd(ad);
						isUpdating.set(false);
						return;
					}
				}
				// Any other outcome, such as an unfilled response or a text ad, is reported as a
				// failure.
				if (fillListener != null) {
					fillListener.adFillFailure(this);
				}
				isUpdating.set(false);
			}
		}
	}

	public void setAd(final AdagogoAd ad) {
		if (ad != null) {
			currentAd = ad;
			// The load is posted through uiHandler, created in initialize on the constructing
			// thread, because the WebView is touched there.
			uiHandler.post(new Runnable() {
				public void run() {
					if (ad != null) {
						String link = ad.getHtmlLink();
						if (link != null && link.length() > 0) {
							synchronized (this) {
								if (!mIsDestroyed) {
									adagogoView.loadUrl(link);
								}
							}
						}
					}
				}
			});
			// The impression is logged at once on the calling thread, even when the link turns out
			// to be empty and nothing loads.
			Context context = wContext.get();
			if (context != null) {
				AdagogoMetricServiceUtils.logAdagogoImpression(context,
						currentAd);
			}
		}
	}

	/**
	 * Should return the ad view.
	 */
	public View getAdView() {
		return this;
	}

	@Override
	public void start(int delay) {
		synchronized (this) {
			if (!mIsDestroyed) {
				// delay is in seconds, e.g. 30 becomes a 30000 ms interval.
				mRotator.setRotationInterval(delay * 1000);
				// A STOPPED frame resumes, keeping time already elapsed since the last fetch; a
				// fresh INITIALIZED frame fetches at once. If already STARTED, only the stored
				// interval changes and the running schedule keeps its old period.
				if (changeState(AdapterState.STOPPED, AdapterState.STARTED)) {
					mRotator.start(false);
				} else if (changeState(AdapterState.INITIALIZED,
						AdapterState.STARTED)) {
					mRotator.start(true);
				}
			}
		}
	}

	/**
	 * Stops the ad rotation.
	 */
	public void stop() {
		synchronized (this) {
			// Only a STARTED frame stops; the rotator cancel lets an in-flight fetch finish.
			if (changeState(AdapterState.STARTED, AdapterState.STOPPED)) {
				mRotator.stop();
			}
		}
	}

	@Override
	public void changeRefreshInterval(int delay) {
		// Stop then start sends the frame through STOPPED, so the new interval applies after the
		// time remaining since the last fetch, not immediately.
		this.stop();
		this.start(delay);
	}

	@Override
	public void registerAdvisor(AdRequestAdvisor advisor) {
		this.curAdvisor = advisor;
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

	private class AdRotator {
		private long rotationDelay = 0l;
		private long lastRotation = 0l;
		private ScheduledExecutorService executor = null;
		private ScheduledFuture<?> rotationFuture = null;
		private Runnable r = new Runnable() {
			public void run() {
				// A tick that fires after stop finds the state changed and does nothing.
				if (isState(AdapterState.STARTED)) {
					lastRotation = System.currentTimeMillis();
					requestAdagogoAd();
				}
			}
		};

		public AdRotator(long rotationDelayMillis,
				ScheduledExecutorService executor) {
			this.rotationDelay = rotationDelayMillis;
			this.executor = executor;
		}

		// Public Methods
		public void setRotationInterval(long delayMillis) {
			this.rotationDelay = delayMillis;
		}

		public void start(boolean immediateRefresh) {
			// An existing schedule is kept when resuming but replaced when an immediate refresh is
			// asked for.
			if (this.rotationFuture != null) {
				if (immediateRefresh) {
					this.stop();
				} else {
					return;
				}
			}
			long initialDelay = 0;
			if (!immediateRefresh) {
				// E.g. interval 30000 ms with the last fetch 12000 ms ago gives an initial delay
				// of 18000; 40000 ms ago gives max(0, -10000) = 0, so it fetches now.
				long curInterval = System.currentTimeMillis() - lastRotation;
				initialDelay = Math.max(0, rotationDelay - curInterval);
			}
			this.rotationFuture = this.executor.scheduleAtFixedRate(r,
					initialDelay, this.rotationDelay, TimeUnit.MILLISECONDS);
		}

		public void stop() {
			if (this.rotationFuture != null) {
				// false lets a running fetch complete instead of interrupting it.
				this.rotationFuture.cancel(false);
				this.rotationFuture = null;
			}
		}
	}

	@Override
	public void destroy() {
		synchronized (this) {
			// The flag is set under the same lock start uses, so no start can slip in between it
			// and the executor shutdown.
			mIsDestroyed = true;
			adagogoFrame.removeAllViews();
			mRotator.stop();
			execServ.shutdown();
			adagogoView.stopLoading();
			adagogoView.clearView();
			adagogoView.destroy();
		}
	}
}
