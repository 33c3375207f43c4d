/*
 * Shows one web page inside a fragment in one of three modes, each chosen by a factory method: a
 * plain URL, a weather page whose URL is read from preferences under a given property name, or a
 * traffic page whose URL is also read from preferences. onCreateView configures the WebView and
 * exposes device coordinates to page script. It then picks the URL for the mode, fills location,
 * zip and run-id tokens through getUrlWithReplacements, and hands the result to the lazy-loading
 * view. The fragment is the callback of its page-finish clients, which is how onPageLoaded swaps
 * the loading spinner for the page. Traffic mode adds its own clients, which push a location into
 * the page after each load and turn page alerts and geolocation requests into dialogs.
 */
package com.obdaro.android.mln.categoryviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.web.FirstPageFinishWebClient;
import com.obdaro.android.mln.web.LazyLoadWebView;
import com.obdaro.android.mln.web.ModifiableURL;
import com.obdaro.android.mln.web.WebServiceTokens;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;

public class WebViewFragment extends Fragment implements FirstPageFinishWebClient.FirstPageCallback {
	/**
	 * Argument bundle keys: the factory methods write them and the getters below read them back,
	 * so both sides must use the same constant.
	 */
	private static final String URL_KEY = "url";
	private static final String WEATHER_KEY = "weather";
	private static final String PROP_KEY = "property";
	private static final String TRAFFIC_KEY = "property";
	private static final String YOUTUBE_SEARCH_TERM = "youtube";
	private static final String DOAPP_INFO_KEY = "obdaro_info";

	/**
	 * Replaced on each onCreateView, and destroyed either there when a newer view is built or in
	 * onDestroy.
	 */
	private LazyLoadWebView mWebView = null;
	/**
	 * Shown while the first page loads; onPageLoaded hides it.
	 */
	private View mLoadingSpinner = null;
	
