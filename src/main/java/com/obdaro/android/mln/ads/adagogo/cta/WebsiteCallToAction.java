/*
 * Shows the web address from the call-to-action definition above its open button. On a click it
 * asks the system to view the address, and shows a themed failure alert when that throws.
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

/**
 * Shows the ad's web address and opens it in the browser on click.
 */
public class WebsiteCallToAction extends BaseCTAActivity implements View.OnClickListener {
    private String mUrl;

    @Override
    protected void onCreateCallToAction(final AdagogoAd ad, final CallToActionDefinition ctaDef) {
        setContentView(R.layout.cta_web);

        // The same raw string is both displayed and parsed on click, with no changes made to it in
        // between.
        mUrl = ctaDef.getValue();
        final TextView urlTextView = (TextView)findViewById(R.id.contactInfo);
        urlTextView.setText(mUrl);

        final Button openButton = (Button)findViewById(R.id.openButton);
        openButton.setOnClickListener(this);
    }

    @Override
    protected AdagogoCallToActionType getType() {
        // WEB, click type id 11.
        return AdagogoCallToActionType.WEB;
    }

    @Override
    public void onClick(View v) {
        try {
            // A null address, or no app able to view the URI, throws here and leads to the web
            // failure message.
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));
            startActivity(webIntent);
        } catch(Exception e) {
            // Themes the alert with the custom dialog style.
            Context context = new ContextThemeWrapper(v.getContext(), R.style.AlertDialogCustom);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.failure);
            builder.setMessage(getString(R.string.web_failure));
            AlertDialog ad = builder.create();
            ad.show();
        }
    }

}
