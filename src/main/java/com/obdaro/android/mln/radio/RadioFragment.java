/*
 * Shows a radio station's logo, a play/pause button, a status line and a volume bar, and drives
 * StreamingRadioService through a bound connection. onResume starts and binds the service and
 * registers a receiver for its sticky status broadcasts, and onPause unbinds and unregisters, so
 * binding follows the resume/pause cycle. Button taps go to togglePlay, which pauses, resumes, or
 * resolves the stream url on a background task and calls listen. The service answers with status
 * broadcasts that the receiver turns into button, spinner and text states. The volume bar writes
 * straight to the music stream volume through AudioManager.
 */
package com.obdaro.android.mln.radio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.images.ObdaRoImageService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

public class RadioFragment extends Fragment{

    private final String LOG_TAG = "Radio_Player";
    private static final String TAG = RadioFragment.class.getSimpleName();
    private ImageButton actionButton;
    private WebImageView logoView;
    private ProgressBar loadingSpinner;
    private TextView statusLine;
    private SeekBar volumeController;
    private SeekBar.OnSeekBarChangeListener seekListener;
    /**
     * Music stream volume read once in onCreateView; it is only used to set the seek bar's
     * starting position.
     */
    int volume;
    private AudioManager am;
    private static final int LOGO_MAX_WIDTH = 600;
    private static final int LOGO_MAX_HEIGHT = 450;
    /**
     * Set only by the connection callback and cleared by onPause or a disconnect; while it is
     * null, togglePlay ignores taps and the next onResume binds again.
     */
    private StreamingRadioService radioService;
    /**
     * Non-null from attachToPlaybackService until onPause; onPause uses it to decide whether there
     * is a binding to undo.
     */
    private ServiceConnection conn;
    /**
     * Created once per fragment and reused for each register in attachToPlaybackService and
     * unregister in onPause.
     */
    private BroadcastReceiver statusReceiver = new StreamingStatusReceiver();

    private static final String PATH_KEY = "path";
    /**
     * Stream or playlist url from the arguments; togglePlay replaces it with the resolved stream
     * url, so later comparisons with getPlayingUrl use the resolved form.
     */
    private String mPath;

    private static final String IMAGE_KEY = "image";
    private String mImageUrl;

