/*
 * Shows a coupon image loaded from the call-to-action's displayable URL and lets the user share
 * the coupon link as text or save the shown image to the device's image store. The coupon URL and
 * company title are stored in fields during onCreateCallToAction and read later by the share and
 * save listeners. The result of a save is reported through the activity's managed dialogs, which
 * onCreateDialog builds by id.
 */
package com.obdaro.android.mln.ads.adagogo.cta;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.adagogo.AdagogoAd;
import com.obdaro.android.mln.ads.adagogo.CallToActionDefinition;

import org.apache.commons.io.IOUtils;

import java.io.OutputStream;

public class CouponCallToAction extends BaseCTAActivity {

    /**
     * The call-to-action value; sent as the shared text.
     */
    private String mCouponUrl;
    /**
     * The ad's company name, used in the share subject and in the saved image's title and
     * description.
     */
    private String mCompanyTitle;
    /**
     * Stays null when there is no displayable URL. Saving then fails at wiv.getImageView, and the
     * catch reports failure and removes the new entry.
     */
    private WebImageView wiv = null;

    /**
     * Ids passed to showDialog and matched in onCreateDialog, so they must be distinct.
     */
    private static final int DIALOG_IMG_SAVED = 1;
    private static final int DIALOG_IMG_SAVE_FAILED = 2;

    @Override
    protected void onCreateCallToAction(final AdagogoAd ad, final CallToActionDefinition ctaDef) {
        setContentView(R.layout.cta_coupon);

        final Button shareButton = (Button)findViewById(R.id.shareButton);
        final Button saveButton = (Button)findViewById(R.id.saveButton);

        mCouponUrl = ctaDef.getValue();
        final String displayable = ctaDef.getSimpleDisplayable();

        // Both listeners are attached whether or not an image will load. Without an image, share
        // still works and save reports failure.
        shareButton.setOnClickListener(getShareOnClickListener());
        saveButton.setOnClickListener(getSaveOnClickListener());

        // Only a non-empty displayable URL starts an image load. An empty or null one leaves the
        // view's default content and leaves wiv null.
        if(displayable != null && displayable.length() > 0) {
            wiv = (WebImageView)findViewById(R.id.couponImage);
            // CENTER_INSIDE shrinks the image to fit inside the view without cropping and never
            // enlarges it.
            wiv.getImageView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            wiv.setImageUrl(displayable);
            wiv.loadImage();
        }

        // Set here, after the listeners are attached. Clicks can only arrive after this method
        // returns, so the title is always in place before share or save reads it.
        mCompanyTitle = ad.getCompany();
    }

    @Override
    protected AdagogoCallToActionType getType() {
        return AdagogoCallToActionType.COUPON;
    }

    private View.OnClickListener getShareOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The company title is the format argument of the string resource.
                String title = getString(R.string.coupon_send_title, mCompanyTitle);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mCouponUrl);
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                // The same text serves as both subject and title, so the receiving app can pick up
                // either one.
                shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, title);
                startActivity(shareIntent);
            }
        };
    }

    /**
     * Inserts a new MediaStore image entry first, then writes the currently shown bitmap into it
     * as JPEG; without a shown bitmap, or if the write fails, the entry is removed again.
     */
    private View.OnClickListener getSaveOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentValues values = new ContentValues();
                // For example, a company "Acme" gives the title "Acme Coupon".
                String title = mCompanyTitle+" Coupon";
                values.put(MediaStore.Images.Media.TITLE, title);
                values.put(MediaStore.Images.Media.BUCKET_ID, "test");
                values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.coupon_caption, mCompanyTitle));
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // The catch below checks for a null uri before deleting, which covers an insert
                // that created no entry.
                Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                OutputStream outstream = null;
                try {
                    outstream = getContentResolver().openOutputStream(uri);
                    ImageView iv = wiv.getImageView();
                    Drawable drawable = iv.getDrawable();
                    // Only a bitmap-backed drawable can be written; 100 is the highest JPEG quality.
                    if (drawable instanceof BitmapDrawable) {
                        Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
                        bm.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
                    } else {
                        throw new IllegalStateException("coupon image not loaded");
                    }
                    // The stream is closed before the success dialog, so the write is finished
                    // before it is reported as saved.
                    outstream.close();
                    showDialog(DIALOG_IMG_SAVED);
                    // Disabling the button after a success stops later taps from creating more
                    // entries for the same coupon.
                    v.setEnabled(false);
                } catch (Exception e) {
                    // On any exception the stream is closed, the new entry removed and the button
                    // stays enabled, so the user can try again.
                    IOUtils.closeQuietly(outstream);
                    if (uri != null) {
                        getContentResolver().delete(uri, null, null);
                    }
                    showDialog(DIALOG_IMG_SAVE_FAILED);
                }
            }
        };
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        // When this activity is embedded as a child, its dialogs are built on the parent's
        // context.
        Context ctx = isChild() ? getParent() : this;
        // Both cases build the same cancelable alert with one OK button that only cancels it; the
        // two differ only in their message.
        switch(id) {
            case DIALOG_IMG_SAVED:
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder
                    .setMessage(getString(R.string.coupon_saved))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                dialog = builder.create();
                break;
            case DIALOG_IMG_SAVE_FAILED:
                 builder = new AlertDialog.Builder(ctx);
                builder
                    .setMessage(getString(R.string.coupon_save_failed))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                dialog = builder.create();
                break;
            // An unknown id yields null, so no dialog is shown for it.
            default:
                dialog = null;
        }
        return dialog;
    }
}
