package com.obdaro.android.mln.radio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.frontpage.LoadingActivity;

import java.io.IOException;

/*
 * Service that streams a radio url in the background, with an indication in a notification
 * that it is playing something
 */
public class StreamingRadioService extends Service implements //Service that is started in an activity to handle the music. 
		OnPreparedListener, //The player preparation can take extended time for remote streams. the isPrepared flag is set when it is prepared. 
		OnBufferingUpdateListener,
		OnErrorListener,
		OnInfoListener {
	/**
	 * Only one status broadcast stays sticky at a time; the previous one is removed before each
	 * send.
	 */
	private Intent lastChangeBroadcast; //used to keep track of the last sticky intent sent out
	
	private static final String LOG_TAG = StreamingRadioService.class.toString();//easy tag for logging

	public static final String STATUS_UPDATE_ACTION="com.obdaro.android.mln.radio.STATUS";
	public static final String STATUS_TYPE_EXTRA="com.obdaro.android.mln.radio.STATUS_TYPE_EXTRA";
	public static final String STATUS_MSG_EXTRA="com.obdaro.android.mln.radio.STATUS_MSG_EXTRA";
	/**
	 * Status values read by RadioFragment's receiver. Errors from the player are reported as
	 * STOPPED with an error message, and STATUS_ERROR is never sent here.
	 */
	public static final String STATUS_STOPPED="Stopped";
	public static final String STATUS_LOADING="Loading";
	public static final String STATUS_STARTED="Started";
	public static final String STATUS_PAUSED="Paused";
	public static final String STATUS_ERROR="Error";
	
	/**
	 * The same id is used for notify and cancel, so repeated plays replace one notification rather
	 * than stacking.
	 */
	private static final int NOTIFY_ID=41511616;
	private NotificationManager notificationManager;
	private MediaPlayer radioPlayer;
	
	/**
	 * Set before preparing starts, so getPlayingUrl reports the new URL even while loading or
	 * after preparation fails.
	 */
	private String mediaUrl = null;//the url being streamed
	/**
	 * Guards every player call. It becomes true in onPrepared, and false in stop, on an error and
	 * when listen resets the player for a new url.
	 */
	private boolean isPrepared = false;
	private int bindCount = 0;
	
	/**
	 * Sends an initial sticky STOPPED so a receiver registered right after startup gets a state
	 * immediately.
	 */
	@Override
	public void onCreate(){
		radioPlayer = new MediaPlayer(); //MediaPlayer class from framework.
		//seting up listeners for the MediaPlayer
		radioPlayer.setOnBufferingUpdateListener(this);
		radioPlayer.setOnErrorListener(this);
		radioPlayer.setOnPreparedListener(this);
		radioPlayer.setOnInfoListener(this);
		Log.d(LOG_TAG,"Radio streaming service constructed");
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		//when creating, initialize the state to show that the stream is stopped (set any receivers up)
		Intent statusChange = new Intent(STATUS_UPDATE_ACTION);
		statusChange.putExtra(STATUS_TYPE_EXTRA, STATUS_STOPPED);
        statusChange.putExtra(STATUS_MSG_EXTRA,
                getApplicationContext().getString(R.string.player_stopped));
		sendStatusBroadcast(statusChange);
	}

	@Override
	public void onDestroy(){
		Log.d(LOG_TAG,"SRS onDestroy called!");
		stop();//make sure that the player is stopped when the service is destroyed.
		radioPlayer.release();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		Log.d(LOG_TAG,"SRS start command called! intent="+intent+", flags="+flags+", startid="+startId);
		// START_STICKY lets the system restart the service after killing it, in which case the
		// intent may be null; it is only logged.
		return Service.START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent){
		// onUnbind returns true, so clients binding after all others have left arrive through
		// onRebind, which increments the same count.
		synchronized(this){
			bindCount++;
			Log.d(LOG_TAG,"Radio stream service bound to, count="+bindCount);
			return mBinder;
		}
		
	}

    @Override
	public void onRebind(Intent intent){
		super.onRebind(intent);
		synchronized(this){
			bindCount++;
			Log.d(LOG_TAG,"Radio stream service re-bound to, count="+bindCount);
		}
	}

	@Override
	public boolean onUnbind(Intent intent){
		synchronized(this){
			bindCount--;
			Log.d(LOG_TAG,"Radio stream service unbound from, "+bindCount+" remaining, isPlaying="+isPlaying());
			//if this service isn't playing anything, and there are no bindings, then stop the service
			if(!isPlaying() && bindCount == 0){
				Log.w(LOG_TAG,"Everyone unbound and not playing, Streaming Radio shutting down.");
				stopSelf();
			}else Log.d(LOG_TAG,"Still playing, bindcount = "+bindCount);
		}
		return true;
	}

    /***********************\
    *                       *
    *   MediaPlayer Events  *
    *                       *
    \***********************/

	/*
	 * Called when the stream has been prepared
	 * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
	 */
	@Override
	public void onPrepared(MediaPlayer mp){
		//source is prepared, we can start 
		//only play if the player being prepared is the correct player
		if(radioPlayer != null && radioPlayer.equals(mp)){
			isPrepared = true;
			play();//start playing
		}
	}
	
	/*
	 * Called when buffering or preparing stream
	 * @see android.media.MediaPlayer.OnBufferingUpdateListener#onBufferingUpdate(android.media.MediaPlayer, int)
	 */
	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(LOG_TAG,"buffering msg: percent="+percent);
	}

	/*
	 * Called when an error from MediaPlayer gets returned.
	 * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(LOG_TAG,"error msg: what="+what+" extra="+extra);
		//we ignore the media player and only use this one object to update states
		if(isPlaying())
			stop();
		// The player is in its error state now: it must be reset and prepared again before it
		// can play, and nothing is playing any more.
		isPrepared = false;
		cancelNotification();
		Intent statusChange = new Intent(STATUS_UPDATE_ACTION);
		statusChange.putExtra(STATUS_TYPE_EXTRA, STATUS_STOPPED);
		statusChange.putExtra(STATUS_MSG_EXTRA,
				getApplicationContext().getString(R.string.player_error_loading));
		sendStatusBroadcast(statusChange);
		// Returning false reports the error as unhandled to MediaPlayer.
		return false;
	}

	/*
	 * Called when the media player reports info or warnings about playback
	 * @see android.media.MediaPlayer.OnInfoListener#onInfo(android.media.MediaPlayer, int, int)
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(LOG_TAG,"info msg: what="+what+" extra="+extra);
		return false;
	}
	
	/***********************\
	*                       *
	*  Public Service Calls *
	*                       *
	\***********************/
	
	public synchronized boolean isPlaying(){
		// Reports false while preparing or after stop instead of querying the player.
		return isPrepared?radioPlayer.isPlaying():false;
	}
	
	public synchronized boolean isPrepared(){
		return isPrepared;
	}

	/**
	 * Logs and returns without any broadcast if preparation has not finished.
	 */
	public synchronized void play(){
		Log.d(LOG_TAG,"play recieved");
		if(!isPrepared){
			Log.e(LOG_TAG,"play - not prepared");//unable to play an unprepared file
		}else{
			Log.d(LOG_TAG,"starting to play");
			radioPlayer.start();
			Intent statusChange = new Intent(STATUS_UPDATE_ACTION);
			statusChange.putExtra(STATUS_TYPE_EXTRA, STATUS_STARTED);//register the started message
			statusChange.putExtra(STATUS_MSG_EXTRA,
					getApplicationContext().getString(R.string.player_playing));
			sendStatusBroadcast(statusChange);
			//send notification
			sendNotification();
		}
	}
	
	/**
	 * isPrepared stays true, so a later play() resumes the same stream without preparing again.
	 */
	public synchronized void pause(){
		Log.d(LOG_TAG,"pause recieved");
		if(isPrepared){
			radioPlayer.pause();
			cancelNotification();//remove the notification so it is not playing
			Intent statusChange = new Intent(STATUS_UPDATE_ACTION);
			statusChange.putExtra(STATUS_TYPE_EXTRA, STATUS_PAUSED);
			statusChange.putExtra(STATUS_MSG_EXTRA,
					getApplicationContext().getString(R.string.player_paused));
			sendStatusBroadcast(statusChange);
		}
	}

	/**
	 * After MediaPlayer.stop the player must be prepared again before start, hence the flag is
	 * cleared. STOPPED is broadcast even when nothing was prepared.
	 */
	public synchronized void stop(){
		Log.d(LOG_TAG,"stop");
		if(isPrepared){
			radioPlayer.stop();
			isPrepared = false;
		}
		cancelNotification();
		Intent statusChange = new Intent(STATUS_UPDATE_ACTION);
		statusChange.putExtra(STATUS_TYPE_EXTRA, STATUS_STOPPED);
		statusChange.putExtra(STATUS_MSG_EXTRA,
				getApplicationContext().getString(R.string.player_stopped));
		sendStatusBroadcast(statusChange);
	}
	
	/**
	 * Called from a background thread. reset returns the player to idle from any state so
	 * setDataSource is allowed. prepareAsync returns at once, and onPrepared starts playback. If
	 * setDataSource throws, the exception reaches the caller and no LOADING broadcast is sent.
	 */
	public void listen(String url, boolean stream) throws IllegalArgumentException, IllegalStateException, IOException{
		//stop whatever is going on now
		if(isPlaying())stop();
		
		//set the url and prepare the stream
		mediaUrl = url;
		synchronized(this){
			Log.d(LOG_TAG,"reset: "+url);
			isPrepared = false;
			radioPlayer.reset();//return to unprepared state
			radioPlayer.setDataSource(url);
			radioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			Log.d(LOG_TAG,"Preparing: "+url);
			radioPlayer.prepareAsync();
			Log.d(LOG_TAG,"Waiting for prepare");
			//set the state to loading right after prepareAsync
			Intent statusChange = new Intent(STATUS_UPDATE_ACTION);
			statusChange.putExtra(STATUS_TYPE_EXTRA, STATUS_LOADING);
			statusChange.putExtra(STATUS_MSG_EXTRA,
					getApplicationContext().getString(R.string.player_loading));
			sendStatusBroadcast(statusChange);
		}
	}
	
	public String getPlayingUrl(){
		return mediaUrl;
	}
	
	/*
	 * Sends a sticky status broadcast, replacing the previous one
	 */
	public void sendStatusBroadcast(Intent toBroadcast){
		//when sending, make sure to remove any broadcasts that are left over
		if(lastChangeBroadcast != null){
			getApplicationContext().removeStickyBroadcast(lastChangeBroadcast);
		}
		lastChangeBroadcast = toBroadcast;//keep track of the last broadcasted sticky status broadcast
		getApplicationContext().sendStickyBroadcast(lastChangeBroadcast);		
	}
	
	/*
     * Shows an ongoing notification while the stream is playing
     */
    public void sendNotification(){
    	int icon = android.R.drawable.ic_media_play;
    	
    	//custom text
        CharSequence contentText = getApplicationContext().getString(R.string.app_name)+" is streaming audio.";
        long when = System.currentTimeMillis();//The notification's timestamp
        
    	Context c = getApplicationContext();
    	
    	//generate the notification
    	Notification notification = new Notification(icon, contentText, when);
    	notification.flags=Notification.FLAG_ONGOING_EVENT//make this notification stick around
    			|Notification.FLAG_NO_CLEAR;//and make sure it can't be cleared
    	
    	//generate pending intent that opens the app when the notification is clicked
    	CharSequence title = getString(R.string.app_name);
    	Intent notificationIntent = new Intent(this, LoadingActivity.class);
    	notificationIntent.setAction(Intent.ACTION_VIEW);
    	notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	PendingIntent contentIntent = PendingIntent.getActivity(c, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT| Intent.FLAG_ACTIVITY_NEW_TASK);
    	notification.setLatestEventInfo(c, title, contentText, contentIntent);
    	
    	//finally, send the notification
    	notificationManager.notify(NOTIFY_ID, notification);
    }
    
    /*
     * Once done playing, remove sticky notifications so an indication doesn't remain in the tray that the app is playing
     */
    public void cancelNotification(){
    	// Cancelling when no notification is shown has no effect, which is why stop() can call
    	// this unconditionally.
    	notificationManager.cancel(NOTIFY_ID);
    }

    /***********BINDING (allows local Activities to call calls in this service *************/

    // This is the object that receives interactions from clients.
    private final RadioBinder mBinder = new RadioBinder();
    /**
     * Returns the service object itself, so only clients in the same process can use it.
     */
    public class RadioBinder extends Binder {
    	public StreamingRadioService getService() {
            return StreamingRadioService.this;
        }
    }
}