	/**
	 * Plain mode: the given URL is loaded after token replacement, with built-in zoom controls on.
	 */
	public static WebViewFragment newInstance(String url) {
		WebViewFragment f = new WebViewFragment();

		Bundle args = new Bundle();
		args.putString(URL_KEY, url);
		f.setArguments(args);

		return f;
	}

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Keeps the saved state bundle from being empty
        out.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(out);
    }

    /**
     * The page URL is not passed here. It is looked up in shared preferences under propertyName
     * when the view is created, and with no saved value nothing is loaded.
     */
    public static WebViewFragment newWeatherInstance(String propertyName) {
		WebViewFragment f = new WebViewFragment();

		Bundle args = new Bundle();
		args.putBoolean(WEATHER_KEY, true);
		args.putString(PROP_KEY, propertyName);
		f.setArguments(args);
		
		return f;
	}

	/**
	 * The URL comes from the saved traffic URL setting when the view is created.
	 */
	public static WebViewFragment newTrafficInstance() {
		WebViewFragment f = new WebViewFragment();
		Bundle args = new Bundle();
		args.putBoolean(TRAFFIC_KEY, true);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Returns null for weather and traffic instances, since their factories never store URL_KEY.
	 */
	public String getShownUrl() {
		return getArguments().getString(URL_KEY);
	}
	
	/**
	 * Bundle.getBoolean yields false when the key is absent, so plain instances report false.
	 */
	public boolean isWeatherWebview() {
		return getArguments().getBoolean(WEATHER_KEY);
	}

	public boolean isTrafficWebview() {
		return	getArguments().getBoolean(TRAFFIC_KEY);
	}

	public String getWeatherPropertyKey() {
		return getArguments().getString(PROP_KEY);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = null;
		if(container == null) {
			v = null;
		} else {
			v = inflater.inflate(R.layout.web_view_fragment, container, false);
			
			// The web view of an earlier view of this fragment is no longer shown
			if(mWebView != null) {
				mWebView.destroy();
			}
			mWebView = (LazyLoadWebView) v.findViewById(R.id.webView);
			mLoadingSpinner = v.findViewById(R.id.loadingSpinner);
			// The cache is cleared and LOAD_NO_CACHE set, so each view creation fetches the page
			// fresh.
			mWebView.clearCache(true);
			mWebView.setFocusable(true);
			mWebView.setFocusableInTouchMode(true);
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH); 
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.getSettings().setDatabaseEnabled(true);
			mWebView.getSettings().setAppCacheEnabled(true);
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			mWebView.requestFocus(View.FOCUS_DOWN);
			// Down and up touches pull focus back to the web view so page inputs can take keyboard
			// input; returning false lets the WebView still handle the touch itself.
			mWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if (!v.hasFocus()) {
								v.requestFocus();
							}
							break;
					}
					return false;
				}
			});

			// This fragment is passed as the callback, so onPageLoaded is reached through this
			// client; the traffic branch below replaces it with its own client.
			FirstPageFinishWebClient client = new FirstPageFinishWebClient(this, false);
			mWebView.setWebViewClient(client);

			Location loc = MobileLocalNews.getDetectedLocation();
			Context context = container.getContext();
			SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
			// Page script reads the coordinates through the obdaro_info object. Without a detected
			// fix, the values saved in preferences are used, and 0.0, 0.0 when none are saved.
			if(loc != null) {
				InfoHolder info = new InfoHolder();
				info.setLatitude(loc.getLatitude());
				info.setLongitude(loc.getLongitude());
				mWebView.addJavascriptInterface(info, DOAPP_INFO_KEY);
			} else {
				// Preferences hold floats, so the saved coordinates are widened to double here.
				double lat = prefs.getFloat(MLNSettings.DEFAULT_LATITUDE_KEY, 0.0f);
				double lng = prefs.getFloat(MLNSettings.DEFAULT_LONGITUDE_KEY, 0.0f);
				InfoHolder info = new InfoHolder();
				info.setLatitude(lat);
				info.setLongitude(lng);
				mWebView.addJavascriptInterface(info, DOAPP_INFO_KEY);
			}

			
			// url stays null when the mode has no source: a weather key with no saved value, no
			// saved traffic URL, or a plain instance without a URL; then nothing is loaded.
			String url = null;
			if(isWeatherWebview()) {
				String key = getWeatherPropertyKey();

				// Weather pages allow zoom but without the on-screen controls.
				mWebView.getSettings().setBuiltInZoomControls(false);
				mWebView.getSettings().setSupportZoom(true);

				if(key != null) {
					url = prefs.getString(key, null);
				}
			} else if(isTrafficWebview()) {
				url = prefs.getString(MLNSettings.MLN_TRAFFIC_URL_KEY, null);

				WebSettings webSettings = mWebView.getSettings();
				webSettings.setSavePassword(true);
				webSettings.setSaveFormData(true);
				webSettings.setSupportZoom(false);
				webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
				webSettings.setGeolocationEnabled(true);

				// The traffic clients replace the generic client set above; TrafficWebViewClient
				// gets the location detected at this moment, not later updates.
				TrafficChromeWebViewClient trafficChrome = new TrafficChromeWebViewClient(getActivity());
				TrafficWebViewClient viewClient = new TrafficWebViewClient(this, MobileLocalNews.getDetectedLocation());
				mWebView.setWebViewClient(viewClient);
				mWebView.setWebChromeClient(trafficChrome);
			} else {
				mWebView.getSettings().setBuiltInZoomControls(true);
				mWebView.getSettings().setSupportZoom(true);
				url = getShownUrl();
			}	
			if(url != null) {
				Context ctx = getActivity();

                // Tokens are replaced before the suffix check, so the check sees the final URL.
                String tUrl = getUrlWithReplacements(ctx, url);
				// The suffix decides image versus page. A URL ending in radar.png gets a grey
				// background and no overview settings, while one ending in forecast.html is fitted
				// to the screen with overview mode and a wide viewport.
				if(tUrl.endsWith("gif") || tUrl.endsWith("jpg") || tUrl.endsWith("png")) {
					mWebView.setBackgroundColor(0xFFE9E9E9);
					mWebView.setUrl(tUrl);
				} else {
					mWebView.getSettings().setLoadWithOverviewMode(true);
					mWebView.getSettings().setUseWideViewPort(true);
					mWebView.setUrl(tUrl);
				}
			}
		}
		return v;
	}

    /**
     * Fills placeholder tokens in the URL from settings and the current location; a URL that
     * ModifiableURL cannot parse is returned as given, with no tokens filled.
     */
    private String getUrlWithReplacements(Context ctx, String url) {
        ModifiableURL modifiableUrl;
        try {
            modifiableUrl = ModifiableURL.parse(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return url;
        }

        // The default postal code token always gets a value: the saved default zip, or the
        // unknown-zip constant when none is saved.
        modifiableUrl.replaceFirstMatchingValue(WebServiceTokens.DEFAULT_POSTAL_CODE_TOKEN, MobileLocalNews.getSharedPreferences(ctx).getString(MLNSettings.DEFAULT_ZIPCODE_KEY, WebServiceTokens.UNKNOWN_DEFAULT_POSTAL_CODE));
        // The live postal code token is only filled when a zip has been cached; otherwise this
        // method leaves it unreplaced.
        String zip = MobileLocalNews.getCachedZipCode();
        if(zip != null) {
            modifiableUrl.replaceFirstMatchingValue(WebServiceTokens.POSTAL_CODE_TOKEN, zip);
        }
        // Without a detected location, both coordinate tokens get DEFAULT_LAT_LNG; with one,
        // Double.toString gives text such as 45.5 and -122.25.
        Location loc = MobileLocalNews.getDetectedLocation();
        modifiableUrl.replaceFirstMatchingValue(WebServiceTokens.LATITUDE_TOKEN, loc == null ? WebServiceTokens.DEFAULT_LAT_LNG : Double.toString(loc.getLatitude()));
        modifiableUrl.replaceFirstMatchingValue(WebServiceTokens.LONGITUDE_TOKEN, loc == null ? WebServiceTokens.DEFAULT_LAT_LNG : Double.toString(loc.getLongitude()));

        // With no run id, the run-id token is left unreplaced.
        String runId = MobileLocalNews.getRunId(ctx);
        if(runId != null) {
            modifiableUrl.replaceFirstMatchingValue(WebServiceTokens.RUN_ID_TOKEN, runId);
        }
        return modifiableUrl.toString();
    }


    @Override
	public void onDestroy() {
		super.onDestroy();
		if(mWebView != null) {
			mWebView.destroy();
		}
	}

	private class YouTubeWebViewClient extends FirstPageFinishWebClient {
		private String mUrl;

		public YouTubeWebViewClient(FirstPageFinishWebClient.FirstPageCallback callback, String ytUrl) {
			super(callback, false);
			mUrl = ytUrl;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			String js = "javascript:(function() {changeLink(\"" + mUrl + "\");})()";
			if(js != null) {
				view.loadUrl(js);
			}
		}
	}

	/**
	 * After each finished page, calls the page's useAppLocation function with the location given
	 * at construction, or with saved default coordinates when that reference has been cleared.
	 */
	private class TrafficWebViewClient extends FirstPageFinishWebClient {
		WeakReference<Location> wLoc = null;
		public TrafficWebViewClient(FirstPageFinishWebClient.FirstPageCallback callback, Location loc) {
			super(callback, true);
			wLoc = new WeakReference<Location>(loc);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			Location loc = wLoc.get();
			String js = null;
			if(loc != null) {
				double lat = loc.getLatitude();
				double lng = loc.getLongitude();
				// The script is only built when both values lie between -180 and 180; otherwise
				// nothing is sent to the page.
				if(lat >= -180f && lng >= -180f && lat <= 180f && lng <= 180f) {
					js = "javascript:(function() {useAppLocation(" + loc.getLatitude() + ", " + loc.getLongitude() + ");})()";
				}
			} else {
				Context context = view.getContext();
				SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
				// The values written in code apply only when no default coordinates are saved.
				Float lat = prefs.getFloat(MLNSettings.DEFAULT_LATITUDE_KEY, 44.9738f);
				Float lng = prefs.getFloat(MLNSettings.DEFAULT_LONGITUDE_KEY, -93.27783f);
				js = "javascript:(function() {useAppLocation(" + lat + ", " + lng + ");})()";
			}

			if(js != null) {
				view.loadUrl(js);
			}
		}

	}

	@Override
	public void onPageLoaded(WebView view, String url) {
		if(mWebView.getVisibility() == View.GONE) {
			mLoadingSpinner.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Holds the activity weakly; once it has been collected, alerts fall back to the WebView
	 * default and location requests are denied.
	 */
	private class TrafficChromeWebViewClient extends WebChromeClient {
		WeakReference<Context> wContext = null;
		public TrafficChromeWebViewClient(Context context) {
			wContext = new WeakReference<Context>(context);
		}
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			Context context = wContext.get();
			boolean returnVal = false;
			if (context != null) {
				AlertDialog.Builder alertBldr = new AlertDialog.Builder(context);
				alertBldr.setMessage(message);
				alertBldr.setTitle(R.string.alert);
				alertBldr.show();
				result.confirm();
				returnVal = true;
			}
			return returnVal;
		}
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			Context context = wContext.get();
			if (context == null) {
				callback.invoke(origin, false, false);
				return;
			}
			AlertDialog.Builder alertBldr = new AlertDialog.Builder(context);
			alertBldr.setTitle(R.string.alert);
			alertBldr.setMessage(origin + " would like to use your current location.");
			alertBldr.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.invoke(origin, true, false);
				}
			});
			alertBldr.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					callback.invoke(origin, false, false);
				}
			});
			alertBldr.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					callback.invoke(origin, false, false);
				}
			});
			alertBldr.show();
		}
	}

	/**
	 * Exposed to page script as obdaro_info. The setters are package-private, so only this package
	 * fills it; the fragment never sets defaultZip.
	 */
	public static class InfoHolder {
		/**
		 * Filled in onCreateView from the detected location or the saved defaults.
		 */
		private double latitude;
		private double longitude;
		private String defaultZip;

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

		public String getDefaultZip() {
			return defaultZip;
		}

		void setDefaultZip(String defaultZip) {
			this.defaultZip = defaultZip;
		}
	}
}
