/*
 * Shows a dialog that lets the user attach media to a UGCActivity submission: pick an existing
 * photo or video, or capture a new one with a camera app. Each capture button is shown only when
 * some installed activity handles the matching capture intent; otherwise it is hidden. Picks are
 * started from the fragment and captures from the hosting activity, so capture results reach
 * UGCActivity.onActivityResult under CAPTURE_PHOTO or CAPTURE_VIDEO. Every action except cancel
 * dismisses the dialog right after launching its intent.
 */
package com.obdaro.android.mln.ugc;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obdaro.android.mln.R;

import java.util.List;

public class UGCAttachmentSelectionFragment extends DialogFragment {
	
	
	
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A dialog without a title bar that uses the platform dialog theme.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
		
		
	}







	@Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
          								Bundle savedInstanceState) {

      View v = inflater.inflate(R.layout.ugc_attachment_layout, container, false);
      
      // set up the ugc file attachment options ... 
      Button selectExistingPhotoButton = (Button) v.findViewById(R.id.selectExistingPhoto);
      Button selectExistingVideoButton = (Button) v.findViewById(R.id.selectExistingVideo);
      
      // The cast requires the fragment to be hosted by UGCActivity; any other host throws
      // ClassCastException here.
      final UGCActivity activity = (UGCActivity) getActivity();

      selectExistingPhotoButton.setOnClickListener(new View.OnClickListener() {
          	
			@Override
			public void onClick(View v) {

				Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);

				mediaChooser.setType("image/*");

				startActivityForResult(mediaChooser, UGCActivity.SELECT_PHOTO);
				dismiss();
			}         
        });

		selectExistingVideoButton.setOnClickListener(new View.OnClickListener() {
          	
			@Override
			public void onClick(View v) {

				Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);

				mediaChooser.setType("video/*");

				startActivityForResult(mediaChooser, UGCActivity.SELECT_VIDEO);
				dismiss();
			}         
        });
		
		// check if any app on the device can capture a photo, if so give them the option to use it. 
      Button photoButton = (Button) v.findViewById(R.id.selectPhoto);
      PackageManager pkgMgr = activity.getPackageManager();
      Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // MATCH_DEFAULT_ONLY limits the check to activities that can answer an implicit launch,
      // which is how this capture intent is started.
      List<ResolveInfo> intentInfo = pkgMgr.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
      if (!intentInfo.isEmpty()) {
          photoButton.setOnClickListener(new View.OnClickListener() {
          	
              @Override
              public void onClick(View v) {
                  
				// A public MediaStore row titled with the next attachment name is created first,
				// so the camera has a Uri to write into. The activity keeps that Uri to attach
				// once the result comes back.
				ContentValues values = new ContentValues();
                  values.put(MediaStore.Images.Media.IS_PRIVATE, false);

                  String name = activity.getNewAttachmentName();
                  values.put(MediaStore.MediaColumns.TITLE, name);

                  Uri photoUri = null;
                  try {
                      photoUri = getActivity().getContentResolver().insert(
                              MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						
                      activity.storePendingPhotoAttach(photoUri);
                  } catch (Exception e) {
                                              
                  }
                  Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                  
                  if (photoUri != null) {
                      i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                  }
                  // Started through the activity rather than the fragment, so the result arrives
                  // in UGCActivity.onActivityResult with the CAPTURE_PHOTO code.
                  getActivity().startActivityForResult(i, UGCActivity.CAPTURE_PHOTO);
                  dismiss();
              }
          });
      } else {
          photoButton.setVisibility(View.GONE);
      }
      
      // do the same for video
      Button videoButton = (Button) v.findViewById(R.id.selectVideo);
      
      Intent videoCheckIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
      
      intentInfo = pkgMgr.queryIntentActivities(videoCheckIntent, PackageManager.MATCH_DEFAULT_ONLY);
      if (!(intentInfo.isEmpty())) {
          videoButton.setOnClickListener(new View.OnClickListener() {
          	
              @Override
              public void onClick(View v) {
                  Intent i = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

                  // Quality 0 asks for low-quality video, and the size limit is given in bytes.
                  i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                  
                  i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 15000000);
                  
                  getActivity().startActivityForResult(i, UGCActivity.CAPTURE_VIDEO);
                  dismiss();
              }
          });
      } else {
          videoButton.setVisibility(View.GONE);
      }
      
      Button cancelButton = (Button) v.findViewById(R.id.cancel);
      cancelButton.setOnClickListener(new View.OnClickListener() {

      	@Override
      	public void onClick(View v) {
      		dismiss();
      	}
      	
      });
    	
      
      return v;
  }
	
}
