/*
 * Collects a user news submission (title, story, name and email plus one optional photo or video)
 * and sends it to UGCSubmissionService for upload. The attach button opens
 * UGCAttachmentSelectionFragment. Picked or captured media comes back through onActivityResult,
 * which checks that a MediaStore thumbnail exists and then records the Uri in the photo or video
 * list. Submit disables the form, checks the fields, and starts the service with an intent built
 * by createUGCIntent. That intent carries a Messenger around UGCHandler, so the service's started,
 * failed and finished messages drive the spinner, error dialogs and the final clear-and-finish.
 */
package com.obdaro.android.mln.ugc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UGCActivity extends ExpirableActivity {
    private static final String TAG = UGCActivity.class.getSimpleName();

    /**
     * Optional heading text for the screen; a null or empty value leaves the layout's own title in
     * place.
     */
    public static String EXTRA_ACTIVITY_TITLE = TAG + ".EXTRA_ACTIVITY_TITLE";
    /**
     * Request codes for picking or capturing media; onActivityResult handles the two capture codes
     * by name and sends the rest to its default branch.
     */
    static final int SELECT_PHOTO = 20;
    static final int CAPTURE_PHOTO = 10;
    static final int SELECT_VIDEO = 40;
    static final int CAPTURE_VIDEO = 30;
    /**
     * Result modes passed to showDialog; dialogResultAccepted maps ERROR_MODE to re-enabling the
     * form and SUCCESS_MODE to closing the activity.
     */
    static final int ERROR_MODE = 1;
    static final int SUCCESS_MODE = 2;


    private EditText email;
    private EditText title;
    private EditText story;
    private EditText name;

    private static final String UGC_PREFIX = "UGC_";
    /**
     * Set once per activity instance by setAttachmentPrefix and kept by clearForm, so every
     * attachment name in one session shares it.
     */
    private String attachmentPrefix = null;

    private static final String ACTION_PARAM_KEY = "act";
    private static final String FROM_PARAM_KEY = "from";
    private static final String TITLE_PARAM_KEY = "subject";
    private static final String UID_PARAM_KEY = "uid";
    private static final String LINKID_PARAM_KEY = "app_id";
    private static final String LATITUDE_PARAM_KEY = "lat";
    private static final String LONGITUDE_PARAM_KEY = "lng";
    private static final String MESSAGE_PARAM_KEY = "message";
    private static final String USERFILE_PARAM_KEY = "userfile";
    private static final String FROM_PARAM_VALUE = "ugc@submissions.example";
    private static final String ACTION_PARAM_VALUE = "1";

    private static final String MESSAGE_FORMAT = "<br>Name: %s<br>Phone Number: %s<br>Email: %s<br>Description: %s";



    /**
     * Either list may hold several Uris, but createUGCIntent uploads only the first photo, or the
     * first video when there is no photo.
     */
    private List<Uri> attachmentPhoto;
    private List<Uri> attachmentVideo;
    /**
     * Counts photos and videos together and supplies the numeric suffix in getNewAttachmentName.
     */
    private int mAttachmentCount = 0;
    /**
     * MediaStore row created before the camera is launched; it is used when the CAPTURE_PHOTO
     * result arrives, and cleared once a thumbnail is shown.
     */
    private Uri pendingPhoto = null;
    private ImageView attachmentPreview = null;
    private ImageView attachButton = null;
    private View submitButton = null;
    private View submitButtonSpinner = null;

    private UGCHandler mHandler = null;

    /**
     * Holds the activity weakly, so a pending service reply does not keep a destroyed activity
     * alive; messages that arrive after it has been collected are dropped.
     */
    private static class UGCHandler extends Handler {
        WeakReference<UGCActivity> wActivity = null;

        public UGCHandler(UGCActivity wrapped) {
            wActivity = new WeakReference<UGCActivity>(wrapped);
        }

        public void handleMessage(Message msg) {
            UGCActivity activity = wActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case UGCSubmissionService.MSG_FAILED:
                        Log.d(TAG, "Received failed msg");
                        activity.submitButton.setVisibility(View.VISIBLE);
                        activity.submitButtonSpinner.setVisibility(View.GONE);
                        // arg1 of a failure message is used as the string resource id of the
                        // dialog text; ERROR_MODE means that accepting the dialog re-enables the
                        // form.
                        activity.showDialog(R.string.error_title, msg.arg1, ERROR_MODE);
                        break;
                    case UGCSubmissionService.MSG_STARTED:
                        Log.d(TAG, "Received started msg");
                        activity.submitButton.setVisibility(View.GONE);
                        activity.submitButtonSpinner.setVisibility(View.VISIBLE);
                        break;
                    case UGCSubmissionService.MSG_FINISHED:
                        Log.d(TAG, "Received finished msg");
                        activity.submitButton.setVisibility(View.VISIBLE);
                        activity.submitButtonSpinner.setVisibility(View.GONE);
                        Toast.makeText(activity, R.string.report_sent, Toast.LENGTH_LONG).show();
                        // The form is cleared and enabled before finish, so nothing stays disabled
                        // if the same instance is shown again.
                        activity.clearForm();
                        activity.enableForm();
                        activity.finish();
                        break;
                    case UGCSubmissionService.MSG_PROGRESS:
                        Log.d(TAG, "Received progress update: arg1:" + msg.arg1 + " arg2:" + msg.arg2);
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ugc_layout);

        Intent sourceIntent = getIntent();
        String actTitle = sourceIntent.getStringExtra(EXTRA_ACTIVITY_TITLE);

        mHandler = new UGCHandler(this);

        if (actTitle != null  &&  actTitle.length() > 0) {
            TextView actTitleView = (TextView)findViewById(R.id.activityTitle);
            actTitleView.setText(actTitle);
        }

        title = (EditText) findViewById(R.id.submissionTitle);
        story = (EditText) findViewById(R.id.submissionContent);
        name = (EditText) findViewById(R.id.submissionName);
        email = (EditText) findViewById(R.id.submissionEmail);
        submitButtonSpinner = findViewById(R.id.submitProgress);

        attachButton = (ImageView) findViewById(R.id.attachContentButton);
        attachmentPreview = (ImageView) findViewById(R.id.attachPreview);
        // Opens the attachment chooser under the shared "dialog" tag and removes any earlier
        // fragment with that tag, so only one dialog exists at a time.
        attachButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                Fragment prev = fragmentManager.findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                ft.addToBackStack(null);
                DialogFragment newDialog = new UGCAttachmentSelectionFragment();
                newDialog.show(ft, "dialog");

            }

        });

        submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The form is disabled before validation. Every failure path shows an ERROR_MODE
                // dialog, and accepting that dialog calls enableForm, so the form stays locked
                // until the user accepts or the service reports back.
                disableForm();
                boolean complete = isFormComplete();
                if (complete) {

                    String tTitle = title.getText().toString();
                    String tStory = story.getText().toString();
                    String tName = name.getText().toString();
                    String tEmail = email.getText().toString();

                    // The early return leaves the form disabled on purpose; it is re-enabled when
                    // the user accepts the error dialog.
                    if (isValidEmail(tEmail) == false) {
                        showDialog(R.string.error_title, R.string.invalid_email, ERROR_MODE);
                        return;

                    }

                    startService(createUGCIntent(tTitle, tStory, tName, tEmail));
                } else {
                    showDialog(R.string.error_title, R.string.missing_info_error, ERROR_MODE);
                }

            }

        });


        // The lists are only created when null, so running onCreate again on the same fields does
        // not drop attachments already collected.
        if (attachmentPhoto == null) {
            attachmentPhoto = new ArrayList<Uri>();
        }
        if (attachmentVideo == null) {
            attachmentVideo = new ArrayList<Uri>();
        }

        setAttachmentPrefix();
    }

    private boolean isValidEmail(String email) {
        boolean result = false;
        if (email != null && email.length() > 0) {
            String EMAIL_REGEX = "^([^.@]+)(\\.[^.@]+)*@([^.@]+\\.)+([^.@]+)$";
            Pattern p = Pattern.compile(EMAIL_REGEX);
            Matcher m = p.matcher(email);
            result = m.matches();
        }

        return result;
    }

    /**
     * True only when all four fields have at least one character; whitespace counts as content.
     */
    private boolean isFormComplete() {
        boolean complete = true;

        // verify each of the form fields is filled in
        boolean hasTitle = (title.getText().length() > 0) ? true : false;
        boolean hasStory = (story.getText().length() > 0) ? true : false;
        boolean hasName = (name.getText().length() > 0) ? true : false;
        boolean hasEmail = (email.getText().length() > 0) ? true : false;


        complete = hasEmail && hasName
              && hasStory && hasTitle;

        return complete;
    }

    /**
     * Drops attachments and resets the counter, but keeps attachmentPrefix.
     */
    private void clearForm() {
        title.setText("");
        story.setText("");
        name.setText("");
        email.setText("");
        attachmentVideo.clear();
        attachmentPhoto.clear();
        pendingPhoto = null;
        mAttachmentCount = 0;
        attachmentPreview.setImageResource(0);

    }

    /**
     * The submit button is disabled too, so a second tap cannot send the same content again.
     */
    private void disableForm() {
        submitButton.setClickable(false);
        attachButton.setClickable(false);
        title.setEnabled(false);
        story.setEnabled(false);
        name.setEnabled(false);
        email.setEnabled(false);

    }

    private void enableForm() {
        submitButton.setClickable(true);
        attachButton.setClickable(true);
        title.setEnabled(true);
        story.setEnabled(true);
        name.setEnabled(true);
        email.setEnabled(true);

    }

    /**
     * Makes sure the prefix exists, then appends the current attachment count. For example, with
     * prefix "UGC_1700" and one attachment already added, the result is "UGC_1700_1". After
     * clearForm the numbering starts again at 0 under the same prefix.
     */
    public String getNewAttachmentName() {
        setAttachmentPrefix();
        return attachmentPrefix + "_" + mAttachmentCount;
    }

    public void dialogResultAccepted(int resultCode) {

        switch (resultCode) {
            case UGCActivity.ERROR_MODE:
                enableForm();
                break;
            case UGCActivity.SUCCESS_MODE:
                finish();
                break;
            default:
                break;
        }


    }

    /**
     * Replaces any fragment tagged "dialog", including the attachment chooser, with a message
     * dialog; resultCode travels with the fragment so the matching action can run when the user
     * accepts.
     */
    void showDialog(int titleId, int msgId, int resultCode) {

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);
        DialogFragment newFragment = UGCMessageFragment.newInstance(titleId, msgId, resultCode);
        newFragment.show(ft, "dialog");


    }

    public void storePendingPhotoAttach(Uri photo) {
        this.pendingPhoto = photo;
    }

    private void setAttachmentPrefix() {
        if (attachmentPrefix == null) {
            // Uses the time in milliseconds when first needed, so the prefix stays the same for
            // the rest of this instance's life.
            attachmentPrefix = UGC_PREFIX + System.currentTimeMillis();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {


        switch (requestCode) {
            case CAPTURE_PHOTO:
                if (resultCode == RESULT_OK) {
                    // The camera writes to the Uri given as EXTRA_OUTPUT and may return no data,
                    // so the stored pendingPhoto is used rather than the intent.
                    attachImageResource(pendingPhoto);
                }
                break;

            case CAPTURE_VIDEO:
                if (resultCode == RESULT_OK) {
                    Uri tResc = intent.getData();

                    if (tResc != null) {
                        attachVideoResource(tResc);
                    }

                }

                break;
            // Gallery picks land here. The kind is chosen from the path text:
            // "/external/video/media/42" is treated as a video, and "/external/images/media/17" as
            // an image.
            default:
                if (resultCode == RESULT_OK) {
                    Uri tResc = intent.getData();
                    String pathToCheck = tResc.getEncodedPath();
                    if (pathToCheck.contains("Video") || pathToCheck.contains("video")) {
                        attachVideoResource(tResc);
                    } else {
                        attachImageResource(tResc);
                    }

                }
                break;


        }


    }

    private void attachImageResource(Uri resource) {
        try {

            // A null argument falls back to pendingPhoto; if both are null, nothing is attached.
            Uri tResc = ((resource == null) ? pendingPhoto : resource);

            if (tResc == null) {
                return;
            }


            String sId = tResc.getLastPathSegment();
            if (sId == null) {
                return;
            }
            // The last path segment is read as the MediaStore row id, for example 17 from
            // ".../images/media/17". A segment that is not a number throws NumberFormatException,
            // which is caught below, and nothing is attached.
            long id = Long.parseLong(sId);


            Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), id,
                  MediaStore.Images.Thumbnails.MICRO_KIND, null);
            // The Uri is counted and recorded only when a thumbnail could be loaded, so every
            // listed attachment has a preview. The preview always shows the most recent one.
            if (bm != null) {
                attachmentPhoto.add(tResc);
                mAttachmentCount++;
                attachmentPreview.setVisibility(View.VISIBLE);
                attachmentPreview.setImageBitmap(bm);
                pendingPhoto = null;
            }

        } catch (Throwable t) {
            Log.d(TAG, "Caught something trying to attach photo thumb to activity");
            t.printStackTrace();
        }
    }

    /**
     * Same id-from-path and thumbnail check as attachImageResource, but without the pendingPhoto
     * fallback, and a null Uri is ignored.
     */
    private void attachVideoResource(Uri resource) {
        if (resource != null) {
            try {
                String sId = resource.getLastPathSegment();
                if (sId == null) {
                    return;
                }
                long id = Long.parseLong(sId);


                Bitmap bm = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), id,
                      MediaStore.Images.Thumbnails.MICRO_KIND, null);
                if (bm != null) {
                    attachmentVideo.add(resource);
                    mAttachmentCount++;
                    attachmentPreview.setVisibility(View.VISIBLE);
                    attachmentPreview.setImageBitmap(bm);
                }

            } catch (Throwable t) {
                Log.d(TAG, "Caught something trying to attach photo thumb to activity");
                t.printStackTrace();
            }
        }
    }

    /**
     * Builds the service intent from fixed action and sender values, location, device id, link id,
     * a formatted message, the title and at most one file. The text parameters travel as a list
     * extra, and a Messenger is added so replies reach mHandler.
     */
    private Intent createUGCIntent(String title, String story, String name, String email) {
        Intent i = new Intent(this, UGCSubmissionService.class);

        ArrayList<UGCStringParameter> stringParams = new ArrayList<UGCStringParameter>();
        ArrayList<UGCFileParameter> fileParams = new ArrayList<UGCFileParameter>();

        stringParams.add(new UGCStringParameter(ACTION_PARAM_KEY, ACTION_PARAM_VALUE));
        stringParams.add(new UGCStringParameter(FROM_PARAM_KEY, FROM_PARAM_VALUE));

        // add location params
        Location loc = MobileLocalNews.getDetectedLocation();
        if (loc != null) {
            stringParams.add(new UGCStringParameter(LATITUDE_PARAM_KEY, Double.toString(loc
                  .getLatitude())));
            stringParams.add(new UGCStringParameter(LONGITUDE_PARAM_KEY, Double.toString(loc
                  .getLongitude())));
        } else {
            // When no location has been detected, both coordinates are sent as the fixed value
            // -999.
            stringParams.add(new UGCStringParameter(LATITUDE_PARAM_KEY, "-999"));
            stringParams.add(new UGCStringParameter(LONGITUDE_PARAM_KEY, "-999"));
        }

        String uid = MobileLocalNews.getUniqueDeviceId();
        stringParams.add(new UGCStringParameter(UID_PARAM_KEY, uid));

        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        // A stored link id takes priority; otherwise the application id is sent.
        String linkId = prefs.getString(MLNSettings.LINK_ID_KEY, MobileLocalNews.getAppId());
        stringParams.add(new UGCStringParameter(LINKID_PARAM_KEY, linkId));


        // The phone slot is always filled with an empty string, so that line of the message
        // appears with no value.
        String message = String.format(MESSAGE_FORMAT, name, "", email, story);
        stringParams.add(new UGCStringParameter(MESSAGE_PARAM_KEY, message));

        stringParams.add(new UGCStringParameter(TITLE_PARAM_KEY, title));

        UGCFileParameter fileParam = new UGCFileParameter();
        fileParam.setContentType("form-data");
        fileParam.setKey(USERFILE_PARAM_KEY);

        String dataColumnName = null;

        Uri mediaUri = null;
        // Photos take precedence: a video is only sent when the photo list is empty, and only the
        // photo path sets the image flag.
        if (!attachmentPhoto.isEmpty()) {
            dataColumnName = MediaStore.Images.Media.DATA;
            mediaUri = attachmentPhoto.get(0);
            fileParam.setImage(true);
        } else if (!attachmentVideo.isEmpty()) {
            dataColumnName = MediaStore.Video.Media.DATA;


            mediaUri = attachmentVideo.get(0);
        }

        if (mediaUri != null) {
            String[] proj = {dataColumnName};
            // Resolves the content Uri to a file path through the DATA column. If the query
            // returns no rows, fileParams stays empty and the submission goes out without a file.
            Cursor actualimagecursor = managedQuery(mediaUri, proj, null, null, null);
            int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(dataColumnName);
            boolean hasValues = actualimagecursor.moveToFirst();
            if (hasValues) {
                String resource = actualimagecursor.getString(actual_image_column_index);
                Log.d(TAG, "Found attachment file at: " + resource);
                fileParam.setFilePath(resource);
                fileParams.add(fileParam);
            }


        }


        Messenger m = new Messenger(mHandler);

        i.putExtra(UGCSubmissionService.EXTRA_STRING_PARAMS, stringParams);
        i.putExtra(UGCSubmissionService.EXTRA_FILE_PARAMS, fileParams);
        i.putExtra(UGCSubmissionService.EXTRA_MESSENGER, m);


        return i;

    }

}
