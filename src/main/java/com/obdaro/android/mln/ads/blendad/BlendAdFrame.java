/*
 * Frame layout that shows one ad at a time from a primary adapter and falls back to a backfill
 * adapter when the primary fails. initialize builds the adapters from the fill option and asks for
 * a first fill. The primary listener then either shows the primary view or starts the backfill and
 * schedules a reclaim 15 seconds later that asks the primary again. A single state field, changed
 * by listener callbacks and by visibility, window and activity events, decides which transitions
 * are allowed; hiding stops the adapters and revealing resumes requests or runs a missed reclaim.
 * onParentActivityDestroyed releases the adapters and the executor.
 */
package com.obdaro.android.mln.ads.blendad;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.mln.ads.adapters.AdFrame;
import com.obdaro.android.mln.ads.adapters.AdMobAdapter;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BlendAdFrame extends FrameLayout {

    /**
     * HIDDEN comes from an explicit setVisibility hide and INCEDENTALLY_HIDDEN from window, detach
     * or pause events; an incidental reveal cannot undo HIDDEN.
     */
    public enum BlendAdState{
        UNINITIALIZED,
        INITIALIZED,
        REQUESTING_PRIMARY,
        PRIMARY_ACTIVE,
        REQUESTING_BACKFILL,
        BACKFILL_ACTIVE,
        IDLE,
        HIDDEN,
        INCEDENTALLY_HIDDEN,
        SLEEPING,
        DESTROYED
    }

    private static final String BAF_LOG_TAG = "BAFRAME";
    /**
     * Seconds a backfill holds the slot before the reclaim retries the primary; also passed to the
     * primary's changeRefreshInterval.
     */
    private static final int DEFAULT_BACKFILL_TIMESLOT = 15; //in seconds
    /**
     * Class-wide counter; each new frame takes the current value as its FRAME_ID, starting at 0.
     */
    private static int FRAME_COUNT = 0;

    /**
     * Held weakly so the frame does not keep the context alive; initialize does nothing once the
     * context is gone.
     */
    private WeakReference<Context> wContext = null;
    private AdNetworkAdapter primaryNetworkAdapter = null;
    private AdNetworkAdapter backfillNetworkAdapter = null;
    private View currentView = null;

    /**
     * Reclaim scheduled on a primary failure; it is cancelled when the primary fills or a new
     * refresh starts.
     */
    private ScheduledFuture<?> primaryReclaimTask = null;
    /**
     * Set when a reclaim fires while the frame is hidden, so the next reveal runs the reclaim
     * instead of a plain refresh.
     */
    private boolean primaryReclaimMissed = false;
    /**
     * Kept so onParentActivityDestroyed can remove it from the handler if it has not run yet.
     */
    private Runnable primaryRequestRunnable = null;

    /**
     * Reclaims run on this single background thread, and requestRefresh called from here still
     * hands the adapter call to uiHandler.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Bound to the looper of the thread that constructs the frame.
     */
    private Handler uiHandler = new Handler();

    private final int FRAME_ID = FRAME_COUNT++;

    private PrimaryFillListener primaryFillListener =  null;

    private BackFillListener backFillListener = null;
    /**
     * Set by the first successful fill from either adapter; showIfPopulated depends on it.
     */
    private boolean hasBeenPopulated = false;

    private BlendAdState state = BlendAdState.UNINITIALIZED;

    /**
     * One shared instance, used both for the scheduled reclaim and for the immediate one on
     * reveal.
     */
    private Runnable RECLAIM_RUNNABLE = new ReclaimRunnable(this);


    /**
     * Each constructor keeps the context weakly and, in a layout editor preview, only draws a
     * placeholder instead of wiring adapters.
     */
    public BlendAdFrame(Context context) {
        super(context);
        wContext = new WeakReference<>(context);
        if(isInEditMode()){
            setupEditMode(context);
        }
    }

    public BlendAdFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        wContext = new WeakReference<>(context);
        if(isInEditMode()){
            setupEditMode(context);
        }
    }

    public BlendAdFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        wContext = new WeakReference<>(context);
        if(isInEditMode()){
            setupEditMode(context);
        }
    }

    private void setupEditMode(Context context){
        //display a generic background
        setBackgroundColor(0xFF4E4E4E);
        final TextView tv = new TextView(context);
        tv.setTextColor(0xFFFFFFFF);
        tv.setText("BlendAdFrame");
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        addView(tv,params);
    }

    /**
     * Skipped in edit mode; without an advisor, the adapters receive null through registerAdvisor.
     */
    public void initialize(AdNetworkFillOption fillConfiguration){
        if(!isInEditMode()) {
            initialize(fillConfiguration, null);
        }
    }

    public void initialize(AdNetworkFillOption fillConfiguration, AdRequestAdvisor advisor){

        final Context ctx = wContext.get();
        if(ctx != null) {

            // Only the first call made while UNINITIALIZED acts. The setVisibility(GONE) below
            // runs before the state becomes INITIALIZED, so the onHide it triggers is ignored and
            // the new adapters are not stopped.
            if(BlendAdState.UNINITIALIZED.equals(state)) {
                //setup a filter for the appropriate events
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                filter.addAction(Intent.ACTION_SCREEN_OFF);

                // The primary is an AdFrame for the Adagogo options and AdMob for BFILL_ONLY, and
                // only ADAGOGO_AND_BFILL creates a backfill adapter, whose listener is attached
                // later, on primary failure. NONE returns early and leaves the frame
                // UNINITIALIZED, so every later call does nothing; a null option throws
                // NullPointerException at the switch.
                switch (fillConfiguration) {
                    case ADAGOGO_AND_BFILL:
                        final AdFrame adagogoFrame = new AdFrame(ctx);
                        adagogoFrame.setFillListener(getPrimaryFillListener());
                        adagogoFrame.registerAdvisor(advisor);

                        primaryNetworkAdapter = adagogoFrame;

                        final AdMobAdapter ama = new AdMobAdapter();
                        ama.registerAdvisor(advisor);
                        ama.initialize(ctx);
                        backfillNetworkAdapter = ama;
                        break;
                    case ADAGOGO_ONLY:
                        final AdFrame adagogoOnlyFrame = new AdFrame(ctx);
                        adagogoOnlyFrame.setFillListener(getPrimaryFillListener());
                        adagogoOnlyFrame.registerAdvisor(advisor);

                        primaryNetworkAdapter = adagogoOnlyFrame;
                        break;
                    case BFILL_ONLY:
                        final AdMobAdapter adMobOnlyAdapter = new AdMobAdapter();
                        adMobOnlyAdapter.setFillListener(getPrimaryFillListener());
                        adMobOnlyAdapter.registerAdvisor(advisor);
                        adMobOnlyAdapter.initialize(ctx);

                        primaryNetworkAdapter = adMobOnlyAdapter;
                        break;
                    default:
                        //goes no further
                        return;
                }

                //make this the initial state
                setVisibility(GONE);
                //tell it we are ready
                changeState(BlendAdState.INITIALIZED);
                //request an initial fill
                requestRefresh();
            }
        }
    }

    public void requestRefresh(){
        // Ignored before initialization, after destruction or while a primary request is pending,
        // so repeated calls do not stack requests.
        if(!isState(BlendAdState.UNINITIALIZED) && !isState(BlendAdState.DESTROYED) && !isState(BlendAdState.REQUESTING_PRIMARY) && primaryNetworkAdapter != null){

            // Leaving backfill drops the pending reclaim, stops the backfill and detaches its
            // listener before the primary is asked again.
            if(isState(BlendAdState.BACKFILL_ACTIVE) || isState(BlendAdState.REQUESTING_BACKFILL)){
                //cancel any reclaims
                if(primaryReclaimTask != null){
                    primaryReclaimTask.cancel(false);
                    primaryReclaimTask = null;
                }
                //stop the backfill adapter and remove its listener
                if(backfillNetworkAdapter != null){
                    backfillNetworkAdapter.stop();
                    backfillNetworkAdapter.setFillListener(null);
                }
            }

            // The state changes before the post, so a second call made in the meantime is ignored
            // by the guard above.
            changeState(BlendAdState.REQUESTING_PRIMARY);

            // The primary is asked again by resetting its refresh interval to 15. The call is
            // posted to uiHandler, so it runs on the handler's thread even when requestRefresh is
            // called from the reclaim executor.
            primaryRequestRunnable = new Runnable(){
                @Override
                public void run(){
                    primaryNetworkAdapter.changeRefreshInterval(BlendAdFrame.DEFAULT_BACKFILL_TIMESLOT);
                }
            };

            uiHandler.post(primaryRequestRunnable);
        }
    }

    /**
     * Only the comparison runs on the caller's thread. Removing the old view and adding the new
     * one, centred and filling the frame, happen later on uiHandler.
     */
    private void replaceViewIfNecessary(final AdNetworkAdapter nextAdapter){
        if(currentView == null || !currentView.equals(nextAdapter.getAdView())){

            uiHandler.post(new Runnable(){
                @Override
                public void run(){
                    if(currentView != null){
                        currentView.setVisibility(GONE);
                        removeView(currentView);
                    }
                    currentView = nextAdapter.getAdView();
                    currentView.setVisibility(VISIBLE);
                    final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
                    addView(currentView,params);
                    invalidate();
                }
            });
        }

    }

    /**
     * Both listeners are created on first use and reused afterwards, so adapters always get the
     * same instance.
     */
    public BackFillListener getBackFillListener(){
        if(backFillListener == null){
            backFillListener = new BackFillListener(this);
        }
        return backFillListener;
    }

    public PrimaryFillListener getPrimaryFillListener(){
        if(primaryFillListener == null){
            primaryFillListener = new PrimaryFillListener(this);
        }
        return primaryFillListener;
    }

    /**
     * A hidden window counts as an incidental hide unless the frame is already HIDDEN. A shown
     * window only undoes an incidental hide, so an explicit hide stays in place.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if(visibility == VISIBLE && isState(BlendAdState.INCEDENTALLY_HIDDEN)){
            onReveal(true);
        } else if(visibility != VISIBLE && !isState(BlendAdState.HIDDEN)){
            onHide(true);
        }
    }

    /**
     * Reattaching only undoes an incidental hide.
     */
    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();

        if(isState(BlendAdState.INCEDENTALLY_HIDDEN)){
            onReveal(true);
        }

    }

    /**
     * Detaching counts as an incidental hide unless the frame is already explicitly HIDDEN.
     */
    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();

        if(!isState(BlendAdState.HIDDEN))    {
            onHide(true);
        }
    }

    /**
     * Going from VISIBLE to anything else is an explicit hide, and going from any other value to
     * VISIBLE is an explicit reveal. Going from INVISIBLE to GONE triggers neither.
     */
    @Override
    public void setVisibility(int visibility) {
        final int originalVis = getVisibility();
        super.setVisibility(visibility);

        if(originalVis != visibility){
            if(originalVis == VISIBLE){
                onHide(false);
            } else if(visibility == VISIBLE) {
                onReveal(false);
            }
        }
    }

    /**
     * Lets callers bring the frame back after an explicit hide, but only once some fill has
     * arrived.
     */
    public void showIfPopulated(){
        if(hasBeenPopulated){
            setVisibility(VISIBLE);
        }
    }

    /**
     * SLEEPING keeps its state. Otherwise an incidental hide becomes INCEDENTALLY_HIDDEN unless
     * the frame is already HIDDEN, and an explicit hide sets HIDDEN. Past the guard, both adapters
     * are stopped in every case.
     */
    private synchronized void onHide(boolean incidental){
        if(!isState(BlendAdState.DESTROYED) && !isState(BlendAdState.UNINITIALIZED) ){
            if(!isState(BlendAdState.SLEEPING)){
                if(incidental && !isState(BlendAdState.HIDDEN)){
                    changeState(BlendAdState.INCEDENTALLY_HIDDEN);
                } else {
                    changeState(BlendAdState.HIDDEN);
                }
            }

            if (primaryNetworkAdapter != null){
                primaryNetworkAdapter.stop();
            }
            if (backfillNetworkAdapter != null){
                backfillNetworkAdapter.stop();
            }
        }
    }

    /**
     * A pause counts as incidental, so the matching resume can undo it; a resume cannot undo an
     * explicit setVisibility hide.
     */
    public void onParentActivityPause(){
        onHide(true);
    }

    public void onParentActivityResume(){
        onReveal(true);
    }

    /**
     * Cleans up any resources allocated by the BlendAdFrame. This method should generally be
     * called whenever any parent Activity is destroyed.
     *
     */
    public synchronized void onParentActivityDestroyed(){

        // Set first, so fill callbacks, refreshes and hide or reveal calls that arrive later are
        // rejected by their state checks.
        changeState(BlendAdState.DESTROYED);

        if(primaryRequestRunnable != null){
            uiHandler.removeCallbacks(primaryRequestRunnable);
        }

        removeAllViews();

        // destroy() is called only on adapters that are AdFrame instances.
        if(primaryNetworkAdapter instanceof AdFrame){
            ((AdFrame)primaryNetworkAdapter).destroy();
        }

        if(backfillNetworkAdapter instanceof AdFrame){
            ((AdFrame)backfillNetworkAdapter).destroy();
        }

        if(executorService != null){
            // A pending reclaim is dropped; once shut down, scheduling or submitting a reclaim
            // throws RejectedExecutionException.
            executorService.shutdownNow();
        }
    }

    /**
     * For example, HIDDEN followed by onParentActivityResume does nothing, while HIDDEN followed
     * by setVisibility(VISIBLE) moves to IDLE and then either runs the missed reclaim on the
     * executor or asks the primary for a new fill.
     */
    private synchronized void onReveal(boolean incidental){

        if(!isState(BlendAdState.DESTROYED) && !isState(BlendAdState.UNINITIALIZED) && (!incidental || !isState(BlendAdState.HIDDEN))){
            if(isState(BlendAdState.HIDDEN) || isState(BlendAdState.INCEDENTALLY_HIDDEN) || isState(BlendAdState.SLEEPING)){
                changeState(BlendAdState.IDLE);

                if(primaryReclaimMissed){
                    executorService.submit(RECLAIM_RUNNABLE);
                } else {
                    requestRefresh();
                }

            }
        }
    }

    private void changeState(BlendAdState newState){
        this.state = newState;
    }

    private boolean isState(BlendAdState expectedState){
        return this.state.equals(expectedState);
    }


    /**
     * Fires 15 seconds after a primary failure, or right away on a reveal after a missed run. It
     * holds the frame weakly so a queued task does not keep the frame alive.
     */
    private static class ReclaimRunnable implements Runnable{
        WeakReference<BlendAdFrame> wFrame = null;

        public ReclaimRunnable(BlendAdFrame frame){
            wFrame = new WeakReference<>(frame);
        }

        @Override
        public void run(){

            final BlendAdFrame frame = wFrame.get();

            if(frame != null){
                // Cleared first and set again below if the frame is hidden, so the reclaim waits
                // for the next reveal.
                frame.primaryReclaimMissed = false;

                if(!frame.isState(BlendAdState.HIDDEN) && !frame.isState(BlendAdState.INCEDENTALLY_HIDDEN)){

                    // Asks the primary again unless it has already filled; requestRefresh itself
                    // ignores the call while a request is pending or after destruction.
                    if(!frame.isState(BlendAdState.PRIMARY_ACTIVE)){
                        frame.requestRefresh();
                    }
                } else {
                    frame.primaryReclaimMissed = true;
                }

            }
        }
    }

    /**
     * Successes count only while a primary request is pending, and failures only while the primary
     * is pending or showing. Results arriving after a switch to backfill are therefore dropped.
     */
    private static class PrimaryFillListener implements AdFillListener {

        WeakReference<BlendAdFrame> wFrame = null;

        public PrimaryFillListener(BlendAdFrame frame){
            wFrame = new WeakReference<>(frame);
        }

        @Override
        public void adFillSuccess(AdNetworkAdapter adapter) {

            final BlendAdFrame frame = wFrame.get();
            if(frame != null && frame.isState(BlendAdState.REQUESTING_PRIMARY)){

                frame.hasBeenPopulated = true;
                frame.changeState(BlendAdState.PRIMARY_ACTIVE);

                // Cancels a reclaim that may still be queued from an earlier failure, so it cannot
                // restart the request after this fill.
                if(frame.primaryReclaimTask != null){
                    frame.primaryReclaimTask.cancel(false);
                    frame.primaryReclaimTask = null;
                }
                //make it visible!
                if(frame.getVisibility() != VISIBLE){
                    // By the time this runs the state is normally PRIMARY_ACTIVE, so the onReveal
                    // that setVisibility triggers does not request again.
                    frame.post(new Runnable(){
                        public void run(){
                            frame.setVisibility(VISIBLE);
                        }
                    });
                }
                frame.replaceViewIfNecessary(adapter);
            }
        }

        @Override
        public void adFillFailure(AdNetworkAdapter adapter) {

            final BlendAdFrame frame = wFrame.get();
            // On primary failure the slot goes to backfill and a reclaim is scheduled for 15
            // seconds later; without backfill the frame waits for the primary's next fill.
            if(frame != null  && (frame.isState(BlendAdState.REQUESTING_PRIMARY) || frame.isState(BlendAdState.PRIMARY_ACTIVE))){

                if(frame.backfillNetworkAdapter != null){

                    // The listener is attached before start so the backfill's first result reaches
                    // BackFillListener. The primary is stopped before the backfill starts.
                    frame.backfillNetworkAdapter.setFillListener(frame.getBackFillListener());
                    frame.primaryNetworkAdapter.stop();
                    frame.changeState(BlendAdState.REQUESTING_BACKFILL);
                    frame.backfillNetworkAdapter.start(-1);

                    // The handle is kept so a primary success or a new refresh can cancel the
                    // reclaim.
                    frame.primaryReclaimTask = frame.executorService.schedule(frame.RECLAIM_RUNNABLE, DEFAULT_BACKFILL_TIMESLOT, TimeUnit.SECONDS);
                } else {
                    // Moving from PRIMARY_ACTIVE back to REQUESTING_PRIMARY means the primary's
                    // next success is accepted again, while requestRefresh calls are ignored until
                    // then.
                    frame.changeState(BlendAdState.REQUESTING_PRIMARY);
                }
            }
        }
    }

    /**
     * Backfill results count only in the backfill states; the reclaim scheduled at failure still
     * hands the slot back to the primary after 15 seconds.
     */
    private static class BackFillListener implements AdFillListener {

        WeakReference<BlendAdFrame> wFrame = null;

        public BackFillListener(BlendAdFrame frame){
            wFrame = new WeakReference<>(frame);
        }

        @Override
        public void adFillSuccess(AdNetworkAdapter adapter) {

            final BlendAdFrame frame = wFrame.get();
            if(frame != null && frame.isState(BlendAdState.REQUESTING_BACKFILL)){

                frame.hasBeenPopulated = true;
                frame.changeState(BlendAdState.BACKFILL_ACTIVE);

                //make it visible!
                if(frame.getVisibility() != VISIBLE){
                    frame.post(new Runnable(){
                        public void run(){
                            frame.setVisibility(VISIBLE);
                        }
                    });
                }
                //make the fill visible if necessary
                frame.replaceViewIfNecessary(frame.backfillNetworkAdapter);
            }
        }

        @Override
        public void adFillFailure(AdNetworkAdapter adapter) {

            final BlendAdFrame frame = wFrame.get();
            if((frame != null) && (frame.isState(BlendAdState.REQUESTING_BACKFILL) || frame.isState(BlendAdState.BACKFILL_ACTIVE))){
                // The current view stays in place and the reclaim stays queued; IDLE lets both the
                // reclaim and requestRefresh retry the primary.
                frame.changeState(BlendAdState.IDLE);
            }
        }
    }
}
