/*
 * A scrolling page that shows one article: its title, its body in an ArticleTextView, and, when
 * there is something to show, a thumbnail with a video or multi-photo overlay icon. The
 * four-argument constructor inflates the layout, looks up the child views, makes a thumbnail tap
 * open the article's interaction intent, and renders through updateArticle. setArticle renders
 * again only when the article differs from the current one. Text size is read and written as an
 * index into a fixed size table. When the page is shown it starts the metrics service once per
 * rendered article, guarded by a flag that updateArticle replaces.
 */
package com.obdaro.android.mln.articles;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdaro.android.common.images.WebImageView;
import com.obdaro.android.mln.R;
import com.obdaro.android.mln.ads.VisibilityStateListener;
import com.obdaro.android.mln.content.Article;
import com.obdaro.android.mln.images.ObdaRoImageService;
import com.obdaro.android.mln.metrics.MetricsService;
import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class ScrollableArticlePage extends ScrollView implements VisibilityStateListener
{

    @SuppressWarnings("unused")
    private static final String TAG = ScrollableArticlePage.class.getSimpleName();

    /**
     * Size requested from the image service for the thumbnail; the text view separately reserves
     * 120 by 120 for the image area.
     */
    private static final int THUMB_WIDTH = 240;
    private static final int THUMB_HEIGHT = 240;
    /**
     * Must stay in ascending order, because getIndexForFontSize binary-searches it.
     */
    private static final int[] FONT_SIZES = {14, 16, 18, 20, 22};

    private Article mArticle;

    private TextView mTitleView;
    private ArticleTextView mArticleTextView;
    private WebImageView mArticleImageView;
    private FrameLayout mArticleImageFrame;
    private String mCatId;
    private String mSubCatId;
    private View mVideoOverlay, mPhotoOverlay;

    /**
     * Set on the first onShown for the current article, and replaced with a fresh false flag by
     * each updateArticle, so a newly set article is counted again.
     */
    private AtomicBoolean metricSubmitted;

    /**
     * Only inflates the layout; all view fields stay null, since only the four-argument
     * constructor looks them up.
     */
    public ScrollableArticlePage(Context context)
    {
        super(context);
        mArticle = null;
        mTitleView = null;
        mArticleTextView = null;
        mArticleImageView = null;
        mArticleImageFrame = null;
        mVideoOverlay = null;
        mPhotoOverlay = null;
        mCatId = null;
        mSubCatId = null;
        metricSubmitted = new AtomicBoolean(false);

        LayoutInflater.from(context).inflate(R.layout.article_page, this, true);
    }

    public ScrollableArticlePage(final Context context, String catId, String subCatId, Article article)
    {
        super(context);
        mArticle = null;
        mTitleView = null;
        mArticleTextView = null;
        mArticleImageView = null;
        mArticleImageFrame = null;
        mVideoOverlay = null;
        mPhotoOverlay = null;
        mCatId = null;
        mSubCatId = null;
        metricSubmitted = new AtomicBoolean(false);

        mArticle = article;
        mCatId = catId;
        mSubCatId = subCatId;

        LayoutInflater.from(context).inflate(R.layout.article_page, this, true);

        mTitleView = (TextView) findViewById(R.id.titleComponent);
        mArticleTextView = (ArticleTextView) findViewById(R.id.articleTextComponent);
        mArticleImageView = (WebImageView) findViewById(R.id.articleImage);
        mArticleImageFrame = (FrameLayout) findViewById(R.id.articleImageFrame);
        mVideoOverlay = findViewById(R.id.videoIconOverlay);
        mPhotoOverlay = findViewById(R.id.multiPhotoIconOverlay);

        // mArticle is read at click time, so the listener follows articles set later through
        // setArticle; nothing starts when no intent is returned.
        mArticleImageView.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                final Optional<Intent> optIntent = Article.getArticleInteractionIntent(context, mArticle);
                if (optIntent.isPresent())
                {
                    context.startActivity(optIntent.get());
                }
            }
        });

        // A null article leaves the page blank until setArticle supplies one.
        if (mArticle != null)
            updateArticle();
    }

    public void increaseFontSize()
    {
        mArticleTextView.increaseFontSize();
    }

    public void decreaseFontSize()
    {
        mArticleTextView.decreaseFontSize();
    }

    public void setFontSizeIndex(int i)
    {
        // Clamps to the table's range, for example -3 becomes 0 and 9 becomes 4, which is 22.
        i = Math.min(Math.max(0, i), FONT_SIZES.length - 1);

        mArticleTextView.setTextSize(FONT_SIZES[i]);
    }

    public int getFontSizeIndex()
    {
        return getIndexForFontSize(mArticleTextView.getTextSize());
    }

    public static int getIndexForFontSize(int size)
    {
        // Sizes between entries map to the next larger one: for 17, binarySearch returns -3, and
        // |-3 + 1| gives 2, which is 18. A size above 22 gives 5, one past the last index.
        int index = Arrays.binarySearch(FONT_SIZES, size);
        if (index < 0)
        {
            // Not found: use the insertion point.
            index = Math.abs(index + 1);
        }
        return index;
    }

    public void setArticle(Article article)
    {
        // equals is only called on a non-null current article; passing the same article again
        // skips the image reset and reload.
        if ( mArticle == null || !mArticle.equals(article))
        {
            mArticle = article;
            // Clears the previous article's image before the new one is requested.
            mArticleImageView.reset();
            updateArticle();
        }
    }

    private void updateArticle()
    {
        mTitleView.setText(mArticle.getTitle());
        mArticleTextView.setArticle(mArticle, true);

        ObdaRoImageService.Config config = new ObdaRoImageService.Config();
        config.service = ObdaRoImageService.Service.ASPECTFILL;
        config.width = THUMB_WIDTH;
        config.height = THUMB_HEIGHT;

        final String imgUrl = mArticle.getThumbnailUrl();
        // The raw URL is rewritten into a 240 by 240 aspect-fill request; for the overlay,
        // multimedia is checked before multiple images.
        if (imgUrl != null)
        {
            mArticleTextView.setThumbnailReserveSize(120, 120);
            final String modUrl = ObdaRoImageService.getImageServiceUrl(getContext(), imgUrl, config);
            mArticleImageFrame.setVisibility(View.VISIBLE);
            mArticleImageView.setVisibility(View.VISIBLE);
            mArticleImageView.setImageUrl(modUrl);
            mArticleImageView.loadImage();
            if(mArticle.hasMultimedia())
            {
                mPhotoOverlay.setVisibility(View.INVISIBLE);
                mVideoOverlay.setVisibility(View.VISIBLE);
            }
            else if(mArticle.hasMultipleImages())
            {
                mPhotoOverlay.setVisibility(View.VISIBLE);
                mVideoOverlay.setVisibility(View.INVISIBLE);
            }
            else
            {
                mPhotoOverlay.setVisibility(View.INVISIBLE);
                mVideoOverlay.setVisibility(View.INVISIBLE);
            }
        }
        else if (mArticle.hasMultimedia())
        {
            mArticleTextView.setThumbnailReserveSize(120, 120);
            mArticleImageFrame.setVisibility(View.VISIBLE);
            mArticleImageView.setVisibility(View.VISIBLE);
            mPhotoOverlay.setVisibility(View.INVISIBLE);
            mVideoOverlay.setVisibility(View.VISIBLE);
            mArticleImageView.setNoImageDrawable(R.drawable.frontpage_tile_noimage);
        }
        else
        {
            // Reserving nothing lets the text use the space the GONE image frame would have taken.
            mArticleTextView.setThumbnailReserveSize(0, 0);
            mArticleImageFrame.setVisibility(View.GONE);
            mArticleImageView.setVisibility(View.GONE);
            mPhotoOverlay.setVisibility(View.INVISIBLE);
            mVideoOverlay.setVisibility(View.INVISIBLE);
        }

        metricSubmitted = new AtomicBoolean(false);
    }

    @Override
    public void onShown()
    {
        // getAndSet checks and marks in one step, so repeated onShown calls send at most one
        // metric per flag.
        if (mArticle != null && !metricSubmitted.getAndSet(true))
        {
            Context context = getContext();
            Intent service = new Intent(context, MetricsService.class);
            service.putExtra(MetricsService.EXTRA_METRIC_TYPE, MetricsService.METRIC_TYPE_MLN);
            service.putExtra(MetricsService.EXTRA_MLN_CAT_ID, mCatId);
            service.putExtra(MetricsService.EXTRA_MLN_SUBCAT_ID, mSubCatId);
            // The title is what goes in the article link extra.
            service.putExtra(MetricsService.EXTRA_MLN_ARTICLE_LINK, mArticle.getTitle());
            context.startService(service);
        }
    }

    @Override
    public void onHidden()
    {
    }
}
