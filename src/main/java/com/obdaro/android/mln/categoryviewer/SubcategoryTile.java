/*
 * A checkable tile that shows one subcategory's title and image and marks selection by animating a
 * highlight view behind the title. setSubcategoryData finds the child views on its first call and
 * snaps the highlight to the selected or unselected alpha at once. It reloads the text and image
 * only when the subcategory ID differs from the one held weakly. setChecked fades the highlight
 * over 700 ms, stretching it upward from its bottom edge to a fixed density-scaled height, or
 * shrinking it back. onMeasure sizes the highlight to the title once per binding and reads the
 * child views, so setSubcategoryData must run before the tile is first measured.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.Subcategory;
import com.obdaro.android.mln.images.ObdaRoImageService;

import java.lang.ref.WeakReference;

public class SubcategoryTile extends FrameLayout implements Checkable {

    private static final String TAG = SubcategoryTile.class.getSimpleName();

    /**
     * Passed as the requested width and height when the image service URL is built for the tile
     * image.
     */
    private static final int CELL_MAX_WIDTH = 450, CELL_MAX_HEIGHT = 375;

    public TextView mStoryTitleView;
    public WebImageView mStoryImageView;

    public View mSelectionHighlight;


    /**
     * Held weakly and compared by ID, so binding the same subcategory again skips the image
     * reload; once the referent is collected, get() returns null and the next bind reloads.
     */
    public WeakReference<Subcategory> wSubcategory;


    /**
     * While true, setChecked still records the new state but plays no animation.
     */
    public boolean animatingChange;


    /**
     * -1 means the highlight has not been sized for the current data; onMeasure then sets it to
     * the title's measured height.
     */
    private int mHighlightLowHeight = -1;
    /**
     * Y scale the highlight was last stretched to; playUnselectedAnimation shrinks from this
     * value, and each bind resets it to 1.
     */
    private float currentYScale = 1.0f;

    private static final int DEFAULT_ANIMATION_DURATION = 700;
    /**
     * In dp; playSelectedAnimation multiplies it by the display density to get pixels.
     */
    private static final int HIGHLIGHT_MAX_HEIGHT = 49;
    private static final float UNSELECTED_ALPHA = 0.75f, SELECTED_ALPHA = 0.90f;

    public SubcategoryTile(Context context) {
        super(context);
    }

    public SubcategoryTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubcategoryTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The scale step is added only when the highlight was stretched, and pivots on the bottom edge
     * (y pivot 1.0 of self) so the top comes down; fillAfter keeps the faded end state once the
     * animation stops.
     */
    private void playUnselectedAnimation(int duration) {
        AnimationSet set = new AnimationSet(true);

        if (currentYScale > 1.0f) {
            Animation scale = new ScaleAnimation(1.0f, 1.0f, currentYScale, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
            set.addAnimation(scale);
        }

        Animation alpha = new AlphaAnimation(SELECTED_ALPHA, UNSELECTED_ALPHA);
        set.addAnimation(alpha);

        set.setDuration(duration);
        set.setFillAfter(true);

        mSelectionHighlight.startAnimation(set);
    }

    private void playSelectedAnimation(int duration) {
        // Before the first layout getHeight() is 0, so the larger of the measured and laid-out
        // heights is used.
        int curHighlightHeight = Math.max(mSelectionHighlight.getMeasuredHeight(), mSelectionHighlight.getHeight());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float densityFactor = metrics.density;

        // For example, at density 2.0 the target is 49 * 2.0 = 98 px.
        int destHighlightHeight = (int) (HIGHLIGHT_MAX_HEIGHT * densityFactor);

        AnimationSet set = new AnimationSet(true);

        // Differences of 2 px or less are not worth scaling. For example, a 40 px highlight with a
        // 98 px target gives currentYScale = 98 / 40 = 2.45.
        if (Math.abs(destHighlightHeight - curHighlightHeight) > 2) {
            currentYScale = (float) destHighlightHeight / (float) curHighlightHeight;
            Animation scale = new ScaleAnimation(1.0f, 1.0f, 1.0f, currentYScale, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
            set.addAnimation(scale);
        }

        Animation alpha = new AlphaAnimation(UNSELECTED_ALPHA, SELECTED_ALPHA);
        set.addAnimation(alpha);

        set.setDuration(duration);
        set.setFillAfter(true);

        mSelectionHighlight.startAnimation(set);
    }

    public void setSubcategoryData(Subcategory subcategory, boolean isSelected) {
        if (subcategory != null) {
            if (mStoryTitleView == null) {
                mStoryTitleView = (TextView) findViewById(R.id.itemTitle);
                mStoryImageView = (WebImageView) findViewById(R.id.itemImage);
                mSelectionHighlight = findViewById(R.id.textBackground);
            }
            // Read before the state is reset, so the ID check below compares against the
            // previously bound subcategory.
            final Subcategory existing = wSubcategory == null ? null : wSubcategory.get();

            // Both are reset so the next onMeasure resizes the highlight and no stretch from the
            // earlier data carries over.
            mHighlightLowHeight = -1;
            currentYScale = 1.0f;

            // Assigned directly instead of through setChecked, so binding never plays the 700 ms
            // transition.
            mIsChecked = isSelected;
            // Drops any fill-after state from an earlier animation before the new one starts.
            mSelectionHighlight.clearAnimation();
            if (isSelected) {
                // A zero-duration alpha with fillAfter jumps straight to the final alpha and holds
                // it.
                AlphaAnimation selected = new AlphaAnimation(1.0f, SELECTED_ALPHA);
                selected.setFillAfter(true);
                selected.setDuration(0);
                mSelectionHighlight.startAnimation(selected);
            } else {
                AlphaAnimation unselected = new AlphaAnimation(1.0f, UNSELECTED_ALPHA);
                unselected.setFillAfter(true);
                unselected.setDuration(0);
                mSelectionHighlight.startAnimation(unselected);
            }

            //if this is new data then load it into the views
            if (existing == null || !existing.getId().equals(subcategory.getId())) {
                // Cleared before loading so the previous subcategory's image is not left showing.
                mStoryImageView.reset();

                // The name is shown plainly unless the app is in test mode and the subcategory is
                // not live; in that case it gets a trailing asterisk.
                if (subcategory.isLive() || !MobileLocalNews.inTestMode()) {
                    mStoryTitleView.setText(subcategory.getName());
                } else {
                    mStoryTitleView.setText(subcategory.getName() + "*");
                }

                String imgUrl = subcategory.getImageUrl();
                if (imgUrl != null) {
                    //set up the options for resizing

                    ObdaRoImageService.Config config = new ObdaRoImageService.Config();
                    // Requests an aspect-fill crop sized to the cell maximums rather than the full
                    // source image.
                    config.service = ObdaRoImageService.Service.ASPECTFILL;
                    config.height = CELL_MAX_HEIGHT;
                    config.width = CELL_MAX_WIDTH;

                    String modUrl = ObdaRoImageService.getImageServiceUrl(getContext(), imgUrl, config);
                    mStoryImageView.setImageUrl(modUrl);
                    mStoryImageView.loadImage();

                } else {
                    // A subcategory without an image URL gets the fixed no-image drawable.
                    mStoryImageView.setNoImageDrawable(R.drawable.frontpage_tile_noimage);
                }

                // Stored only when the data changed, which is the reference the next bind compares
                // against.
                wSubcategory = new WeakReference<Subcategory>(subcategory);
            }
        }
    }

    /**
     * Package-private, and written directly by setSubcategoryData as well as by setChecked.
     */
    boolean mIsChecked = false;

    @Override
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Calls with an unchanged state do nothing, so repeated calls do not restart the
        // animation.
        if (checked != mIsChecked) {
            mIsChecked = checked;
            if (!animatingChange) {
                if (mIsChecked) {
                    playSelectedAnimation(DEFAULT_ANIMATION_DURATION);
                } else {
                    playUnselectedAnimation(DEFAULT_ANIMATION_DURATION);
                }
            }
        }
    }

    @Override
    public void toggle() {
        setChecked(!mIsChecked);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs once per binding: setSubcategoryData sets this field back to -1.
        if (mHighlightLowHeight == -1) {
            mHighlightLowHeight = mStoryTitleView.getMeasuredHeight();
            LayoutParams params = (LayoutParams) mSelectionHighlight.getLayoutParams();
            params.height = mHighlightLowHeight;
            mSelectionHighlight.setLayoutParams(params);
            // The highlight is measured again so its new height counts in this pass.
            measureChildWithMargins(mSelectionHighlight, widthMeasureSpec, 0, heightMeasureSpec, 0);

            // A tile bound as selected gets no animation while binding, so its stretched state is
            // restored here with zero duration.
            if (mIsChecked) {
                playSelectedAnimation(0);
            }

        }

    }

}
