/*
 * Creates a non-cancelable message dialog whose title, message and result code travel in the
 * fragment arguments; pressing OK passes the code to the hosting UGCActivity.
 */
package com.obdaro.android.mln.ugc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obdaro.android.mln.R;

/**
 * Message dialog for UGCActivity; OK hands its result code back to the activity.
 */
public class UGCMessageFragment extends DialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_RESULT_CODE = "resultCode";

	public static UGCMessageFragment newInstance(int titleResId, int msgResId, int resultCode) {
		UGCMessageFragment fragment = new UGCMessageFragment();
		// These values are kept in the arguments bundle rather than in fields, so they are
		// restored when the system recreates the fragment.
		Bundle args = new Bundle();
		args.putInt(ARG_TITLE, titleResId);
		args.putInt(ARG_MESSAGE, msgResId);
		args.putInt(ARG_RESULT_CODE, resultCode);
		fragment.setArguments(args);
		// Only OK may close it, so the activity always learns the result.
		fragment.setCancelable(false);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getInt(ARG_TITLE))
				.setMessage(args.getInt(ARG_MESSAGE))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					// The host must be a UGCActivity; any other activity makes this cast throw
					// when OK is pressed.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((UGCActivity) getActivity()).dialogResultAccepted(args.getInt(ARG_RESULT_CODE));
					}
				}).create();
	}

}
