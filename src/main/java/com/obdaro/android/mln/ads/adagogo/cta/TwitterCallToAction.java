/*
 * Sets up the Twitter screen: it stores the link, wires the view button, and fills the preview
 * with either the ad's image or the bundled Twitter drawable. A click opens the link with a view
 * intent and shows a themed failure alert if that throws.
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

/**
 * Shows a preview image and opens the ad's Twitter link on click.
 */
public class TwitterCallToAction extends BaseCTAActivity implements View.OnClickListener {
    private String mTwitterLink;

    @Override
    protected void onCreateCallToAction(final AdagogoAd ad, final CallToActionDefinition ctaDef) {
        setContentView(R.layout.cta_twitter);

        this.mTwitterLink = ctaDef.getValue();

        final Button openButton = (Button)findViewById(R.id.viewButton);
        openButton.setOnClickListener(this);

        // Inflated from XML, so the view has no progress indicator and no no-image drawable until
        // one is set.
        WebImageView wiv = (WebImageView)findViewById(R.id.previewImage);
        // CENTER_INSIDE shrinks a large preview to fit and never enlarges a small one.
        wiv.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        final String dispImg = ctaDef.getSimpleDisplayable();
        if(dispImg == null) {
            wiv.setNoImageDrawable(R.drawable.twitter);
        } else {
            // The URL must be stored first: loadImage reads it, and with none stored it would show
            // the no-image drawable.
            wiv.setImageUrl(dispImg);
            wiv.loadImage();
        }
    }

    @Override
    protected AdagogoCallToActionType getType() {
        return AdagogoCallToActionType.TWITTER;
    }

    @Override
    public void onClick(View v) {
        try {
            // A null link makes Uri.parse throw, and an unhandled URI makes startActivity throw;
            // both reach the catch.
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mTwitterLink));
            startActivity(viewIntent);
        } catch(Exception e) {
            Context context = new ContextThemeWrapper(v.getContext(), R.style.AlertDialogCustom);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.failure);
            builder.setMessage(getString(R.string.twitter_failure));
            AlertDialog ad = builder.create();
            ad.show();
        }
    }

}
