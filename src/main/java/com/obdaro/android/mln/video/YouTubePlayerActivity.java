/*
 * Plays a video identified by an id inside a WebView. A bundled HTML template gets the URL-encoded
 * id substituted in and is loaded, and page JavaScript reports player events through an object
 * exposed as "nativeyt". When the page requests a custom view, VideoChromeClient places it over
 * the container, hides the WebView and, if the view's first child is a VideoView, listens for its
 * completion. Completion, a back press or an onStateChange call with "0" each end the activity.
 */
package com.obdaro.android.mln.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.obdaro.android.mln.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;

public class YouTubePlayerActivity extends Activity implements
        MediaPlayer.OnCompletionListener {

    /**
     * Placeholder in the template asset; every occurrence is replaced with the URL-encoded video
     * id.
     */
    public static final String VIDEO_ID_TOKEN = "$VIDEO_ID$";

    public static final String TAG = YouTubePlayerActivity.class
            .getSimpleName();

    /**
     * Required: onCreate finishes without it.
     */
    public static final String EXTRA_VIDEO_ID = TAG + ".EXTRA_VIDEO_ID";

    /**
     * Called from page JavaScript through the bridge on a thread other than the UI thread, which
     * is why onReady posts its work with runOnUiThread.
     */
    public interface YouTubePlayerEventListener {

        public void onReady();

        public void onStateChange(String state);

        public void onPlaybackQualityChange();

        public void onError();
    }

    protected FrameLayout mWebContainer = null;
    protected WebView mWebView = null;

    /**
     * Set while a custom view from the WebView is on screen and cleared when it is hidden.
     */
    protected View mCustomView = null;
    protected WebChromeClient.CustomViewCallback mCustomCallback = null;
    protected Bitmap mDefaultVideoPoster = null;
    protected String mVidId = null;

    protected VideoView mCustomVideoView = null;
    protected View mLoadingProgressView = null;

    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT);

    static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT,
            ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);

    private class VideoChromeClient extends WebChromeClient {

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView");

            super.onShowCustomView(view, callback);

            // While one custom view is showing, a second one is refused at once by reporting it
            // hidden to its callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }

            if (mLoadingProgressView != null) {
                mLoadingProgressView.setVisibility(View.INVISIBLE);
            }

            mWebContainer.addView(view, COVER_SCREEN_GRAVITY_CENTER);
            mCustomView = view;
            mCustomCallback = callback;

            // Only the first child is checked; when it is not a VideoView, completion is not
            // observed here and ending relies on the page's state events.
            if (view instanceof ViewGroup) {
                ViewGroup vGroup = (ViewGroup) view;
                if (vGroup.getChildCount() > 0) {
                    View nextLevel = vGroup.getChildAt(0);
                    if (nextLevel instanceof VideoView) {
                        mCustomVideoView = (VideoView) nextLevel;
                        mCustomVideoView
                                .setOnCompletionListener(YouTubePlayerActivity.this);
                    }
                }
            }

            mWebView.setVisibility(View.GONE);
        }

        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView");

            super.onHideCustomView();

            // Nothing to hide if no custom view is showing; otherwise the view is removed and the
            // WebView restored before the callback is told and cleared.
            if (mCustomView == null) {
                return;
            }

            mWebContainer.removeView(mCustomView);
            mCustomView = null;
            mWebView.setVisibility(View.VISIBLE);
            mCustomCallback.onCustomViewHidden();
            mCustomCallback = null;
        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            // The poster is decoded once and cached for later calls.
            if (mDefaultVideoPoster == null) {
                mDefaultVideoPoster = BitmapFactory.decodeResource(
                        getResources(), R.drawable.default_video_poster);
            }
            return mDefaultVideoPoster;
        }

    }

    private YouTubePlayerEventListener ytListener = new YouTubePlayerEventListener() {

        @Override
        public void onStateChange(String state) {
            Log.d("YT", "onStateChange: " + state);

            // "0" finishes the activity, "2" is only logged, and other values are ignored.
            if ("0".equals(state)) {
                Log.d("YT", "state stopped");
                finish();
            } else if ("2".equals(state)) {
                Log.d("YT", "state playing");
            }

        }

        @Override
        public void onReady() {
            Log.d("YT", "onReady");

            // The WebView may only be touched on the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    if (mWebView != null) {
                        int sdk = android.os.Build.VERSION.SDK_INT;

                        // Only below API 14 is playVideo() injected through a javascript: URL; on
                        // later versions nothing is injected here.
                        if (sdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            String js = "javascript:(function() { playVideo(); })();";
                            Log.d("YT", "js:" + js);
                            mWebView.loadUrl(js);
                        }
                    } else {
                        Log.d("YT", "webview was still null when player ready!");
                    }
                }

            });
        }

        @Override
        public void onPlaybackQualityChange() {
            Log.d("YT", "onPlaybackQualityChange");
        }

        @Override
        public void onError() {
            Log.d("YT", "onError");
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");


        super.onCreate(savedInstanceState);
        setContentView(R.layout.youtube_video_player);

        Intent sourceIntent = getIntent();

        Bundle bundle = sourceIntent.getExtras();

        if (bundle != null && bundle.containsKey(EXTRA_VIDEO_ID)) {
            mVidId = bundle.getString(EXTRA_VIDEO_ID);
        }

        // Without an id, returning before init means no WebView is built.
        if (mVidId == null) {
            finish();
            return;
        }

        init();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // After the default back handling, any custom VideoView is stopped and the WebView is told
        // its custom view is hidden.
        if (mCustomVideoView != null) {
            mCustomVideoView.stopPlayback();
        }

        if (mCustomCallback != null) {
            mCustomCallback.onCustomViewHidden();
        }

        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        Log.d(TAG, "init");

        mWebContainer = (FrameLayout) findViewById(R.id.webContainer);
        // The WebView is built and loaded once; a repeat call only reattaches it and any custom
        // view to the container.
        if (mWebView == null) {
            mWebView = new WebView(this);

            String jsBridgeName = "nativeyt";

            // Exposes ytListener's methods to page JavaScript under this name.
            mWebView.addJavascriptInterface(ytListener, jsBridgeName);

            mWebView.setVisibility(View.VISIBLE);
            mWebView.setBackgroundColor(0xFF000000);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            params.gravity = Gravity.CENTER;
            mWebView.setLayoutParams(params);

            // Clearing the cache and using no-cache mode makes each launch fetch the page's
            // resources anew.
            mWebView.clearCache(true);
            mWebView.setFocusable(true);
            mWebView.setFocusableInTouchMode(true);

            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setPluginState(
                    WebSettings.PluginState.OFF);
            mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
            mWebView.getSettings().setCacheMode(
                    WebSettings.LOAD_NO_CACHE);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setDatabaseEnabled(true);
            mWebView.getSettings().setAppCacheEnabled(true);
            mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            mWebView.setWebChromeClient(new VideoChromeClient());

            String templateHTML = null;
            // The template is read whole, and URL-encoding keeps characters such as spaces or & in
            // the id from breaking the markup. An IOException is printed, and if nothing was read
            // no page is loaded.
            try (InputStream is = getAssets().open("web_vid_framework.html")) {
                templateHTML = IOUtils.toString(is);
                templateHTML = templateHTML.replace(VIDEO_ID_TOKEN,
                        URLEncoder.encode(mVidId, "UTF-8"));

            } catch (IOException io) {
                io.printStackTrace();
            }

            Log.d(TAG, "html:" + templateHTML);

            if (templateHTML != null) {
                // Gives the page an http origin; about:blank is used as the history URL.
                mWebView.loadDataWithBaseURL("http://www.videoframe.example",
                        templateHTML, "text/html", "UTF-8", "about:blank");

            }

            if (mLoadingProgressView == null) {
                mLoadingProgressView = findViewById(R.id.progressBar);
            }

            // The spinner stays visible until onShowCustomView hides it.
            mLoadingProgressView.setVisibility(View.VISIBLE);

        }

        mWebContainer.addView(mWebView);

        if (mCustomView != null) {
            mWebContainer.addView(mCustomView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");

        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");

        super.onSaveInstanceState(outState);

        if (outState != null) {
            // WebView state is stored in the same bundle as the activity state and restored from
            // it in onRestoreInstanceState.
            mWebView.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceState");

        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        }

    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d(TAG, "onCompletion");

        // The custom VideoView is stopped and its callback told the view is hidden before the
        // activity closes.
        if (mCustomVideoView != null) {
            mCustomVideoView.stopPlayback();
        }

        if (mCustomCallback != null) {
            mCustomCallback.onCustomViewHidden();
        }

        finish();
    }

}
