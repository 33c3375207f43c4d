/*
 * Uploads a user submission to a web service as one multipart/form-data POST from a background
 * IntentService, and reports progress to the caller through a Messenger. onHandleIntent reads the
 * target URL from shared preferences and reads the string parameters, file parameters and
 * Messenger from the intent's extras, then hands them to send. send writes every string part, then
 * each existing file part, then the closing delimiter, and reads the whole response. Images are
 * first scaled and recompressed to a cached JPEG. The Messenger receives MSG_STARTED and
 * MSG_PROGRESS values, then MSG_FINISHED, or MSG_FAILED with a string resource id in arg1.
 */
package com.obdaro.android.mln.ugc;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.MLNSettings;
import com.obdaro.android.mln.images.ImageUtils;
import com.obdaro.android.mln.web.WebServiceTokens;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class UGCSubmissionService extends IntentService {

	private static final String TAG = UGCSubmissionService.class.getSimpleName();

	private static final String CRLF = "\r\n";
	/**
	 * Limit in bytes (40,000,000). A longer file makes send report MSG_FAILED and stop before that
	 * file is written.
	 */
	private static final long MAX_ATTACHMENT_SIZE = 40000000;
    /**
     * Boundary value named in the request's Content-Type header. The delimiter lines in the body
     * come from boundary() rather than from this constant, so the two must be kept in step by
     * hand.
     */
    public static final String BOUNDARY = "---------------------------14737809831466499882746641449";

	/**
	 * Extra keys are prefixed with the class's simple name. The two parameter extras must hold
	 * Serializable lists, and the messenger extra must hold a Parcelable Messenger.
	 */
	public static final String EXTRA_STRING_PARAMS = TAG + ".EXTRA_STRING_PARAMS";
	public static final String EXTRA_FILE_PARAMS = TAG + ".EXTRA_FILE_PARAMS";
	public static final String EXTRA_MESSENGER = TAG + ".EXTRA_MESSENGER";

	/**
	 * For MSG_PROGRESS, arg1 is the file index (0 during the string phase) and arg2 is a
	 * percentage. MSG_FAILED carries a string resource id in arg1.
	 */
	public static final int MSG_STARTED = 1;
	public static final int MSG_FINISHED = 2;
	public static final int MSG_PROGRESS = 3;
	public static final int MSG_FAILED = 4;


	public UGCSubmissionService() {
		super(TAG);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. A null intent or one without
	 * extras is ignored. Any exception from send becomes MSG_FAILED with the general error string,
	 * and a failure to deliver that message is only printed.
	 */
	@Override @SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {

				SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
				// This is null if the setting was never stored. new URL(null) then throws, and the
				// exception lands in the catch below.
				String ugcUrl = prefs.getString(MLNSettings.UGC_WEBSERVICE_URL_KEY, null);
				List<UGCStringParameter> stringParams = (List<UGCStringParameter>) bundle
						.getSerializable(EXTRA_STRING_PARAMS);
				List<UGCFileParameter> fileParams = (List<UGCFileParameter>) bundle
						.getSerializable(EXTRA_FILE_PARAMS);
				Messenger messenger = bundle.getParcelable(EXTRA_MESSENGER);

				try {
					send(ugcUrl, stringParams, fileParams, messenger);
				} catch (Exception e) {
					Log.d(TAG, "Failed to submit report");
					Message msg = Message.obtain(null, MSG_FAILED, R.string.general_error, 0);
					try {
						messenger.send(msg);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the response body. It returns null when a file exceeds MAX_ATTACHMENT_SIZE; the
	 * caller has then already been sent MSG_FAILED, and the request is abandoned without its
	 * closing delimiter. Both streams are closed in the finally block whether writing succeeds or
	 * throws.
	 */
	@SuppressWarnings("ConstantConditions")
	public String send (String urlStr,
						List<UGCStringParameter> stringParams,
		 				List<UGCFileParameter> fileParams,
						Messenger messenger) throws Exception {
		
        DataOutputStream outputStream = null;
        InputStream is = null;
        String responseStr = null;
		
		Log.d(TAG, "Sending " + stringParams.size() + " string values and " + fileParams.size() + " files.");

		try
		{
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty(WebServiceTokens.USER_AGENT_PROPERTY, MobileLocalNews.getUserAgentString());
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            
            conn.setRequestMethod("POST");
            // A chunk length of 0 lets HttpURLConnection choose its default chunk size, so the
            // body is streamed instead of being buffered whole to compute a Content-Length.
            conn.setChunkedStreamingMode(0);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+BOUNDARY);

            // MSG_STARTED is sent only after the output stream has been obtained.
            outputStream = new DataOutputStream(conn.getOutputStream());
            
            // Start
            Message msg = Message.obtain(null, MSG_STARTED, 0, 0);
            messenger.send(msg);
            
            // First handle the string parameters
            for (int i=0; i<stringParams.size(); i++) {
            	UGCStringParameter param = stringParams.get(i);
            	postStringParameter(outputStream, param.getKey(), param.getValue());
            }
            // Report some progress
            msg = Message.obtain(null, MSG_PROGRESS, 0, 30);
            messenger.send(msg);
            
            // Next, the file parameters
            for (int i=0; i<fileParams.size(); ++i) {
            	
            	UGCFileParameter fParam = fileParams.get(i);
            	String key = fParam.getKey();
            	String type = fParam.getContentType();
            	String path = fParam.getFilePath();
            	
            	File f = new File(path);
            	// A path that does not exist is skipped without any message, and the request still
            	// goes out without that part.
            	if (f.exists()) {
            		long size = f.length();
            		if( size > MAX_ATTACHMENT_SIZE )
            		{
            			Log.d(TAG, "File is too large to attach at size: " + size );
            			msg = Message.obtain(null, MSG_FAILED, R.string.attach_size_error, 0);
            			messenger.send(msg);
            			return null;
            		}
            		Log.d(TAG, "Starting file attach");
	            	// Images go through postImageParameter, which uploads a resized copy instead
	            	// of the original. The index i becomes the file number in progress messages.
	            	if (fParam.isImage()) {
	            		postImageParameter(outputStream, key, f, type, i, messenger);
	            	} else {
	            		postFileParameter(outputStream, key, f, type, i, messenger);
	            	}
            		Log.d(TAG, "Finished file attach");
            	}
            }
            // This progress message is obtained but never sent
            msg = Message.obtain(null, MSG_PROGRESS, 0, 90);
            
            // Finally close the boundary
            outputStream.writeBytes(closeBoundary());

			// Now flush it all down the pipe
			outputStream.flush();
			
			// And open the response stream
			is = conn.getInputStream();
			
			// Read the response
			StringBuffer sb=new StringBuffer();
			int ch;
			// Each byte is widened to one char as it is read, so the response is not decoded as
			// UTF-8.
			while((ch=is.read())!=-1)
			{
			   sb.append((char)ch);
			}
			responseStr = sb.toString();

            // Lets notify the handler that we succeeded
            msg = Message.obtain(null, MSG_FINISHED, 0, 0);
            // MSG_FINISHED is sent only after the whole response has been read.
            messenger.send(msg);
        }
		finally
		{
			// Close errors are swallowed so they cannot hide an exception already leaving the try
			// block.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) { }
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) { }
			}
		}
		return responseStr;
	}
	
	/**
	 * Writes one form field as a delimiter line, headers, a blank line and the value followed by
	 * CRLF. The delimiter and headers go through writeBytes, which keeps only the low byte of each
	 * char.
	 */
	private void postStringParameter(DataOutputStream os, String paramName, String paramValue) throws IOException {
		os.writeBytes(boundary() + CRLF);
		os.writeBytes("Content-Disposition: form-data; name=\"" + paramName + "\"" + CRLF);
		os.writeBytes("Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF);
		// The value is sent as UTF-8, as the part's header says; writeBytes would keep only the
		// low byte of each char.
		os.write((paramValue + CRLF).getBytes("UTF-8"));
	}
	
	/**
	 * Fits the image within 968 by 1296, writes it as a JPEG at quality 70 to a cache file with
	 * the original's name, and uploads that file. The bitmap is recycled before the upload starts.
	 */
	private void postImageParameter(DataOutputStream os, String paramName, File file, String contentType, int fileNumber, Messenger messenger) throws Exception {
		try {
			Bitmap converted = ImageUtils.aspectFitBitmap(file, 968, 1296);
			File tFile = new File(getCacheDir(), file.getName());
			// If the file already exists, this returns false and the FileOutputStream below
			// overwrites it, so an earlier cached copy with the same name is replaced.
			tFile.createNewFile();
			FileOutputStream fos = new FileOutputStream(tFile);
			converted.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			fos.close();
			converted.recycle();
		
			System.gc();
		
			postFileParameter(os, paramName, tFile, contentType, fileNumber, messenger);
		} catch (Throwable t) {
			  t.printStackTrace();
			  // The submission fails as a whole rather than going out without its image.
			  throw new Exception(t);
		}
	}

    /**
     * Writes the part headers, then copies the file through a buffer of at most 1024 bytes,
     * flushing and reporting progress after each read. The part ends with CRLF.
     */
    private void postFileParameter(DataOutputStream os, String paramName, File file, String contentType, int fileNumber, Messenger messenger) throws Exception {

		os.writeBytes(boundary() + CRLF);
		os.writeBytes("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + file.getName() + "\"" + CRLF);
		os.writeBytes("Content-Type: " + contentType + CRLF);
		os.writeBytes("Content-Transfer-Encoding: binary" + CRLF);
		os.writeBytes(CRLF);

		long totalSize = file.length();
		int lastUpdateSent = 0;
		long bytesSent = 0;
		FileInputStream fileInputStream = new FileInputStream(file);
		try {
			int bytesAvailable = fileInputStream.available();
			int maxBufferSize = 1024;
			// If available() reports 0, the buffer has length 0. read then returns 0, the loop
			// never runs, and the part carries no content.
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];
		
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			while (bytesRead > 0) {
				os.write(buffer, 0, bytesRead);
				bytesAvailable = fileInputStream.available();
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
				bytesSent += bytesRead;
				// Example: with totalSize 10,000 and bytesSent 2,048, the percentage is 20. That
				// is sent because it exceeds 0 + 10, and the next message then needs more than 30.
				lastUpdateSent = sendProgressIfAppropriate(bytesSent, totalSize, lastUpdateSent, fileNumber, messenger);
				os.flush();
			}

			os.writeBytes(CRLF);
			os.flush();
		} finally {
			fileInputStream.close();
		}
		
		System.gc();
	}

    /**
     * Returns the last reported percentage so the caller can pass it back in. A message is sent
     * only when the new percentage is more than ten points above that value.
     */
    private int sendProgressIfAppropriate(long bytesSent, long totalSize, int lastUpdateSent, int fileNumber, Messenger messenger) throws Exception{
    	
    	int updatePct = (int)((float)bytesSent / totalSize * 100);

    	Log.d(TAG, "Bytes Sent: " + bytesSent);
    	Log.d(TAG, "Bytes Total: " + totalSize);
    	Log.d(TAG, "Update %: " + updatePct);

    	if (updatePct > lastUpdateSent + 10) {
	    	Message msg = Message.obtain(null, MSG_PROGRESS, fileNumber, updatePct);
	    	messenger.send(msg);
	    	return updatePct;
    	} else {
    		return lastUpdateSent;
    	}
    }

    /**
     * The final delimiter adds two trailing dashes to the usual delimiter, which tells the server
     * that no parts follow.
     */
    private String closeBoundary() {
        return boundary() + "--" + CRLF;
    }

    // Delimiter line: "--" followed by BOUNDARY
    private String boundary() {
        return "-----------------------------14737809831466499882746641449";
    }
}
