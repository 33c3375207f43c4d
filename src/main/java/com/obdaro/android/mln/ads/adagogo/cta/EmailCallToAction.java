/*
 * Shows an email address taken from the call-to-action value. When Send is pressed, it opens a
 * chooser of apps that can compose a mail to that address with a fixed subject. If starting the
 * chooser fails, a themed alert reports it.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;
import com.obdaro.android.mln.views.AutoResizeTextView;

public class EmailCallToAction extends BaseCTAActivity implements View.OnClickListener {
    /**
     * Set in onCreateCallToAction before the send listener is registered, and read in onClick.
     */
    private String emailAdd;

    @Override
    protected void onCreateCallToAction(AdagogoAd ad, CallToActionDefinition ctaDef) {
        setContentView(R.layout.cta_email);

        emailAdd = ctaDef.getValue();
        final AutoResizeTextView emailTextView = (AutoResizeTextView)findViewById(R.id.contactInfo);
        emailTextView.setText(emailAdd);
        
        final Button sendEmail = (Button)findViewById(R.id.sendButton);
        sendEmail.setOnClickListener(this);
    }

    @Override
    protected AdagogoCallToActionType getType() {
        return AdagogoCallToActionType.EMAIL;
    }

    @Override
    public void onClick(View v) {
        try {
            final Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type limits the matching apps to ones that handle email rather
            // than any text sharer.
            sendIntent.setType("message/rfc822");
            // EXTRA_EMAIL expects an array of recipients; here it holds just the one address.
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAdd});
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
            // The chooser makes the user pick an app each time instead of a saved default being
            // used.
            final Intent chooserIntent = Intent.createChooser(sendIntent, getString(R.string.send_email));
            startActivity(chooserIntent);
        } catch(Exception e) {
            Context context = new ContextThemeWrapper(v.getContext(), R.style.AlertDialogCustom);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.failure);
            builder.setMessage(getString(R.string.send_email_failed));
            AlertDialog ad = builder.create();
            ad.show();
        }
    }

}
