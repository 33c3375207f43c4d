/*
 * Shows one article as a page: a title, an ArticleTextView body and an optional thumbnail frame
 * with video or multi-photo overlays. The four-argument constructor inflates the layout, looks up
 * the child views and, for a non-null article, fills them through updateArticle; setArticle
 * repeats that fill only when the article changes. Font size requests go to the ArticleTextView,
 * which saves the size in shared preferences, with FONT_SIZES mapping sizes to indexes. After each
 * load, the first dispatchDraw starts MetricsService once with the category ids and the article
 * title.
 */
package com.obdaro.android.mln.articles;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.images.ObdaRoImageService;
import com.obdaro.android.mln.metrics.MetricsService;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class FixedArticlePage extends FrameLayout {

    private static final String TAG = FixedArticlePage.class.getSimpleName();

    /**
     * Must stay sorted ascending, since getIndexForFontSize binary-searches it.
     */
    private static final int[] FONT_SIZES = {14, 16, 18, 20, 22};

    /**
     * Size requested from the image service; half of it goes to ArticleTextView as the text
     * reserve, where 120 plus 8 padding gives 128, then scaled by screen density in its onMeasure.
     */
    private static final int THUMB_WIDTH = 240;
    private static final int THUMB_HEIGHT = THUMB_WIDTH;

    private Article mArticle = null;
    private TextView mTitleView = null;
    private ArticleTextView mArticleTextView = null;
    private WebImageView mArticleImageView = null;
    private FrameLayout mArticleImageFrame = null;
    private View mVideoOverlay = null;
    private View mPhotoOverlay = null;

    private String mCatId = null;
    private String mSubCatId = null;

    /**
     * Guards the once-per-article metric in dispatchDraw; updateArticle replaces it on each load.
     */
    private AtomicBoolean metricSubmitted = new AtomicBoolean( false );

    /**
     * Only inflates the layout; the child view fields stay null, as only the four-argument
     * constructor looks them up.
     */
    public FixedArticlePage( Context context ) {
        super( context );

        LayoutInflater.from( context ).inflate( R.layout.article_page, this, true );
    }

    public FixedArticlePage( final Context context, String categoryId, String subcategoryId, Article article ) {
        super( context );

        mArticle = article;
        mCatId = categoryId;
        mSubCatId = subcategoryId;
        LayoutInflater.from( context ).inflate( R.layout.article_page, this, true );

        mTitleView = (TextView) findViewById( R.id.titleComponent );
        mArticleTextView = (ArticleTextView) findViewById( R.id.articleTextComponent );
        mArticleImageView = (WebImageView) findViewById( R.id.articleImage );
        mArticleImageFrame = (FrameLayout) findViewById( R.id.articleImageFrame );
        mVideoOverlay = findViewById(R.id.videoIconOverlay);
        mPhotoOverlay = findViewById(R.id.multiPhotoIconOverlay);

        mArticleImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads mArticle when clicked, so after setArticle the click follows the current
                // article.
                Optional<Intent> optIntent = Article.getArticleInteractionIntent(context, mArticle);
                if (optIntent.isPresent()) {
                    context.startActivity(optIntent.get());
                }
            }
        });

        if ( mArticle != null ) {
            updateArticle();
        }
    }

    public void increaseFontSize() {
        this.mArticleTextView.increaseFontSize();
    }


    public void decreaseFontSize() {
        this.mArticleTextView.decreaseFontSize();
    }


    public void setFontSizeIndex( int index ) {
        // Clamps the index into the array, so -3 picks 14 and 9 picks 22.
        int safeSize = Math.min(
            Math.max( 0, index ),
            FONT_SIZES.length - 1
        );
        mArticleTextView.setTextSize( FONT_SIZES[safeSize] );
    }


    public int getFontSizeIndex() {
        return getIndexForFontSize( mArticleTextView.getTextSize() );
    }


    /**
     * For a missing size returns its insertion point: binarySearch gives -(insertion point) - 1,
     * so 17 yields -3, then abs(-2) = 2, the index of 18. A size above 22 yields 5, one past the
     * end, which setFontSizeIndex clamps to 4.
     */
    public static int getIndexForFontSize( int size ) {
        int index = Arrays.binarySearch( FONT_SIZES, size );

        if ( index < 0 ) {
            index = Math.abs( index + 1 );
        }

        return index;
    }


    public void setArticle( Article article ) {

        // Reloads only for an article that differs by equals; while none is set, any call loads.
        if ( mArticle == null || !mArticle.equals( article ) ) {
            mArticle = article;
            mArticleImageView.reset();
            updateArticle();
        }
    }


    /**
     * Needs mArticle non-null. The text view's setArticle runs first: it flags its layouts for
     * rebuild and requests layout, so the setThumbnailReserveSize calls below, which flag nothing
     * themselves, are picked up in that pending measure pass.
     */
    private void updateArticle() {

        mTitleView.setText( mArticle.getTitle() );
        mArticleTextView.setArticle( mArticle, true );

        final ObdaRoImageService.Config config = new ObdaRoImageService.Config();
        config.service = ObdaRoImageService.Service.ASPECTFILL;
        config.width = THUMB_WIDTH;
        config.height = THUMB_HEIGHT;

        String imgUrl = mArticle.getThumbnailUrl();

        if ( imgUrl != null ) {

            // Specify the size for thumbnail reservation and set the image url
            mArticleTextView.setThumbnailReserveSize( THUMB_WIDTH / 2, THUMB_HEIGHT / 2 );
            final String modUrl =
                    ObdaRoImageService.getImageServiceUrl(this.getContext(), imgUrl, config);
            mArticleImageFrame.setVisibility( View.VISIBLE );
            mArticleImageView.setVisibility( View.VISIBLE );
            mArticleImageView.setImageUrl( modUrl );
            mArticleImageView.loadImage();

            // Multimedia wins over multiple images; INVISIBLE overlays keep their space in the
            // frame.
            if (mArticle.hasMultimedia()) {
                this.mPhotoOverlay.setVisibility(View.INVISIBLE);
                this.mVideoOverlay.setVisibility(View.VISIBLE);
            } else if (mArticle.hasMultipleImages()) {
                this.mPhotoOverlay.setVisibility(View.VISIBLE);
                this.mVideoOverlay.setVisibility(View.INVISIBLE);
            } else {
                this.mPhotoOverlay.setVisibility(View.INVISIBLE);
                this.mVideoOverlay.setVisibility(View.INVISIBLE);
            }
        } else if (mArticle.hasMultimedia()) {
            // Specify the size for thumbnail reservation and show the placeholder image
            mArticleTextView.setThumbnailReserveSize( THUMB_WIDTH / 2, THUMB_HEIGHT / 2 );
            mArticleImageFrame.setVisibility( View.VISIBLE );
            mArticleImageView.setVisibility( View.VISIBLE );
            this.mPhotoOverlay.setVisibility(View.INVISIBLE);
            this.mVideoOverlay.setVisibility(View.VISIBLE);
            mArticleImageView.setNoImageDrawable(R.drawable.frontpage_tile_noimage);
        } else {
            mArticleTextView.setThumbnailReserveSize( 0, 0 );
            mArticleImageFrame.setVisibility( View.GONE );
            mArticleImageView.setVisibility( View.GONE );
            this.mPhotoOverlay.setVisibility(View.INVISIBLE);
            this.mVideoOverlay.setVisibility(View.INVISIBLE);
        }

        // A fresh flag lets the next draw report the newly loaded article.
        metricSubmitted = new AtomicBoolean( false );
    }

    @Override
    protected void dispatchDraw( Canvas canvas ) {

        super.dispatchDraw( canvas );

        // The one-argument constructor leaves mArticle null, so such a page never reports.
        if ( mArticle != null ) {

            // getAndSet lets only the first draw after a load send the metric; later redraws find
            // it already true.
            if ( !metricSubmitted.getAndSet( true ) ) {

                Context context = getContext();
                Intent intent = new Intent( context, MetricsService.class );
                intent.putExtra( MetricsService.EXTRA_METRIC_TYPE, MetricsService.METRIC_TYPE_MLN );
                intent.putExtra( MetricsService.EXTRA_MLN_CAT_ID, mCatId );
                intent.putExtra( MetricsService.EXTRA_MLN_SUBCAT_ID, mSubCatId );
                intent.putExtra( MetricsService.EXTRA_MLN_ARTICLE_LINK, mArticle.getTitle() );

                context.startService( intent );
            }
        }
    }
}
