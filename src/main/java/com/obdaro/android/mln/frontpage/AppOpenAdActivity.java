/*
 * Shows a full-screen app-open ad from the AdagogoAd passed in EXTRA_AD by loading its HTML link
 * into a WebView, then reports through the activity result how the user left. A missing ad or an
 * empty link finishes the activity at once with RESULT_OK and logs no impression. Otherwise the
 * page is loaded and an impression is logged. The close button returns RESULT_OK and Back returns
 * RESULT_CANCELED, while a tap on the click shield starts LauncherActivity with the ad and leaves
 * this screen open. onDestroy tears the WebView down only if onCreate got far enough to create it.
 */
package com.obdaro.android.mln.frontpage;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.AdagogoMetricServiceUtils;
import com.obdaro.android.mln.ads.adagogo.LauncherActivity;

/**
 * Handles display of App Open ads.
 */
public class AppOpenAdActivity extends Activity implements View.OnClickListener {
    public static final String EXTRA_AD = "EXTRA_AD";
    private AdagogoAd mAd = null;
    private WebView mAdagogoWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAd = (AdagogoAd)getIntent().getSerializableExtra(EXTRA_AD);
        if(null == mAd){
            // The caller's own intent is handed back as the result data, here and on every other
            // exit path.
            setResult(RESULT_OK, getIntent());
            finish();
            return;
        }
        
        String url = mAd.getHtmlLink();
        if(null == url || 0 == url.length()){
            setResult(RESULT_OK, getIntent());
            finish();
            return;
        }
        
        setContentView(R.layout.adagogo_app_open);
        
        View closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        
        View shield = findViewById(R.id.clickShield);
        shield.setOnClickListener(this);
        
        mAdagogoWebView = (WebView)findViewById(R.id.adView);
        mAdagogoWebView.setVerticalScrollBarEnabled(false);
        mAdagogoWebView.setHorizontalScrollBarEnabled(false);
        mAdagogoWebView.getSettings().setJavaScriptEnabled(true);
        mAdagogoWebView.getSettings().setPluginsEnabled(true);
        mAdagogoWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mAdagogoWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mAdagogoWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mAdagogoWebView.setFocusable(false);
        mAdagogoWebView.setFocusableInTouchMode(false);
        // The WebView is disabled and not focusable, so it takes no input focus; the ad's click
        // action comes from the clickShield listener instead.
        mAdagogoWebView.setEnabled(false);
        // An alpha of 0x00 makes the WebView background fully transparent.
        mAdagogoWebView.setBackgroundColor(0x00ffffff);
        mAdagogoWebView.loadUrl(url);
        
        // This is reached only after the load has started, so the early-finish paths above record
        // no impression.
        AdagogoMetricServiceUtils.logAdagogoImpression(this, mAd);
    }
    
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }
    
    @Override
    protected void onDestroy() {
        // This is null when onCreate finished before the layout was set, so there is nothing to
        // stop or destroy in that case.
        if(null != mAdagogoWebView){
            mAdagogoWebView.stopLoading();
            mAdagogoWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.close:
            // onClick already runs on the UI thread, so this Runnable executes at once and closes
            // the ad with RESULT_OK.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    setResult(RESULT_OK, getIntent());
                    finish();
                }});
            break;
        case R.id.clickShield:
            // Opens LauncherActivity with the same ad as EXTRA_AD_DATA; this activity is not
            // finished, so it stays beneath the launched screen.
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Intent intent = new Intent();
                    ComponentName comp = new ComponentName(AppOpenAdActivity.this, LauncherActivity.class);
                    intent.setComponent(comp);
                    intent.putExtra(LauncherActivity.EXTRA_AD_DATA, mAd);
                    startActivity(intent);
                }});
            break;
        }
    }
}
