/*
 * Shows a preview image and a view button for a link taken from the call-to-action value; pressing
 * the button opens the link with ACTION_VIEW. When there is no displayable URL, a bundled default
 * drawable is shown instead of loading an image from the network. If opening the link fails, a
 * themed alert reports it.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;

public class FacebookCallToAction extends BaseCTAActivity implements View.OnClickListener {
    /**
     * Set in onCreateCallToAction and read in onClick.
     */
    private String mFacebookLink;

    @Override
    protected void onCreateCallToAction(final AdagogoAd ad, final CallToActionDefinition ctaDef) {
        setContentView(R.layout.cta_facebook);

        this.mFacebookLink = ctaDef.getValue();

        final Button openButton = (Button)findViewById(R.id.viewButton);
        openButton.setOnClickListener(this);

        WebImageView wiv = (WebImageView)findViewById(R.id.previewImage);
        wiv.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        final String dispImg = ctaDef.getSimpleDisplayable();
        // Only null selects the default drawable. An empty string still goes to setImageUrl and
        // loadImage, unlike the length check on the coupon screen.
        if(dispImg == null) {
            wiv.setNoImageDrawable(R.drawable.facebook_default);
        } else {
            wiv.setImageUrl(dispImg);
            wiv.loadImage();
        }
    }

    @Override
    protected AdagogoCallToActionType getType() {
        return AdagogoCallToActionType.FACEBOOK;
    }

    @Override
    public void onClick(View v) {
        // A null link makes Uri.parse throw, and so does a link that no app can handle. Both cases
        // reach the alert below.
        try {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mFacebookLink));
            startActivity(viewIntent);
        } catch(Exception e) {
            Context context = new ContextThemeWrapper(v.getContext(), R.style.AlertDialogCustom);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.failure);
            builder.setMessage(getString(R.string.facebook_failure));
            AlertDialog ad = builder.create();
            ad.show();
        }

    }

}
