package com.obdaro.android.mln.frontpage;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import com.obdaro.android.mln.views.HorizontalListView;

import java.lang.ref.WeakReference;

/**
 * Horizontal list that scrolls itself 1 pixel every 30 ms. A touch or pause() stops it.
 */
public class TickerStoryView extends HorizontalListView {
  
  @Override
  public void setAdapter(ListAdapter adapter) {
   
    super.setAdapter(adapter);
  }
  
  private Handler mHandler = new Handler();

  //Scroll speed in ms
  private static final int ANIMATION_DELAY = 30;
  
  int lastEvent = -1;
  
  long lastPauseTime = -1;
  
  private boolean isPaused = false;
  private boolean isExternalPause = false;
  
  private static final int PAUSE_DELAY = 250;
  
  public TickerStoryView(Context context) {
    super(context);

    // Each constructor starts one update loop on the thread that created the Handler.
    mHandler.post(new UpdateRunnable(this));
  }
  
  public TickerStoryView(Context context, AttributeSet attrs) {
    super(context,attrs);
    mHandler.post(new UpdateRunnable(this));
  }


  /* 
   * Update runnable
   */
  private static class UpdateRunnable implements Runnable {
    
    /**
     * A weak reference, so pending posts don't keep the view alive. Once it is collected, run()
     * posts nothing more and the loop ends.
     */
    WeakReference<TickerStoryView> wView = null;

    public UpdateRunnable(TickerStoryView view) {
      wView = new WeakReference<TickerStoryView>(view);
    }
    
    public void run() {
      TickerStoryView v = wView.get();
      if (v != null) {
        if(v.isPaused) {
          long now = System.currentTimeMillis();
          //if the initial (external) is set, then only remove it with another actual event
          //or if time expires
          if(v.isExternalPause || (now - v.lastPauseTime) <= 200) {
            v.mHandler.postDelayed(this, PAUSE_DELAY);
            return;
          } else {
            v.isPaused = false;
          }
        }
        if (!v.isPaused) {
          v.scrollBy(1, 0);
          v.mHandler.postDelayed(this, ANIMATION_DELAY);
        }  
      } //if null, stops automatically
    }
    
  }


  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if(ev != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
      //it touches, pause
      this.isPaused = true;
      lastPauseTime = System.currentTimeMillis();
    }
    // Down and move both refresh lastPauseTime, so a continuing drag keeps the ticker stopped. Up
    // clears the pause at once, unless pause() holds it until resume().
    if(ev != null && ev.getAction() == MotionEvent.ACTION_MOVE) {
      //it drags below... press is too hard to make up for sometimes, so assume a press
      this.isPaused = true;
      lastPauseTime = System.currentTimeMillis();
    } else if(ev != null && ev.getAction() == MotionEvent.ACTION_UP) {
      //it is released, unpause
      this.isPaused = isExternalPause;
    } 
    return super.dispatchTouchEvent(ev);
  }


  /**
   * Stays paused until resume(), however much time passes.
   */
  public void pause() {
    this.isPaused = true;
    this.isExternalPause = true;
    lastPauseTime = System.currentTimeMillis();
  }

  public void resume() {
    this.isExternalPause = false;
    this.isPaused = false;
    
  }
  
  
}
