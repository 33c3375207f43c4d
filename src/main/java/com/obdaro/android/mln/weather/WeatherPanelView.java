/*
 * Shows the stored current conditions (location name, temperature and an icon) and hides itself if
 * no data appears within 20 seconds. All display work goes through a handler on the thread that
 * built the view. Construction queues the delayed hide and an immediate refresh, and each
 * preference change queues another refresh. A refresh that finds a stored location name cancels
 * the pending hide and shows the data; otherwise it keeps a spinner visible. In the layout editor
 * a grey placeholder with a label is drawn instead.
 */
package com.obdaro.android.mln.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.views.OutlineSpan;

import java.lang.ref.WeakReference;

public class WeatherPanelView extends RelativeLayout implements SharedPreferences.OnSharedPreferenceChangeListener {

    private TextView mLocationNameText = null;
    private TextView mCurrentTempText = null;
    private WebImageView mConditionImage = null;
    private ProgressBar mLoadingSpinner = null;

    private WeatherPanelHandler mHandler = null;

    private static final int HIDE_DELAY = 20000; // 20 seconds in milliseconds.
    /**
     * HIDE_PERM and UPDATE_WEATHER are the message codes handled by WeatherPanelHandler.
     * HIDE_DELAY is how long the panel waits before hiding.
     */
    private static final int HIDE_PERM = 1;
    private static final int UPDATE_WEATHER = 2;

    /**
     * Instantiates a new {@link WeatherPanelView} object.
     */
    public WeatherPanelView(Context context, AttributeSet attributes) {
        super(context, attributes);

        if (!isInEditMode()) {
            LayoutInflater.from(context).inflate(R.layout.weather_widget, this, true);

            mLocationNameText = (TextView) this.findViewById(R.id.locationName);
            mCurrentTempText = (TextView) this.findViewById(R.id.currentTemp);
            mLoadingSpinner = (ProgressBar) this.findViewById(R.id.loadingSpinner);
            mConditionImage = (WebImageView) this.findViewById(R.id.conditionImage);
            mHandler = new WeatherPanelHandler(this);
            // The hide is queued before the first refresh, so that refresh can cancel it if stored
            // conditions already exist.
            mHandler.sendEmptyMessageDelayed(HIDE_PERM, HIDE_DELAY);

            SharedPreferences prefs = MobileLocalNews.getSharedPreferences(context);
            // Registering here lets later preference writes, such as WeatherProcessor's commit,
            // trigger a refresh.
            prefs.registerOnSharedPreferenceChangeListener(this);
            mHandler.sendEmptyMessage(UPDATE_WEATHER);
        } else {
            setupEditMode(context);
        }
    }

    private void setupEditMode(Context context) {
        this.setBackgroundColor(0xFF4E4E4E);

        TextView tv = new TextView(context);
        tv.setTextColor(Color.WHITE);
        tv.setText("Weather");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(tv, params);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any changed key triggers a refresh once a location name is stored, not only the weather
        // keys. The refresh runs through the handler rather than directly.
        if (sharedPreferences.contains(MLNSettings.CONDITIONS_LOCATION_NAME_KEY)) {
            mHandler.sendEmptyMessage(UPDATE_WEATHER);
        }
    }

    private void updateWeatherDisplay() {
        Context context = getContext();
        SharedPreferences sharedPreferences = MobileLocalNews.getSharedPreferences(context);
        String loc = sharedPreferences.getString(MLNSettings.CONDITIONS_LOCATION_NAME_KEY, null);
        String temp = sharedPreferences.getString(MLNSettings.CONDITIONS_CURRENT_TEMP_KEY, null);
        String imgUrl = sharedPreferences.getString(MLNSettings.CONDITIONS_IMAGE_URL_KEY, null);
        if (loc != null) {
            // Removing HIDE_PERM keeps the panel visible once data shows, since only the
            // constructor queues a hide. Removing pending refreshes drops the ones this read has
            // made redundant.
            mHandler.removeMessages(HIDE_PERM);
            mHandler.removeMessages(UPDATE_WEATHER);

            Spanned location = OutlineSpan.outlineTitle(loc);
            mLocationNameText.setText(location);

            // Both texts are outlined word by word through OutlineSpan before being set.
            String tStr = context.getString(R.string.temperature_format, temp);
            Spanned temperature = OutlineSpan.outlineTitle(tStr);
            mCurrentTempText.setText(temperature);

            mConditionImage.setImageUrl(imgUrl);
            mConditionImage.loadImage();
            mLocationNameText.setVisibility(View.VISIBLE);
            mCurrentTempText.setVisibility(View.VISIBLE);
            mConditionImage.setVisibility(View.VISIBLE);
            mLoadingSpinner.setVisibility(View.GONE);
        } else {
            mLocationNameText.setVisibility(View.GONE);
            mCurrentTempText.setVisibility(View.GONE);
            mConditionImage.setVisibility(View.GONE);
            mLoadingSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the view through a WeakReference so queued messages, including the 20-second hide, do
     * not keep a discarded view reachable. Each message is ignored once the view has been
     * collected.
     */
    private static class WeatherPanelHandler extends Handler {

        WeakReference<WeatherPanelView> mParent = null;

        public WeatherPanelHandler(WeatherPanelView parent) {
            mParent = new WeakReference<WeatherPanelView>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HIDE_PERM) {
                View v = mParent.get();
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            } else if (msg.what == UPDATE_WEATHER) {
                WeatherPanelView v = mParent.get();
                if (v != null) {
                    v.updateWeatherDisplay();
                }
            }
        }
    }

}
