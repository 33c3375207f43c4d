/*
 * Shows a phone number taken from the call-to-action value and, when the call button is pressed,
 * opens the dialer with that number filled in. Any failure while building or starting the dial
 * intent is reported in a themed alert.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;

public class CallCallToAction extends BaseCTAActivity implements View.OnClickListener {
    /**
     * Set in onCreateCallToAction before the click listener is registered, and read in onClick.
     */
    private String mPhoneNumber;

    @Override
    protected void onCreateCallToAction(final AdagogoAd ad, final CallToActionDefinition ctaDef) {
        setContentView(R.layout.cta_call);

        final TextView phoneNumberTextView = (TextView)findViewById(R.id.contactInfo);
        mPhoneNumber = ctaDef.getValue();
        phoneNumberTextView.setText(mPhoneNumber);

        final Button callButton = (Button)findViewById(R.id.callButton);
        callButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // ACTION_DIAL only fills the number into the dialer; the user still places the call.
        final Intent callIntent = new Intent(Intent.ACTION_DIAL);
        String tel;
        try {
            // Letters become keypad digits and other characters are kept, so "1-800-FLOWERS"
            // becomes "1-800-3569377", and then "tel:18003569377" once the dashes are removed.
            tel = PhoneNumberUtils.convertKeypadLettersToDigits(mPhoneNumber);
            tel = "tel:"+ tel.replace("-", "");
            callIntent.setData(Uri.parse(tel));
            startActivity(callIntent);
        } catch(Exception e) {
            Context context = new ContextThemeWrapper(v.getContext(), R.style.AlertDialogCustom);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.failure);
            builder.setMessage(getString(R.string.call_error));
            AlertDialog ad = builder.create();
            ad.show();
        }
    }

    @Override
    protected AdagogoCallToActionType getType() {
        return AdagogoCallToActionType.CALL;
    }

}
