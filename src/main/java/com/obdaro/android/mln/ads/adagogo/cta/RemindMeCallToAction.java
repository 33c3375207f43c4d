/*
 * Builds the reminder screen from the call-to-action definition and keeps its value. On the button
 * press it hands the reminder service a view intent, and any failure becomes a themed alert.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;

/**
 * Shows the ad's reminder and, on click, opens the reminder service URL from the settings with
 * the reminder value added as the "value" query parameter.
 */
public class RemindMeCallToAction extends BaseCTAActivity implements View.OnClickListener {
    /**
     * The definition's value, both shown on screen and sent as the query parameter; it is set in
     * onCreateCallToAction before the button gets its listener.
     */
    private String mReminder;

    @Override
    protected void onCreateCallToAction(final AdagogoAd ad, final CallToActionDefinition ctaDef) {
        setContentView(R.layout.cta_remind_me);

        mReminder = ctaDef.getValue();
        final TextView reminderTextView = (TextView)findViewById(R.id.contactInfo);
        reminderTextView.setText(mReminder);

        final Button remindButton = (Button)findViewById(R.id.remindButton);
        remindButton.setOnClickListener(this);
    }

    /**
     * Reports REMINDER, whose getValue() is 9.
     */
    @Override
    protected AdagogoCallToActionType getType() {
        return AdagogoCallToActionType.REMINDER;
    }

    @Override
    public void onClick(View v) {
        try {
            // An unset reminder URL makes Uri.parse throw, which shows the failure dialog.
            final String reminderUrl = MobileLocalNews.getSharedPreferences(this).getString(MLNSettings.MLN_AD_REMINDER_URL_KEY, null);
            // appendQueryParameter encodes the reminder, so spaces or ampersands in it stay inside
            // the one parameter instead of splitting the query.
            Uri uri = Uri.parse(reminderUrl).buildUpon().appendQueryParameter("value", mReminder).build();
            // Throws ActivityNotFoundException when no installed app can view the URI, which the
            // catch also turns into the failure dialog.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch(Exception e) {
            // Wrapping the view's context applies the custom alert style to this dialog only.
            Context context = new ContextThemeWrapper(v.getContext(), R.style.AlertDialogCustom);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.failure);
            builder.setMessage(getString(R.string.remind_me_failure));
            AlertDialog ad = builder.create();
            ad.show();
        }
    }

}
