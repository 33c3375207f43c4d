/*
 * Sets up the YouTube screen: it stores the video id, wires the play button, and loads the preview
 * image or shows the bundled YouTube drawable. A click starts the in-app YouTube player with the
 * id, with a themed alert if starting it throws.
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
import com.obdaro.android.mln.video.YouTubePlayerActivity;

/**
 * Shows a preview image and plays the ad's YouTube video id in the YouTube player on click.
 */
public class YouTubeCallToAction extends BaseCTAActivity implements View.OnClickListener {
    /**
     * A video id, not a URL, handed to the player as EXTRA_VIDEO_ID.
     */
    private String mVideoId;

    @Override
    protected void onCreateCallToAction(final AdagogoAd ad, final CallToActionDefinition ctaDef) {
        setContentView(R.layout.cta_youtube);

        mVideoId = ctaDef.getValue();

        final Button playButton = (Button)findViewById(R.id.playButton);
        playButton.setOnClickListener(this);

        WebImageView wiv = (WebImageView)findViewById(R.id.previewImage);
        // CENTER_INSIDE keeps the whole thumbnail visible, scaled down but never up.
        wiv.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        final String dispImg = ctaDef.getSimpleDisplayable();
        if(dispImg == null) {
            wiv.setNoImageDrawable(R.drawable.youtube);
        } else {
            // Order matters: loadImage fetches whatever URL is stored. The XML-built view has no
            // progress bar or fallback drawable, so a failed load leaves the preview empty.
            wiv.setImageUrl(dispImg);
            wiv.loadImage();
        }
    }

    @Override
    protected AdagogoCallToActionType getType() {
        // YOUTUBE, click type id 12.
        return AdagogoCallToActionType.YOUTUBE;
    }

    @Override
    public void onClick(View v) {
        try {
            Intent playIntent = new Intent(this, YouTubePlayerActivity.class);
            playIntent.putExtra(YouTubePlayerActivity.EXTRA_VIDEO_ID, mVideoId);
            startActivity(playIntent);
        } catch(Exception e) {
            Context context = new ContextThemeWrapper(v.getContext(), R.style.AlertDialogCustom);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.failure);
            builder.setMessage(getString(R.string.youtube_failure));
            AlertDialog ad = builder.create();
            ad.show();
        }
    }

}
