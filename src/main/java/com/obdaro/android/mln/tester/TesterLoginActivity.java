/*
 * Signs a tester in and fetches the list of apps the account may open. On submit, the username is
 * URL-encoded and the password becomes a salted double SHA-1 hash. Both are stored in shared
 * preferences and placed in the request URL, and GetAppListTask downloads and parses the list off
 * the main thread. A non-empty result opens TesterAppSelectionActivity and closes this screen;
 * otherwise the status area shows an error and the submit button returns.
 */
package com.obdaro.android.mln.tester;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.tools.data.NetworkUtils;
import com.obdaro.android.tools.data.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class TesterLoginActivity extends Activity
{
    private static final String SALT1 = "SALT1_PLACEHOLDER";
    private static final String SALT2 = "SALT2_PLACEHOLDER";
    /**
     * These keys come from String.valueOf of the Class, which gives "class ", the full class name
     * and the suffix.
     */
    private static final String CACHED_USER_KEY = String.valueOf(TesterLoginActivity.class) + ".CACHED_USER";
    private static final String CACHED_PASSWORD_KEY = String.valueOf(TesterLoginActivity.class) + ".CACHED_PASSWORD";
    private static final String TAG = TesterLoginActivity.class.getSimpleName();

    private EditText mUsernameEditText = null;
    private EditText mPasswordEditText = null;
    private Button mSubmitButton = null;
    private View mLoadingStatusView = null;
    private ProgressBar mProgressSpinner = null;
    private TextView mStatusTextView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tester_login_layout);

        mUsernameEditText = (EditText)findViewById(R.id.username);
        mPasswordEditText = (EditText)findViewById(R.id.password);
        mSubmitButton = (Button)findViewById(R.id.submit);
        mLoadingStatusView = findViewById(R.id.loadingStatus);
        mProgressSpinner = (ProgressBar)findViewById(R.id.loadingSpinner);
        mStatusTextView = (TextView)findViewById(R.id.status);

        final SharedPreferences prefs = MobileLocalNews.getSharedPreferences(this);
        final SharedPreferences.Editor editor = prefs.edit();

        // if already logged in at some point, set username/password for
        // convenience so all they have to do is click submit
        if(prefs.contains(CACHED_USER_KEY))
        {
            String username = prefs.getString(CACHED_USER_KEY, null);
            String password = CACHED_PASSWORD_KEY;
            mUsernameEditText.setText(username);
            mPasswordEditText.setText(password);
        }

        mSubmitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String username = mUsernameEditText.getText().toString();
                username = URLEncoder.encode(username);
                
                String enteredPass = mPasswordEditText.getText().toString();
                String password;
                // A freshly typed password is hashed as sha1(sha1(SALT1 + text) + SALT2). If the
                // field still holds the key string, the previously stored hash is reused instead.
                // In both branches the value saved below is the hash.
                if(!enteredPass.equals(CACHED_PASSWORD_KEY))
                {
                    password = StringUtils.sha1(StringUtils.sha1(SALT1 + mPasswordEditText.getText().toString()) + SALT2);
                }
                else
                {
                    password = prefs.getString(CACHED_PASSWORD_KEY, "");
                }

                // The raw username, before URL-encoding, and the hash are saved before the request
                // runs, so they are kept even if it fails.
                editor.putString(CACHED_USER_KEY, mUsernameEditText.getText().toString());
                editor.putString(CACHED_PASSWORD_KEY, password);
                editor.commit();

                String url = "http://mgmt.appsite.example/MlnApps/auth_app_list/json_gzip/username:" + username + "/password:" + password;

                // Submit is hidden while the request runs so it cannot start twice; onPostExecute
                // shows it again on failure.
                mSubmitButton.setVisibility(View.GONE);
                mLoadingStatusView.setVisibility(View.VISIBLE);
                mProgressSpinner.setVisibility(View.VISIBLE);
                mStatusTextView.setText(R.string.loading_status);

                GetAppListTask task = new GetAppListTask(TesterLoginActivity.this);
                task.execute(url);
            }
        });
    }

    /**
     * The task is static and holds the activity through a WeakReference, so a running task does
     * not keep a finished activity alive. onPostExecute skips all UI work when the reference has
     * been cleared.
     */
    private static class GetAppListTask extends AsyncTask<String,Void,List<AppInfo>>
    {
        private WeakReference<TesterLoginActivity> wActivity = null;

        public GetAppListTask(TesterLoginActivity activity)
        {
            wActivity = new WeakReference<TesterLoginActivity>(activity);
        }

        protected List<AppInfo> doInBackground(String... params)
        {
            String url = params[0];
            HttpURLConnection urlConnection = null;
            List<AppInfo> apps = null;
            try
            {
                urlConnection = NetworkUtils.getHttpConnection(url);
                Log.d(TAG, "App Info List Requested");

                // Only HTTP 200 is parsed. Any other status leaves apps null, which becomes an
                // empty list and shows the no-results message, while an IOException returns null
                // and shows the no-network message.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {
                    InputStream is = urlConnection.getInputStream();

                    // The stream is unzipped only when the server reports gzip content encoding.
                    if ("gzip".equals(urlConnection.getContentEncoding()))
                    {
                        is = new GZIPInputStream(is);
                    }

                    apps = AppInfo.parseList(is);
                    Log.d(TAG, "Found " + apps.size() + " apps");
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
            finally
            {
                NetworkUtils.closeHttpConnectionQuietly(urlConnection);
            }

            if(apps == null){
                apps = Collections.emptyList();
            }

            return(apps);
        }

        @Override
        protected void onPostExecute(List<AppInfo> result)
        {
            TesterLoginActivity activity = wActivity.get();
            if(result == null || result.isEmpty())
            {
                if (activity != null)
                {
                    activity.mProgressSpinner.setVisibility(View.GONE);
                    activity.mStatusTextView.setText(result == null ? R.string.no_network_title : R.string.no_results_status);
                    activity.mSubmitButton.setVisibility(View.VISIBLE);
                }
            }
            else
            {

                if (activity != null)
                {
                    Intent i = new Intent(activity, TesterAppSelectionActivity.class);
                    // The List is cast to Serializable to fit putExtra; parseList returns an
                    // ArrayList, which is serializable.
                    i.putExtra(TesterAppSelectionActivity.EXTRA_APP_LIST, (Serializable) result);
                    activity.startActivity(i);
                    activity.finish();
                }
            }
        }
    }
}
