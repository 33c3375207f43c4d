/*
 * Tabbed screen opened when an ad is tapped. It reads the ad from the launching intent and logs an
 * ad-click metric. It then either sends the user straight to a website or builds one tab per
 * call-to-action definition, where each tab hosts a child activity chosen by the definition's type
 * and receives the ad and the definition as extras. The activity finishes itself when the intent,
 * the ad or the definition list is missing, and the window title follows whichever child activity
 * sets its title.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.cta.AdagogoCallToActionType;
import com.obdaro.android.mln.ads.adagogo.cta.CallCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.CouponCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.DownloadCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.EmailCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.FacebookCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.MapCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.RemindMeCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.TwitterCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.VideoCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.WebsiteCallToAction;
import com.obdaro.android.mln.ads.adagogo.cta.YouTubeCallToAction;

import java.io.Serializable;
import java.util.List;

public class LauncherActivity extends TabActivity {
	/**
	 * Extra keys are prefixed with the class name. Senders and child activities must use these
	 * constants to put and read the ad and call-to-action data.
	 */
	public static final String EXTRA_AD_DATA = LauncherActivity.class.getSimpleName() + ":EXTRA_AD_DATA";
	public static final String EXTRA_CTA_DATA = LauncherActivity.class.getSimpleName() + ":EXTRA_CTA_DATA";
	private AdagogoAd mAd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launchedIntent = getIntent();
		if (launchedIntent == null) {
			finish();
		} else {
			Serializable extra = launchedIntent.getSerializableExtra(EXTRA_AD_DATA);
			if(extra != null && extra instanceof AdagogoAd) {
				mAd = (AdagogoAd)extra;

				// The AD_CLICK metric is sent as soon as a valid ad arrives, before any layout
				// work, so it is counted even when the activity then redirects or finishes.
				AdagogoMetricServiceUtils.logAdagogoClick(getApplicationContext(), mAd, AdagogoCallToActionType.AD_CLICK);
			}
		}
		// Covers a missing intent as well as an extra that is absent or not an ad. The return is
		// needed because finish alone does not end onCreate.
		if(mAd == null) {
			finish();
			return;
		}
		setContentView(R.layout.adagogo_tab_host);

		// Establish a reference to our TabHost
		TabHost tabHost = getTabHost();
		TabWidget tabWidget = tabHost.getTabWidget();
		
		{
			Resources res = getResources();
			Configuration cfg = res.getConfiguration();
			boolean hor = false;
			// In landscape the tab indicators are stacked vertically instead of in a row.
			if(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				hor = true;
			}
			if(hor) {
				TabWidget tw = tabHost.getTabWidget();
				tw.setOrientation(LinearLayout.VERTICAL);
			}
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		List<CallToActionDefinition> ctaDefs = mAd.getClickActions();
		if(ctaDefs != null) {
			setTitle(mAd.getCompany());
			// A single WEB call to action opens its link directly instead of showing tabs.
			if(ctaDefs.size() == 1 && AdagogoCallToActionType.WEB.equals(ctaDefs.get(0).getType())) {
				CallToActionDefinition def = ctaDefs.get(0);

				// The definition's value is used as the URL. A WEB metric is logged for this
				// direct redirect, in addition to the AD_CLICK metric above.
				String url = def.getValue();
				AdagogoMetricServiceUtils.logAdagogoClick(getApplicationContext(), mAd, AdagogoCallToActionType.WEB);

				Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				startActivity(webIntent);
				// Finishing right after starting the viewer keeps this tabless screen from staying
				// behind it.
				finish();
			} else {
				// Tabs are added in list order, so the first definition becomes the initially
				// selected tab. Types without a matching case add no tab.
				for (CallToActionDefinition def: ctaDefs) {
					switch(def.getType()) {
						case CALL:
							setupTab(CallCallToAction.class, tabWidget, getString(R.string.call), R.drawable.call, "call", tabHost, inflater, def);
							break;
						case COUPON:
							setupTab(CouponCallToAction.class, tabWidget, getString(R.string.coupon), R.drawable.coupon, "coupon", tabHost, inflater, def);
							break;
						case MAP:
							setupTab(MapCallToAction.class, tabWidget, getString(R.string.map), R.drawable.map, "map", tabHost, inflater, def);
							break;
						case EMAIL:
							setupTab(EmailCallToAction.class, tabWidget, getString(R.string.email), R.drawable.email, "email", tabHost, inflater, def);
							break;
						case FACEBOOK:
							setupTab(FacebookCallToAction.class, tabWidget, getString(R.string.facebook), R.drawable.facebook, "facebook", tabHost, inflater, def);
							break;
						case TWITTER:
							setupTab(TwitterCallToAction.class, tabWidget, getString(R.string.twitter), R.drawable.twitter, "twitter", tabHost, inflater, def);
							break;
						case APP_DOWNLOAD:
							setupTab(DownloadCallToAction.class, tabWidget, getString(R.string.download), R.drawable.download, "download", tabHost, inflater, def);
							break;
						case REMINDER:
							setupTab(RemindMeCallToAction.class, tabWidget, getString(R.string.remind_me), R.drawable.reminder, "reminder", tabHost, inflater, def);
							break;
						case VIDEO:
							setupTab(VideoCallToAction.class, tabWidget, getString(R.string.video), R.drawable.video, "video", tabHost, inflater, def);
							break;
						case WEB:
							setupTab(WebsiteCallToAction.class, tabWidget, getString(R.string.web), R.drawable.web, "web", tabHost, inflater, def);
							break;
						case YOUTUBE:
							setupTab(YouTubeCallToAction.class, tabWidget, getString(R.string.youtube), R.drawable.youtube, "youtube", tabHost, inflater, def);
						default:
							break;
					}
				}
				// set the "first" tab.
				tabHost.setCurrentTab(0);
			}
		} else {
			finish();
		}
	}
	
	@Override
	protected void onChildTitleChanged(Activity childActivity, CharSequence title) {
		// Shows the title of whichever child activity changed it as this activity's title.
		setTitle(title);
		super.onChildTitleChanged(childActivity, title);
	}
	
	/**
	 * Builds one tab from two parts: an intent for the child activity class, carrying the ad and
	 * this definition, and an indicator inflated with the given label and icon. The tab name is
	 * used as the TabHost tag, so two definitions of the same type share a tag.
	 */
	private void setupTab(Class<?> c, ViewGroup vg, String titleStr, int iconRes, String tabName, TabHost tabHost, LayoutInflater layoutInflater, CallToActionDefinition def) {
		Intent intent = new Intent().setClass(this, c);
		intent.putExtra(EXTRA_AD_DATA, mAd);
		intent.putExtra(EXTRA_CTA_DATA, def);

		// The parent is passed only so the layout parameters resolve; TabHost attaches the
		// indicator itself when the tab is added.
		View tabIndicator = layoutInflater.inflate(R.layout.cta_tab_indicator, vg, false);
		
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(titleStr);
		
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(iconRes);
		
		TabHost.TabSpec spec = tabHost.newTabSpec(tabName);
		spec.setContent(intent);
		spec.setIndicator(tabIndicator);
		tabHost.addTab(spec);		
	}
}
