/*
 * Shows an app-store image and a download button. Pressing the button opens the call-to-action
 * value as a URL with ACTION_VIEW, and the system chooses which app handles it. If starting that
 * intent fails, a themed alert reports it.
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

public class DownloadCallToAction extends BaseCTAActivity implements View.OnClickListener {
    /**
     * Set from the call-to-action value in onCreateCallToAction and read in onClick.
     */
    private String dlUrl;

    @Override
    protected void onCreateCallToAction(AdagogoAd ad, CallToActionDefinition ctaDef) {

        setContentView(R.layout.cta_download);

        dlUrl = ctaDef.getValue();

        final WebImageView wiv = (WebImageView)findViewById(R.id.appStoreImage);
        wiv.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The displayable URL is passed on without the null or empty check used on the coupon
        // screen.
        wiv.setImageUrl(ctaDef.getSimpleDisplayable());
        wiv.loadImage();

        final Button dlButton = (Button)findViewById(R.id.downloadButton);
        dlButton.setOnClickListener(this);
    }



    @Override
    protected AdagogoCallToActionType getType() {
        return AdagogoCallToActionType.APP_DOWNLOAD;
    }

    @Override
    public void onClick(View v) {
        // A null URL makes Uri.parse throw, and so does a link that no installed app can open.
        // Both cases reach the alert below.
        try {
            Intent dlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(dlUrl));
            startActivity(dlIntent);
        } catch(Exception e) {
            Context context = new ContextThemeWrapper(v.getContext(), R.style.AlertDialogCustom);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.failure);
            builder.setMessage(getString(R.string.download_failure));
            AlertDialog ad = builder.create();
            ad.show();
        }

    }
}
