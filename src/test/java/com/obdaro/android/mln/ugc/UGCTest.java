/*
 * Checks the reader-story form end to end against the host's test server. The first test opens
 * UGCActivity from the "Share Your Story" tile, fills it with fill(), places a JPEG in the media
 * store and picks it through the attach dialog. It then sends three times: once to a broken upload
 * URL, once with an emptied photo file, and finally for real. Each failure must leave the form
 * ready to send again, and the last request must carry the fields and a photo that still decodes.
 * send() taps Send and returns the dialog's message, which the second test uses to check that a
 * missing field or a bad email is refused before any request is made.
 */
package com.obdaro.android.mln.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.obdaro.android.mln.AppHost;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.Category;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/** A reader's story, checked field by field, with a photo reaches the upload server, sent again after a refusal. */
@RunWith(RobolectricTestRunner.class)
public class UGCTest {
    AppHost host = new AppHost();

    /**
     * All four fields are set on every call, so a later call replaces each value left by an
     * earlier one.
     */
    private static void fill(Activity ugc, String title, String story, String name, String email) {
        ((EditText) ugc.findViewById(R.id.submissionTitle)).setText(title);
        ((EditText) ugc.findViewById(R.id.submissionContent)).setText(story);
        ((EditText) ugc.findViewById(R.id.submissionName)).setText(name);
        ((EditText) ugc.findViewById(R.id.submissionEmail)).setText(email);
    }

    /** Taps Send; the message of the dialog that shows. */
    private String send(Activity ugc) {
        ugc.findViewById(R.id.submitButton).performClick();
        // Waits up to 20 s for the most recently created alert dialog to be on screen; send()
        // returns that dialog's message.
        assertTrue(host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void aStoryWithAPhotoReachesTheServer() throws Exception {
        GridView tiles = host.frontPage().findViewById(R.id.categoryTileGrid);
        // Every tile with a matching name is tapped, not only the first. The position is also
        // passed as the item id.
        for (int i = 0; i < tiles.getCount(); i++) {
            if ("Share Your Story".equals(((Category) tiles.getItemAtPosition(i)).getName())) {
                tiles.performItemClick(tiles.getAdapter().getView(i, null, tiles), i, i);
            }
        }
        UGCActivity ugc = host.until(UGCActivity.class);
        // The title's é, curly apostrophe and em dash let the later check on "subject" show that
        // non-ASCII text reaches the server unchanged.
        fill(ugc, "Café owner says it’s 3 m wide — call the city.", "Water is over the curb on 5th.", "Ann Reader", "ann.reader@mail.example");

        // the photo on the device, in its media store
        Bitmap photo = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        // A solid 120x90 image, so its size can be recognised after the upload.
        photo.eraseColor(Color.BLUE);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "underpass.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting returns a content Uri. The row's DATA column gives the file path, where the
        // test then writes the JPEG itself after creating the folder.
        Uri picked = ugc.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        File file;
        try (Cursor row = ugc.getContentResolver().query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            file = new File(row.getString(0));
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Thumbnail requests to the media store return this bitmap.
        ShadowMediaStore.setStubBitmapForThumbnails(photo);

        ugc.findViewById(R.id.attachContentButton).performClick();
        // One step lets the attach dialog fragment, tagged "dialog", be added before it is looked
        // up.
        host.step();
        View chooser = ugc.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        chooser.findViewById(R.id.selectExistingPhoto).performClick();
        // Choosing an existing photo sends out a GET_CONTENT intent. The test answers it with
        // receiveResult and the inserted photo's Uri, as a picker app would.
        assertTrue(host.until(() -> !host.external.isEmpty(), 5000));
        Intent pick = host.external.get(0);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(ugc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // A visible preview shows that the returned photo was accepted.
        assertEquals(View.VISIBLE, ugc.findViewById(R.id.attachPreview).getVisibility());

        // a refused upload leaves the form ready to send again
        SharedPreferences prefs = MobileLocalNews.getSharedPreferences(host.app);
        String uploadUrl = prefs.getString("100023", null);
        // The stored upload URL is pointed at a path other than /ugc/ so the send fails. commit()
        // is synchronous, so the form reads the changed value.
        prefs.edit().putString("100023", uploadUrl.replace("/ugc/", "/nowhere/")).commit();
        assertEquals(ugc.getString(R.string.general_error), send(ugc));
        // Dismissing the error dialog and stepping once lets the form restore the submit button
        // and hide the progress indicator.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertEquals(View.VISIBLE, ugc.findViewById(R.id.submitButton).getVisibility());
        assertEquals(View.GONE, ugc.findViewById(R.id.submitProgress).getVisibility());
        prefs.edit().putString("100023", uploadUrl).commit();

        // so does a photo that cannot be read, rather than going out without it
        new FileOutputStream(file).close();
        assertEquals(ugc.getString(R.string.general_error), send(ugc));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        // Writing the JPEG back restores the photo for the real send.
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // The size is taken before the tap, and the same list must then grow by exactly one, so
        // get(before) holds this send's fields.
        List<Map<String, String>> uploads = AppHost.server().requests("ugc");
        int before = uploads.size();
        ugc.findViewById(R.id.submitButton).performClick();
        // A successful send finishes the form and shows the report_sent toast.
        assertTrue(host.until(ugc::isFinishing, 20000));
        assertEquals(ugc.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, uploads.size());
        Map<String, String> fields = uploads.get(before);
        assertEquals("1", fields.get("act"));
        assertEquals("Café owner says it’s 3 m wide — call the city.", fields.get("subject"));
        assertEquals("7534", fields.get("app_id"));
        // The fields are joined with <br> and labels; the empty phone field still appears as
        // "Phone Number: " with nothing after it.
        assertEquals("<br>Name: Ann Reader<br>Phone Number: <br>Email: ann.reader@mail.example"
                + "<br>Description: Water is over the curb on 5th.", fields.get("message"));
        // The photo goes as a file part. Its recorded name is the file's name, and the saved copy
        // at userfile.path must decode to 120x90, the size that was picked.
        assertEquals(file.getName(), fields.get("userfile.name"));
        byte[] sentBytes = Files.readAllBytes(Paths.get(fields.get("userfile.path")));
        Bitmap sent = BitmapFactory.decodeByteArray(sentBytes, 0, sentBytes.length);
        assertEquals(120, sent.getWidth());
        assertEquals(90, sent.getHeight());
    }

    @Test
    public void anEmptyFieldOrABadEmailIsRefused() {
        // Started directly with no intent, since only the checks on the fields are tested here.
        UGCActivity ugc = host.start(UGCActivity.class, null);
        int before = AppHost.server().requests("ugc").size();
        EditText email = ugc.findViewById(R.id.submissionEmail);

        fill(ugc, "Flooded underpass", "", "Ann Reader", "ann.reader@mail.example");
        // An empty story gives missing_info_error. While that dialog shows, the email field is
        // disabled, and it is enabled again once the dialog is dismissed and the host has stepped.
        assertEquals(ugc.getString(R.string.missing_info_error), send(ugc));
        assertFalse(email.isEnabled());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(email.isEnabled());

        fill(ugc, "Flooded underpass", "Water is over the curb on 5th.", "Ann Reader", "ann.reader@mail");
        // Every field is filled, but "ann.reader@mail" is still refused with invalid_email.
        assertEquals(ugc.getString(R.string.invalid_email), send(ugc));

        // Runs the host for 500 ms with a condition that never holds, so a late upload would be
        // counted before the check that none was made.
        host.until(() -> false, 500);
        assertEquals(before, AppHost.server().requests("ugc").size());
        assertFalse(ugc.isFinishing());
    }
}
