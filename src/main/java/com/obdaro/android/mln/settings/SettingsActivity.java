/*
 * Builds the settings screen, which shows the app version, a build line, the branding logo and, in
 * test mode, a debug button. It also offers actions for sharing the app, emailing support, opening
 * the terms and privacy pages and launching the debug screen. Each action reads what it needs from
 * string resources, MobileLocalNews or the app's shared preferences, then hands the work to
 * another activity through an Intent. The terms URL, privacy URL and share icon come from
 * preferences written elsewhere.
 */
package com.obdaro.android.mln.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.AppDataUtils;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.debug.DebugActivity;
import com.obdaro.android.mln.frontpage.LoadingActivity;

import java.net.URLEncoder;
import java.util.Date;

public class SettingsActivity extends ExpirableActivity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_layout);
        TextView appVersion = (TextView)findViewById(R.id.appVersionText);
        TextView appBuild = (TextView) findViewById(R.id.appBuildText);


        final String version = getString(R.string.settings_version, MobileLocalNews.getAppVersion());
        appVersion.setText(version);

        String date = getString(R.string.build_date);

        String rev = getString(R.string.build_rev);
        // A long revision string is cut to its first 10 characters so the build line stays short;
        // a 40-character revision shows as its first 10.
        if (rev.length() > 10)
        {
            rev = rev.trim().substring(0, 10);
        }

        ImageView headerLogoImage = (ImageView) findViewById(R.id.brandingLogo);
        LoadingActivity.getTabletLogoBitmap(headerLogoImage); // fetch the icon/logo

        // The debug button stays hidden unless the app runs in test mode.
        if (MobileLocalNews.inTestMode())
        {
            View debugView = findViewById(R.id.debugButton);
            debugView.setVisibility(View.VISIBLE);
        }

        // The build line reads as the build date, a comma and a space, then the shortened
        // revision.
        appBuild.setText(date + ", " + rev);
    }

    /**
     * This and the other public void methods taking a View have the signature Android requires for
     * click handlers named in a layout. The title, icon URL and share link are each URL-encoded
     * before being formatted into the app_share_base template, so spaces or slashes in them cannot
     * break the composed link.
     */
    public void onShare(View view)
    {
        Context context = view.getContext();
        String appName = MobileLocalNews.getAppName();
        String title = context.getResources().getString(R.string.share_app_title, appName);
        String titleEncoded = URLEncoder.encode(title);

        String shareLink = context.getString(R.string.app_share_location);
        String shareLinkEncoded = URLEncoder.encode(shareLink);

        // Uses the 512-pixel icon URL saved in preferences, falling back to the fixed default URL
        // when none is stored.
        String shareImage = MobileLocalNews.getSharedPreferences(context).getString(MLNSettings.ICON_512_BY_512_KEY, "http://static.appsite.example/images/app_534/branding/534_iphone_512.png");
        String shareImageEncoded = URLEncoder.encode(shareImage);

        String fullShareLink = context.getString(R.string.app_share_base, titleEncoded, shareImageEncoded, shareLinkEncoded);

        Intent intent = new Intent(Intent.ACTION_SEND);
        
        intent.setType("text/plain");

        intent.putExtra(Intent.EXTRA_TEXT, fullShareLink);

        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        // The chooser lets the user pick which app receives the plain-text share.
        Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.share));
        startActivity(chooser);
    }

    public void onEmail(View view)
    {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_support_title));
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.default_support_email)});

        String rev = getString(R.string.build_rev);
        // The body collects the app id, version, build revision, phone model and current local
        // time, identifying the build and device the message comes from.
        String  additionalInfo = "AppId:" + MobileLocalNews.getAppId() + "Version:" + MobileLocalNews.getAppVersion()
                + " rev" + rev + " Phone:" + AppDataUtils.getPhoneModel() + " Time:" + new Date().toLocaleString();

        sendIntent.putExtra(Intent.EXTRA_TEXT, additionalInfo);

        startActivity(sendIntent);
    }

    public void toggleTermsContent(View view)
    {
        Context context = view.getContext();

        String termsUrl = MobileLocalNews.getSharedPreferences(context).getString(MLNSettings.MLN_TERMS_URL_KEY, null);

        // With no URL saved under the terms key, the tap does nothing.
        if (termsUrl != null)
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(termsUrl));
            startActivity(i);
        }

    }
    public void togglePrivacyContent(View view)
    {
        Context context = view.getContext();

        String privacyUrl = MobileLocalNews.getSharedPreferences(context).getString(MLNSettings.MLN_PRIVACY_POLICY_URL_KEY, null);

        // As with the terms page, a missing privacy URL leaves the tap without effect.
        if (privacyUrl != null)
        {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(privacyUrl));
            startActivity(i);
        }
    }

    public void toggleDebug(View view)
    {
        Intent i = new Intent(this, DebugActivity.class);
        startActivity(i);
    }

}
