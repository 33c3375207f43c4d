/*
 * Sets up the video screen: it stores the URL, wires the play button, and loads the preview image
 * or shows the bundled video drawable. A click starts the in-app viewer, and a themed alert
 * reports a failure to start it.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;
import com.obdaro.android.mln.video.VideoViewerActivity;

/**
 * Shows a preview image and plays the ad's video URL in the video viewer on click.
 */
public class VideoCallToAction extends BaseCTAActivity implements View.OnClickListener {
    /**
     * The ad's direct video URL, passed unparsed to the viewer as its extra.
     */
    private String mVideoUrl;

    @Override
    protected void onCreateCallToAction(final AdagogoAd ad, final CallToActionDefinition ctaDef) {
        setContentView(R.layout.cta_video);

        mVideoUrl = ctaDef.getValue();

        final Button playButton = (Button)findViewById(R.id.playButton);
        playButton.setOnClickListener(this);

        WebImageView wiv = (WebImageView)findViewById(R.id.previewImage);
        wiv.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        final String dispImg = ctaDef.getSimpleDisplayable();
        // With no preview URL the stock drawable shows at once, since nothing is loading yet.
        if(dispImg == null) {
            wiv.setNoImageDrawable(R.drawable.video);
        } else {
            wiv.setImageUrl(dispImg);
            // If this load fails the image stays empty, because the view was inflated without a
            // no-image drawable and the video drawable is set only in the other branch.
            wiv.loadImage();
        }
    }

    @Override
    protected AdagogoCallToActionType getType() {
        // VIDEO, click type id 10.
        return AdagogoCallToActionType.VIDEO;
    }

    @Override
    public void onClick(View v) {
        try {
            // No article id is passed, so the viewer plays the direct URL.
            Intent videoIntent = new Intent(this, VideoViewerActivity.class);
            videoIntent.putExtra(VideoViewerActivity.EXTRA_DIRECT_URL, mVideoUrl);
            startActivity(videoIntent);
        } catch(Exception e) {
            // The alert is built on the custom dialog style through a wrapper around the view's
            // context.
            Context context = new ContextThemeWrapper(v.getContext(), R.style.AlertDialogCustom);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.failure);
            builder.setMessage(getString(R.string.video_failure));
            AlertDialog ad = builder.create();
            ad.show();
        }
    }

}