    /**
     * The arguments bundle is kept by the framework when it re-creates the fragment, so onCreate
     * reads path and image from it rather than from fields set here.
     */
    public static RadioFragment newInstance(String path, String imageUrl){
        RadioFragment f = new RadioFragment();
        Bundle args = new Bundle();
        args.putString(PATH_KEY, path);
        args.putString(IMAGE_KEY, imageUrl);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments is non-null only when the fragment came through newInstance; the plain
        // constructor leaves it null and this line would throw.
        mPath = args.getString(PATH_KEY);
        mImageUrl = args.getString(IMAGE_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("FAKE_KEY", "FAKE_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached to the container by the
        // framework.
        ViewGroup radioView = (ViewGroup)inflater.inflate(R.layout.radio_layout, container, false);
        //Get used views by id

        statusLine = ((TextView)radioView.findViewById(R.id.statusLine));
        volumeController = ((SeekBar)radioView.findViewById(R.id.seekBar));
        actionButton = (ImageButton)radioView.findViewById(R.id.actionButton);
        logoView = (WebImageView)radioView.findViewById(R.id.stationImage);
        loadingSpinner = (ProgressBar)radioView.findViewById(R.id.actionProgressBar);
        // The logo is requested only for a non-empty image url; otherwise the image view keeps
        // what the layout gives it.
        if (mImageUrl != null && mImageUrl.length() != 0) {
            ObdaRoImageService.Config config = new ObdaRoImageService.Config();
            config.service = ObdaRoImageService.Service.ASPECTFILL;
            config.height = LOGO_MAX_HEIGHT;
            config.width = LOGO_MAX_WIDTH;
            config.useBoundingBox = true;
            // The address handed to WebImageView is built by ObdaRoImageService from the original
            // url and this config, with the 600 by 450 limits and the bounding-box flag.
            String modUrl = ObdaRoImageService.getImageServiceUrl(getActivity(), mImageUrl, config);

            // CENTER_CROP fills the whole view and trims the edges when the logo's aspect ratio
            // differs from the view's.
            logoView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
            logoView.setImageUrl(modUrl);
            logoView.loadImage();
        }

        //Configure views
        actionButton.setImageResource(R.drawable.radio_play);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        //Init volume controller
        am = (AudioManager)getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The bar's range equals the stream's volume steps, so with a maximum of 15 the positions
        // 0 to 15 map straight onto setStreamVolume values without scaling.
        volumeController.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeController.setProgress(volume);
        seekListener = new SeekBarListener(this);
        // The listener is attached after setProgress, so seeding the bar does not itself change
        // the system volume.
        volumeController.setOnSeekBarChangeListener(seekListener);

        return radioView;
    }

    /**
     * Holds the fragment only weakly, so the seek bar's listener does not keep a destroyed
     * fragment reachable; once it has been collected, bar moves do nothing.
     */
    private static class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

        WeakReference<RadioFragment> wFragment = null;

        public SeekBarListener(RadioFragment fragment) {
            wFragment = new WeakReference<RadioFragment>(fragment);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            RadioFragment fragment = wFragment.get();
            if (fragment != null) {
                // fromUser is not checked, so any progress change made after the listener is
                // attached, not only a drag, sets the system volume.
                fragment.setVolume(seekBar.getProgress());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    }

    /**
     * Does nothing before onCreateView has fetched the AudioManager; FLAG_SHOW_UI brings up the
     * system volume panel on every change.
     */
    public void setVolume(int value) {
        if (am != null) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, value, AudioManager.FLAG_SHOW_UI);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Mirrors onResume. The connection is unbound even when the service has not answered yet or
     * has disconnected; clearing radioService here is what makes the next onResume bind again.
     */
    @Override
    public void onPause(){
        super.onPause();
        Context context = getActivity().getApplicationContext();

        //unbind from the service
        if(conn != null){
            Log.d(LOG_TAG, "Pause: UNBIND RADIO SERV");
            context.unbindService(conn);
            conn = null;
            radioService = null;
        }

        //remove the receiver
        if(statusReceiver != null){
            try{
                // statusReceiver is assigned at construction and never reassigned, so this guard
                // always passes; the catch covers a pause without an earlier
                // attachToPlaybackService.
                context.unregisterReceiver(statusReceiver);
            }catch(IllegalArgumentException e){
                //unregister throws when the receiver was never registered
                Log.d(TAG, "Receiver was not registered, but we want to prevent that from crashing");
            }
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Binds only when no service is held; because onPause clears radioService, every resume
        // after a pause binds anew.
        if(radioService == null){
            Log.d(LOG_TAG, "Resume: BIND RADIO SERV");
            //The service sends a sticky broadcast for status updates, setup the receiver
            Context context = getActivity().getApplicationContext();
            attachToPlaybackService(context);
        }
    }

    private void togglePlay(){
        // Taps before onServiceConnected has delivered the service are ignored.
        if(radioService != null){
            //if playing, just toggle to paused

            if(radioService.isPlaying()){
                Log.d(TAG, "PAUSING");
                //pause the current stream, clicking will then have it re-play that stream if clicked again.
                radioService.pause();
            }else{
                //press play by default
                Log.d(TAG, "PLAYING");

                // A new stream is started when the player is not prepared or the service holds a
                // different url; for example a service prepared for url B with mPath A gets
                // listen(A). Otherwise the paused, prepared stream is resumed with play.
                if(!radioService.isPrepared() || mPath == null || !mPath.equals(radioService.getPlayingUrl()) ){
                    //start the stream
                    @SuppressWarnings("unchecked")
                    AsyncTask<Void, Void, Void> startTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                // After a .pls or .m3u address resolves to the stream it lists,
                                // mPath holds that stream url, which equals the service's
                                // mediaUrl, so a later tap while paused takes the play branch
                                // instead of reloading.
                                mPath = getPlayableUrl(mPath);
                                // Checked again because onPause can clear radioService while this
                                // task is running.
                                if(radioService != null)
                                    radioService.listen(mPath, true);
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }
                    };
                    startTask.execute();
                }else{
                    radioService.play();
                }
            }
        }
    }

    /**
     * bindService is called with flags 0, which does not create the service, so startService is
     * what brings it into being; the started state also lets onUnbind keep it alive while it is
     * playing.
     */
    public void attachToPlaybackService(Context context){
        //START THE PLAYBACK SERVICE
        Intent serviceIntent = new Intent(context, StreamingRadioService.class);

        //make a connection to the service
        conn = new ServiceConnection(){

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                //when connected to remote service, set the service object
                Log.d(LOG_TAG, "CONNECT callback");
                // The cast holds because the service runs in this process and its onBind returns a
                // RadioBinder.
                radioService = ((StreamingRadioService.RadioBinder)binder).getService();

                //set the status UI to reflect the state of the service
                if(radioService.isPlaying()){
                    Log.d(LOG_TAG, "radio was found to be playing when started");
                    actionButton.setImageResource(R.drawable.radio_pause);
                }else{
                    Log.d(LOG_TAG, "radio was found to be stopped when started");
                    actionButton.setImageResource(R.drawable.radio_play);
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(LOG_TAG, "DISCONNECT callback");
                // Only radioService is cleared; conn keeps the connection so onPause can still
                // unbind it.
                radioService = null;
            }
        };

        context.startService(serviceIntent);
        context.bindService(serviceIntent, conn, 0);

        //Set ourselves to receive status updates from the streaming service
        context.registerReceiver(statusReceiver, new IntentFilter(StreamingRadioService.STATUS_UPDATE_ACTION));
    }

    /**
     * Gets an audio stream url that the player can handle.
     *
     * If the url points to a playlist (pls, m3u), the first stream url
     * listed in it is returned.
     *
     * @param audioStream is the url to an audio stream, could be direct or indirect
     * @return the stream url parsed from a playlist of a known format,
     * else the url given.
     */
    private String getPlayableUrl(String audioStream){
        // Falls back to the given url whenever the suffix, the content type or the playlist body
        // does not yield a stream.
        String targetStream = audioStream;
        // The format is guessed from the url suffix and then confirmed by Content-Type; a url
        // ending in "pls" served as audio/x-scpls is parsed, and any other type leaves the
        // original url.
        if (audioStream.endsWith("pls")) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(audioStream);
                connection = (HttpURLConnection)url.openConnection();
                String type = connection.getContentType();
                if (type != null && type.startsWith("audio/x-scpls")) {
                    Log.i(LOG_TAG,"The initial url pointed to pls type: "+type);
                    String plsText = IOUtils.toString( new BufferedInputStream( connection.getInputStream() ) );
                    // MULTILINE makes ^ and $ match at each line, so for a line "File1=<url>"
                    // group 1 is the non-blank text after '='; only the first matching entry is
                    // used.
                    Pattern p = Pattern.compile("^File[\\d]*=([\\S]*)$", Pattern.MULTILINE);
                    Matcher m = p.matcher(plsText);
                    if (m.find()) {
                        // The pattern has exactly one group, so this check always passes after a
                        // match.
                        if (m.groupCount() > 0) {
                            targetStream = m.group(1);
                        }
                    }else{
                        Log.i(LOG_TAG, "Found bad pls: " + plsText);
                    }
                }else{
                    Log.i(LOG_TAG,"The initial url pointed to non-pls: "+type);
                }
            } catch (IOException e) {
                Log.e(LOG_TAG,"Error starting to stream audio.", e);
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }else if(audioStream.endsWith("m3u")){
            HttpURLConnection connection = null;
            try {
                URL url = new URL(audioStream);
                connection = (HttpURLConnection)url.openConnection();
                String type = connection.getContentType();
                // Accepted types include application/m3u and any type containing "mpegurl", such
                // as audio/x-mpegurl.
                if (type != null && (type.startsWith("application/m3u") || type.contains("mpegurl"))) {
                    Log.i(LOG_TAG, "The initial url pointed to m3u type: " + type);
                    String plsText = IOUtils.toString(new BufferedInputStream(connection.getInputStream()));
                    // The first line beginning with "http" is taken as the stream; lines such as
                    // "#EXTINF" directives do not match.
                    Pattern p = Pattern.compile("^(http.*)$", Pattern.MULTILINE);
                    Matcher m = p.matcher(plsText);
                    if (m.find()) {
                        if (m.groupCount() > 0) {
                            targetStream = m.group(1);
                        }
                    } else {
                        Log.i(LOG_TAG, "Found bad m3u: " + plsText);
                    }
                } else {
                    Log.i(LOG_TAG, "The initial url pointed to non-m3u: " + type);
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error starting to stream audio.", e);
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } else {
            Log.i(LOG_TAG,"The initial url pointed to non-pls,non-m3u");
        }
        // Without a suffix match no network request is made and the url is returned unchanged.
        return targetStream;
    }

    /**
     * Receives broadcast messages about the status of the streaming service. Appropriate when used with sticky broadcasts.
     */
    private class StreamingStatusReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(StreamingRadioService.STATUS_TYPE_EXTRA);
            String status_msg = intent.getStringExtra(StreamingRadioService.STATUS_MSG_EXTRA);
            // A broadcast without a status type is handled like stopped: spinner hidden, play icon
            // shown and clickable.
            if(status == null || status.equals(StreamingRadioService.STATUS_STOPPED)){
                //toggle button UI to start state
                Log.d(LOG_TAG, "Received broadcast of status = stopped");
                loadingSpinner.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setClickable(true);
                actionButton.setImageResource(R.drawable.radio_play);
            }else
            if(status.equals(StreamingRadioService.STATUS_STARTED)){
                //toggle button UI to running state
                Log.d(LOG_TAG, "Received broadcast of status = started");
                loadingSpinner.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setClickable(true);
                actionButton.setImageResource(R.drawable.radio_pause);
            }
            else if(status.equals(StreamingRadioService.STATUS_LOADING)){
                //toggle ui to loading state
                Log.d(LOG_TAG, "Received broadcast of status = loading");
                // While the stream prepares, the button is hidden and unclickable, so a second tap
                // cannot start another listen.
                actionButton.setVisibility(View.GONE);
                actionButton.setClickable(false);
                loadingSpinner.setVisibility(View.VISIBLE);
            }
            else if(status.equals(StreamingRadioService.STATUS_PAUSED)){
                //toggle ui to paused state / stopped
                Log.d(LOG_TAG, "Received broadcast of status = paused");
                actionButton.setVisibility(View.VISIBLE);
                loadingSpinner.setVisibility(View.GONE);
                actionButton.setClickable(true);
                actionButton.setImageResource(R.drawable.radio_play);
            }else if(status.equals(StreamingRadioService.STATUS_ERROR)){
                //toggle ui to paused state / stopped
                Log.d(LOG_TAG, "Received broadcast of status = error");
                // An error shows the same controls as a pause, with the play icon, so the next tap
                // goes through togglePlay again.
                actionButton.setVisibility(View.VISIBLE);
                loadingSpinner.setVisibility(View.GONE);
                actionButton.setClickable(true);
                actionButton.setImageResource(R.drawable.radio_play);
            }
            // The status line changes only when a message is present; a broadcast without one
            // keeps the previous text.
            if(status_msg != null){
                Log.d(LOG_TAG, "Setting status msg: "+status_msg);
                statusLine.setText(status_msg);
            }
        }
    }
}
