/*
 * Plays one video full screen, taking the stream chosen for a stored article looked up by id or
 * else a URL passed directly in the launching intent, and replaces the stock controller with its
 * own bar of play/pause button, elapsed and remaining time and seek bar. onCreate resolves the
 * URL, binds views and listeners, hands the URI to the VideoView and schedules a once-a-second
 * progress updater. onPrepared starts playback and queues a hide of the bar. A nested handler
 * turns SHOW and FADE_OUT messages into slide-in and slide-out animations. Each resume starts
 * MetricsService and seeks back to any saved position.
 */
package com.obdaro.android.mln.video;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.ExpirableActivity;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.content.ArticleDao;
import com.obdaro.android.mln.content.MediaEntry;
import com.obdaro.android.mln.db.MLNDatabaseHelper;
import com.obdaro.android.mln.metrics.MetricsService;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Formatter;
import java.util.Locale;

/**
 * The activity implements the three MediaPlayer callbacks itself, so the VideoView reports
 * preparation, completion and errors straight to it.
 */
public class VideoViewerActivity extends ExpirableActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * Joined to the article title, or to the stream URL when the title is null or empty, to form
     * the label sent to MetricsService.
     */
    public static final String METRIC_TITLE_PREFIX = "PLAYED:";

    private static final String TAG = VideoViewerActivity.class.getSimpleName();

    /**
     * Extra keys are the fully qualified class name plus a suffix, e.g. the class name followed by
     * ":EXTRA_DIRECT_URL".
     */
    public static final String EXTRA_DIRECT_URL = VideoViewerActivity.class
            .getName() + ":EXTRA_DIRECT_URL";

    /**
     * An id of 0 or more makes onCreate load the article from the database and ignore
     * EXTRA_DIRECT_URL; the default -1 selects the direct URL instead.
     */
    public static final String EXTRA_ARTICLE_ID = VideoViewerActivity.class
            .getName() + ":EXTRA_ARTICLE_ID";


    public static final String EXTRA_CATEGORY_ID = VideoViewerActivity.class
            .getName() + ":EXTRA_CATEGORY_ID";


    public static final String EXTRA_SUBCATEGORY_ID = VideoViewerActivity.class
            .getName() + ":EXTRA_SUBCATEGORY_ID";

    private static final String STATE_CURRENT_POS = "STATE_CURRENT_POS";
    private static final String STATE_PLAY_STATE = "STATE_PLAY_STATE";

    private VideoView videoView = null;
    private FrameLayout mBaseControllerGroup = null;
    private ViewGroup bottomBarLayout = null;
    private ImageView actionButton = null;
    private TextView videoElapsedTime = null;
    private TextView videoRemainingTime = null;
    private SeekBar seekBar = null;
    private LinearLayout errorLayout = null;
    /**
     * Milliseconds to resume from; 0 means nothing to restore, so onResume skips the seek.
     */
    private int currentPosition = 0;

    /**
     * Acquired from OpenHelperManager only on the article path and released in onDestroy; it stays
     * null for direct URLs.
     */
    private MLNDatabaseHelper mDbHelper = null;

    /**
     * One builder and formatter reused by stringForTime on every tick; the builder is emptied
     * before each format.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    /**
     * Created in onCreate only when a URL was found; it carries both the controller messages and
     * the repeating UpdateRunnable.
     */
    private VideActivityHandler mHandler = null;
    private static final int FADE_OUT = 1;
    private static final int SHOW = 2;

    private int articleId;


    /**
     * Sent with the metrics intent in onResume; mMetricTitle stays null on the direct-URL path,
     * and the intent then carries no extras.
     */
    private String mCatId = null;
    private String mSubCatId = null;
    private String mMetricTitle = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Intent sourceIntent = getIntent();
        if (sourceIntent == null) {
            finish();
        } else {
            articleId = sourceIntent.getIntExtra(EXTRA_ARTICLE_ID, -1);
            mCatId = sourceIntent.getStringExtra(EXTRA_CATEGORY_ID);
            mSubCatId = sourceIntent.getStringExtra(EXTRA_SUBCATEGORY_ID);
        }

        // Window features must be requested before setContentView, so this precedes inflating the
        // layout.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The progress indicator stays on until onPrepared turns it off.
        setProgressBarVisibility(true);

        setContentView(R.layout.video_layout);

        String videoUrl = null;

        if (articleId >= 0) {
            if (mDbHelper == null) {
                mDbHelper = OpenHelperManager.getHelper(this,
                        MLNDatabaseHelper.class);
            }

            Article a = null;
            try {
                ArticleDao articleDao = mDbHelper.getArticleDao();

                // An SQLException is printed and leaves a as null, which finishes the activity
                // below.
                a = articleDao.queryForId(articleId);
                articleDao.refresh(a);

            } catch (SQLException e) {
                e.printStackTrace();
            }

            if (a != null) {
                // get the stream url
                MediaEntry entry = VideoFilter.getMostCompatibleVideoEntry(a);

                // A null entry leaves videoUrl null, which both finishes the activity and shows
                // the error layout further down.
                if (entry != null) {
                    videoUrl = entry.getUrl();
                }

                String title = a.getTitle();

                // With no usable title the window keeps its default title and the metric label
                // becomes the prefix plus the URL.
                if (title != null && title.length() > 0) {
                    setTitle(title);
                    mMetricTitle = METRIC_TITLE_PREFIX + title;
                } else {
                    mMetricTitle = METRIC_TITLE_PREFIX + videoUrl;
                }
            } else {
                finish();
            }

            // finish() does not return, so execution continues; with a null URL the error layout
            // is shown before the activity closes.
            if (videoUrl == null) {
                finish();
            }
        } else {
            // Direct path: the URL comes straight from the intent and may be null, which leads to
            // the error layout.
            videoUrl = sourceIntent.getStringExtra(EXTRA_DIRECT_URL);
        }

        if (videoUrl != null) {
            videoView = (VideoView) findViewById(R.id.videoView);
            mBaseControllerGroup = (FrameLayout) findViewById(R.id.medaiControllerLayout);

            bottomBarLayout = (ViewGroup) findViewById(R.id.bottomBarLayout);

            actionButton = (ImageView) findViewById(R.id.actionButton);
            videoElapsedTime = (TextView) findViewById(R.id.videoElapsedTime);
            videoRemainingTime = (TextView) findViewById(R.id.videoRemainingTime);
            seekBar = (SeekBar) findViewById(R.id.seekBar);
            // Progress is kept in thousandths of the duration, so 0..1000 maps proportionally onto
            // milliseconds.
            seekBar.setMax(1000);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar bar) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {

                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress,
                                              boolean fromUser) {
                    // UpdateRunnable's setProgress also fires this callback with fromUser false;
                    // seeking only on user drags keeps playback from jumping every second.
                    if (fromUser) {
                        int fullDuration = videoView.getDuration();

                        // Example: progress 250 on a 120000 ms video gives 0.25 × 120000 = 30000
                        // ms. Targets of 0 or of the full duration are not sought.
                        int pos = (int) ((progress / 1000f) * fullDuration);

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

            // Tapping the overlay shows the bar at once and restarts the 3-second hide; removing
            // the pending FADE_OUT first keeps an older timer from hiding it early.
            mBaseControllerGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHandler.removeMessages(FADE_OUT);
                    mHandler.sendEmptyMessage(SHOW);
                    mHandler.sendEmptyMessageDelayed(FADE_OUT, 3000);
                }
            });

            // Hardware volume keys change media volume while this screen is up.
            getWindow().setVolumeControlStream(AudioManager.STREAM_MUSIC);

            currentPosition = 0;

            // Null removes the stock controller so only the custom bar appears.
            videoView.setMediaController(null);
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setVideoURI(Uri.parse(videoUrl));
            videoView.requestFocus();

            mFormatBuilder = new StringBuilder();
            mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

            // The runnable keeps weak references, so the queued callback does not hold the
            // activity alive, and it reposts itself every second.
            UpdateRunnable ur = new UpdateRunnable(this, videoView);

            mHandler = new VideActivityHandler(this);
            mHandler.postDelayed(ur, 1000);
        } else {
            // Without a URL, none of the player views are bound and only the error layout shows.
            errorLayout = (LinearLayout) findViewById(R.id.errorLayout);
            errorLayout.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Shows the pause icon while playing and the play icon otherwise; does nothing if the overlay
     * views were never bound.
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
     * Pausing cancels the pending hide so the bar stays up while paused; resuming schedules a hide
     * after 3 seconds.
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

        // Nothing here runs while isExpiring() reports true.
        if (!isExpiring()) {
            // The service is started on every resume, with an extra-less intent when there is no
            // metric label.
            Intent intent = new Intent(this, MetricsService.class);

            if (mMetricTitle != null) {
                intent.putExtra(MetricsService.EXTRA_METRIC_TYPE,
                        MetricsService.METRIC_TYPE_MLN);
                intent.putExtra(MetricsService.EXTRA_MLN_CAT_ID, mCatId);
                intent.putExtra(MetricsService.EXTRA_MLN_SUBCAT_ID, mSubCatId);
                intent.putExtra(MetricsService.EXTRA_MLN_ARTICLE_LINK,
                        mMetricTitle);
            }

            startService(intent);

            // A non-zero position comes from saved state; the video is paused and sought there,
            // the indicator returns, and the button shows play.
            if (currentPosition != 0) {
                videoView.pause();
                videoView.seekTo(currentPosition);
                setProgressBarVisibility(true);
                updatePausePlay();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the helper only when one was acquired, so acquire and release stay paired.
        if (mDbHelper != null) {
            OpenHelperManager.releaseHelper();
            mDbHelper = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Reaching the end of the video closes the viewer.
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        videoView.start();
        setProgressBarVisibility(false);

        // After autostart the bar hides after 2 seconds, shorter than the 3 seconds used after
        // taps.
        mHandler.sendEmptyMessageDelayed(FADE_OUT, 2000);
        updatePausePlay();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so the VideoView shows no dialog of its own and
        // onCompletion is not called.
        Log.d(TAG, "Error arg1=" + what + " arg2=" + extra);

        // The error layout is bound in onCreate only on the no-URL path, so it may still need
        // looking up here.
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
        // Without a url only the error layout shows and there is no video view to save.
        boolean playingTest = videoView != null && videoView.isPlaying();

        if (playingTest) {
            videoView.pause();
        }

        // Saves one second before the current point, clamped at zero: 45300 ms saves 44300, 600 ms
        // saves 0, and a 0 means onResume will not seek.
        currentPosition = videoView == null ? 0 : Math.max(0, videoView.getCurrentPosition() - 1000);

        outState.putInt(STATE_CURRENT_POS, currentPosition);
        outState.putBoolean(STATE_PLAY_STATE, playingTest);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs before onResume, which then seeks to this position.
        currentPosition = savedInstanceState.getInt(STATE_CURRENT_POS, 0);

    }

    /**
     * Truncates to whole seconds and uses h:mm:ss only from one hour up: 3725000 ms gives
     * "1:02:05", 65000 ms gives "01:05". toString copies the result before the next call reuses
     * the builder.
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes,
                seconds).toString() : mFormatter.format("%02d:%02d", minutes,
                seconds).toString();
    }

    private void showController() {
        // Acts only while the bar is GONE; it becomes VISIBLE only when the slide-in animation
        // ends.
        if (bottomBarLayout != null
                && bottomBarLayout.getVisibility() == View.GONE) {
            Animation animation = AnimationUtils.loadAnimation(VideoViewerActivity.this,
                    R.anim.video_bar_slidein);
            animation.setAnimationListener(new Animation.AnimationListener() {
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

            bottomBarLayout.startAnimation(animation);
            updatePausePlay();
        }
    }

    /**
     * Mirror of showController: acts only while VISIBLE and sets GONE when the slide-out ends.
     */
    private void hideController() {
        if (bottomBarLayout != null
                && bottomBarLayout.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(VideoViewerActivity.this,
                    R.anim.video_bar_slideout);
            animation.setAnimationListener(new Animation.AnimationListener() {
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
            bottomBarLayout.startAnimation(animation);
        }
    }

    /**
     * Static with a weak reference, so pending messages do not keep the activity alive; each
     * message first drops queued duplicates of its own kind.
     */
    static class VideActivityHandler extends Handler {
        WeakReference<VideoViewerActivity> wActivity = null;

        public VideActivityHandler(VideoViewerActivity activity) {
            wActivity = new WeakReference<VideoViewerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FADE_OUT) {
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
    }

    /**
     * Refreshes the elapsed and remaining labels and the seek bar from the VideoView, then reposts
     * itself; the chain stops once either referent is collected.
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
                String remainingPosDsp = "-" + activity.stringForTime(duration
                        - curPos);
                // Example: 30000 of 120000 ms gives 0.25 × 1000 = 250 on the 0..1000 bar.
                int seekPos = (int) ((curPos / (float) duration) * 1000f);

                activity.videoElapsedTime.setText(curPosDsp);
                activity.videoRemainingTime.setText(remainingPosDsp);
                activity.seekBar.setProgress(seekPos);

                activity.mHandler.postDelayed(this, 1000);
            }
        }
    }

}
