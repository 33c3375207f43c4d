/*
 * Plays one video full screen from a URL passed in the launching intent, using a VideoView with a
 * custom bottom bar instead of the stock media controller. The bar holds a play/pause button,
 * elapsed and remaining time labels, and a seek bar scaled 0 to 1000. A handler hides the bar on a
 * delay and shows it again on tap, while a runnable refreshes the labels and seek bar every second
 * and reposts itself. The playback position is saved with the instance state and sought back to on
 * resume. A missing URL or a player error shows the error layout instead, and reaching the end
 * closes the activity.
 */
package com.obdaro.android.common.video;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obdaro.android.common.R;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class VideoViewerActivity extends FragmentActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	private static final String TAG = VideoViewerActivity.class.getSimpleName();

	/**
	 * Message codes handled by VideActivityHandler: FADE_OUT hides the bottom bar, SHOW brings it
	 * back.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW = 2;

	public static final String METRIC_TITLE_PREFIX = "PLAYED:";

	public static final String EXTRA_DIRECT_URL = VideoViewerActivity.class.getName() + ":EXTRA_DIRECT_URL";

	private VideoView videoView = null;

	private FrameLayout mBaseControllerGroup = null;
	private ViewGroup bottomBarLayout = null;
	private ImageView actionButton = null;
	private TextView videoElapsedTime = null;
	private TextView videoRemainingTime = null;
	private SeekBar seekBar = null;
	private LinearLayout errorLayout = null;

	private StringBuilder mFormatBuilder;
	private Formatter mFormatter;

	/**
	 * Position in milliseconds to seek to in onResume; zero means no seek is done.
	 */
	private int currentPosition = 0;

	private static final String STATE_CURRENT_POS = "STATE_CURRENT_POS";
	private static final String STATE_PLAY_STATE = "STATE_PLAY_STATE";

	/**
	 * Created only on the path where a URL is present.
	 */
	private VideActivityHandler mHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String videoUrl = null;
		Intent intent = getIntent();
		// With no intent, finish() is requested but layout setup still runs; videoUrl stays null,
		// so the error layout branch is taken.
		if (intent == null) {
			finish();
		} else {
			videoUrl = intent.getStringExtra(EXTRA_DIRECT_URL);
		}
		requestWindowFeature(android.view.Window.FEATURE_INDETERMINATE_PROGRESS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setProgressBarVisibility(true);
		setContentView(R.layout.video_layout);
		if (videoUrl != null) {
			videoView = (VideoView) findViewById(R.id.videoView);
			mBaseControllerGroup = (FrameLayout) findViewById(R.id.medaiControllerLayout);
			bottomBarLayout = (ViewGroup) findViewById(R.id.bottomBarLayout);
			actionButton = (ImageView) findViewById(R.id.actionButton);
			videoElapsedTime = (TextView) findViewById(R.id.videoElapsedTime);
			videoRemainingTime = (TextView) findViewById(R.id.videoRemainingTime);
			seekBar = (SeekBar) findViewById(R.id.seekBar);
			// Progress is kept in thousandths of the duration.
			seekBar.setMax(1000);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar view) {

				}

				@Override
				public void onStartTrackingTouch(SeekBar view) {

				}

				@Override
				public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {

					// Only user drags seek the video, so the setProgress calls made by
					// UpdateRunnable do not feed back into seekTo.
					if (fromUser) {
						int fullDuration = videoView.getDuration();
						// For example, progress 250 on an 80000 ms video gives pos 20000;
						// positions at 0 or at the full duration are ignored.
						int pos = (int) ((progress / 1000.0f) * fullDuration);
						if (pos < fullDuration && pos > 0) {
							videoView.seekTo(pos);
						}
					}

				}
			});
			actionButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (videoView != null) {
						doPauseResume();
					}
				}
			});

			mBaseControllerGroup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Any pending fade is cancelled first, so each tap restarts the 3 second
					// countdown rather than letting an earlier one hide the bar.
					mHandler.removeMessages(FADE_OUT);
					mHandler.sendEmptyMessage(SHOW);
					mHandler.sendEmptyMessageDelayed(FADE_OUT, 3000);
				}
			});
			getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);

			currentPosition = 0;
			// Clearing the stock controller leaves the custom bar as the only playback UI.
			videoView.setMediaController(null);
			videoView.setOnPreparedListener(this);
			videoView.setOnCompletionListener(this);
			videoView.setOnErrorListener(this);
			videoView.setVideoURI(Uri.parse(videoUrl));
			videoView.requestFocus();
			// used for time display
			mFormatBuilder = new StringBuilder();
			mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
			UpdateRunnable ur = new UpdateRunnable(this, videoView);
			mHandler = new VideActivityHandler(this);
			// The first refresh runs after one second; UpdateRunnable reposts itself from then on.
			mHandler.postDelayed(ur, 1000);
		} else {
			errorLayout = (LinearLayout) findViewById(R.id.errorLayout);
			errorLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the button icon from the current playing state, so it is called after every start,
	 * pause or seek.
	 */
	private void updatePausePlay() {
		if (mBaseControllerGroup != null && actionButton != null) {
			if (videoView.isPlaying()) {
				actionButton.setImageResource(R.drawable.vid_pause_btn);
			} else {
				actionButton.setImageResource(R.drawable.vid_play_btn);
			}
		}
	}

	/**
	 * Pausing cancels the fade so the bar stays up while paused; resuming schedules the bar to
	 * hide after 3 seconds.
	 */
	private void doPauseResume() {
		if (videoView.isPlaying()) {
			mHandler.removeMessages(FADE_OUT);
			videoView.pause();
		} else {
			mHandler.sendEmptyMessageDelayed(FADE_OUT, 3000);
			videoView.start();
		}
		updatePausePlay();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Only after a saved position exists: the player is paused at that point and the progress
		// indicator is shown.
		if (currentPosition != 0) {
			videoView.pause();
			videoView.seekTo(currentPosition);
			setProgressBarVisibility(true);
			updatePausePlay();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Playing to the end closes the activity.
		finish();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		videoView.start();
		setProgressBarVisibility(false);
		// The bar hides 2 seconds after playback starts.
		mHandler.sendEmptyMessageDelayed(FADE_OUT, 2000);
		updatePausePlay();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		Log.d(TAG, "Error arg1=" + what + " arg2=" + extra);
		if (errorLayout == null) {
			errorLayout = (LinearLayout) findViewById(R.id.errorLayout);
		}
		errorLayout.setVisibility(View.VISIBLE);
		if (mBaseControllerGroup != null) {
			mBaseControllerGroup.setVisibility(View.GONE);
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (videoView != null) {
			boolean playingTest = videoView.isPlaying();
			if (playingTest) {
				videoView.pause();
			}
			// Steps back one second, clamped at zero, so playback picks up just before where it
			// left off: 45300 becomes 44300, 500 becomes 0.
			currentPosition = Math.max(0, videoView.getCurrentPosition() - 1000);
			outState.putInt(STATE_CURRENT_POS, currentPosition);
			outState.putBoolean(STATE_PLAY_STATE, playingTest);
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		currentPosition = savedInstanceState.getInt(STATE_CURRENT_POS, 0);
	}

	/**
	 * Splits milliseconds into h:mm:ss, or mm:ss under an hour: 3725000 gives "1:02:05" and 65000
	 * gives "01:05". The shared builder is cleared before each call, and each result is copied
	 * into a String before the next call reuses the builder.
	 */
	private String stringForTime(int timeMs) {
		int totalSeconds = timeMs / 1000;
		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;
		mFormatBuilder.setLength(0);
		return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : mFormatter
				.format("%02d:%02d", minutes, seconds).toString();
	}

	/**
	 * Holds the activity through a weak reference, so queued messages do not keep a finished
	 * activity in memory.
	 */
	static class VideActivityHandler extends Handler {

		WeakReference<VideoViewerActivity> wActivity = null;

		public VideActivityHandler(VideoViewerActivity activity) {
			this.wActivity = new WeakReference<VideoViewerActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == FADE_OUT) {
				// Dropping further queued FADE_OUT messages means a burst of them results in a
				// single hide.
				removeMessages(FADE_OUT);
				VideoViewerActivity activity = wActivity.get();
				if (activity != null) {
					activity.hideController();
				}
			} else if (msg.what == SHOW) {
				removeMessages(SHOW);
				VideoViewerActivity activity = wActivity.get();
				if (activity != null) {
					activity.showController();
				}
			}
		}
	};

	private void showController() {
		// Animates only from GONE; the bar is made VISIBLE when the slide-in ends.
		if (bottomBarLayout != null && bottomBarLayout.getVisibility() == View.GONE) {
			Animation a = AnimationUtils.loadAnimation(this, R.anim.video_bar_slidein);
			a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					bottomBarLayout.setVisibility(View.VISIBLE);
				}
			});
			bottomBarLayout.startAnimation(a);
			updatePausePlay();
		}
	}

	private void hideController() {
		// Animates only from VISIBLE; the bar is set to GONE when the slide-out ends.
		if (bottomBarLayout != null && bottomBarLayout.getVisibility() == View.VISIBLE) {
			Animation a = AnimationUtils.loadAnimation(this, R.anim.video_bar_slideout);
			a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					bottomBarLayout.setVisibility(View.GONE);
				}
			});
			bottomBarLayout.startAnimation(a);
		}
	}

	/**
	 * Refreshes the time labels and seek bar once per second, reading the activity and view
	 * through weak references.
	 */
	static class UpdateRunnable implements Runnable {

		WeakReference<VideoViewerActivity> wActivity = null;
		WeakReference<VideoView> wVidView = null;

		public UpdateRunnable(VideoViewerActivity activity, VideoView view) {
			wActivity = new WeakReference<VideoViewerActivity>(activity);
			wVidView = new WeakReference<VideoView>(view);
		}

		@Override
		public void run() {
			VideoViewerActivity activity = wActivity.get();
			VideoView view = wVidView.get();
			if (view != null && activity != null) {
				int curPos = view.getCurrentPosition();
				int duration = view.getDuration();
				String curPosDsp = activity.stringForTime(curPos);
				String remainingPosDsp = "-" + activity.stringForTime(duration - curPos);
				// For example, 30000 ms into a 120000 ms video gives 250.
				int seekPos = (int) (((float) curPos / (float) duration) * 1000);
				activity.videoElapsedTime.setText(curPosDsp);
				activity.videoRemainingTime.setText(remainingPosDsp);
				activity.seekBar.setProgress(seekPos);
				// Reposts only while both references are alive, so the refresh loop stops once
				// either has been collected.
				activity.mHandler.postDelayed(this, 1000);
			}
		}
	}
}
