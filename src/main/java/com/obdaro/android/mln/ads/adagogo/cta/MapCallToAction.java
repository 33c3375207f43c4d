/*
 * Loads a map page into a WebView from a URL stored in shared preferences. Once the page has
 * finished loading, it injects JavaScript that builds a list of points from the call-to-action's
 * complex displayables and passes that list to the page's initialize function. Injection waits for
 * onPageFinished because the page's MapPoint and initialize functions only exist after the page
 * has loaded, and the page must define both.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;
import com.obdaro.android.mln.ads.adagogo.ComplexDisplayable;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;

import java.util.Collections;
import java.util.List;

public class MapCallToAction extends BaseCTAActivity {
    private static final String TAG = MapCallToAction.class.getSimpleName();

    private WebView mWebView = null;

    @Override
    protected void onCreateCallToAction(final AdagogoAd ad, final CallToActionDefinition ctaDef) {
        super.setContentView(R.layout.cta_map);

        mWebView = (WebView)this.findViewById(R.id.webView);
        // The built-in URL is used only when the preference has no value.
        final String mapUrl = MobileLocalNews.getSharedPreferences(this).getString(MLNSettings.CTA_MAP_URL_KEY, "http://www.maps.example");
        // Loading is asynchronous and its callbacks arrive on this same thread after this method
        // returns, so the client set at the end is already in place when the page finishes.
        mWebView.loadUrl(mapUrl);
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        // JavaScript is needed both by the map page and by the javascript: URL injected later.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginsEnabled(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE makes every load fetch the page fresh.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        List<ComplexDisplayable> displayables = ctaDef.getComplexDisplayables();
        // A null list is treated as empty, so initialize still runs, with no points.
        if(displayables == null) {
            displayables = Collections.emptyList();
        }

        final StringBuffer sb = new StringBuffer();
        sb.append("javascript:(function() {var points = new Array();");

        for(int i = 0; i < displayables.size(); i++) {
            final ComplexDisplayable disp = displayables.get(i);
            // For example, at index 0 a point with latitude 40.7, longitude -74.0, title "Joe's"
            // and address "1 Main St" appends points.push(new MapPoint(40.7, -74.0, 'Joe\'s', '1
            // Main St', '',0)); the index is the last argument.
            sb.append("points.push(new MapPoint(" + disp.getLatitude() + ", " + disp.getLongitude() + ", '"
                    + escapeJs(disp.getTitle()) + "', '" + escapeJs(disp.getAddress()) + "', ''," + i + "));");
        }
        // Wrapping the code in a function that runs at once keeps points out of the page's global
        // scope.
        sb.append("initialize(points);})()");

        final String js = sb.toString();
        Log.d(TAG, "Map js: " + js);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "Page finished! Loading js...");
                // This runs on every finished page load in this view, so navigating inside it
                // injects the script again.
                mWebView.loadUrl(js);
            }
        });
    }

    // Escapes text for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Null is returned as is, and concatenation then writes it as the text null inside the
        // quotes.
        if(value == null) {
            return null;
        }
        // Backslashes are doubled first, so that the backslashes added before quotes and line
        // breaks are not doubled again. For example, a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    protected AdagogoCallToActionType getType() {
        return AdagogoCallToActionType.MAP;
    }

}
