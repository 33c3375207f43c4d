/*
 * Builds a two-button review prompt. The positive button opens the store address held in the
 * app_share_location string with a view intent, and the negative button only closes the dialog.
 */
package com.obdaro.android.mln.frontpage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obdaro.android.mln.R;

/**
 * Asks the user to review the app; Review opens the app's store page.
 */
public class MarketReviewFragment extends DialogFragment {

    /**
     * DialogFragment calls this to get its dialog, so the same builder runs again whenever the
     * fragment is recreated.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.review_app_title)
                .setMessage(R.string.review_app_message)
                .setPositiveButton(R.string.review_app_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_share_location))));
                    }
                })
                .setNegativeButton(R.string.review_app_cancel, null)
                .create();
    }
}
