package com.obdaro.android.mln.articles;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.content.Article;

/**
 * \Class ArticleTextView
 * 
 * An alternate version of TextView that contains features customized for
 * handling the way that obdaro lays out articles. In particular, article
 * dateline, byline, and body text are all here, and the byline starts off as
 * reserving only partial width and continues on as full width display once the
 * thumbnail height is exceeded.
 * 
 */
public class ArticleTextView extends View {
    private static final String TAG = ArticleTextView.class.getSimpleName();
    public static final String TEXT_SIZE_PREF = TAG + ".TEXT_SIZE_PREF";
    private static final boolean DEBUG = false;

    // Inserted between the byline and the article content so they render as
    // separate paragraphs
    public static final String PARAGRAPH_HTML_ELEMENT = "<p>";

    //
    // Default size and padding of the thumbnail that will be placed over this
    // view.
    private static final int DEFAULT_THUMBNAIL_PADDING_HEIGHT = 8;
    private static final int DEFAULT_THUMBNAIL_PADDING_WIDTH = DEFAULT_THUMBNAIL_PADDING_HEIGHT;
    private static final int DEFAULT_THUMBNAIL_HEIGHT = 120;
    private static final int DEFAULT_THUMBNAIL_WIDTH = DEFAULT_THUMBNAIL_HEIGHT;
    private static final int DATELINE_SPACING_HEIGHT = 10;

    private String mInboundArticleText = "";
    private Spannable mSpannedArticleText = null;

    // Space reserved for the thumbnail, including its padding, so that the
    // text does not get drawn underneath it.
    // ///////////////////////////////////////////
    private int mThumbnailReserveWidth;
    private int mThumbnailReserveHeight;
    // ///////////////////////////////////////////

    // Sets aside free space for posting up the article dateline
    private TextPaint mDatelineTextPaint;
    private Layout mDatelineLayout;
    private int mDatelineLayoutHeight = 0;

    private Paint datePaint;
    private Paint leftPaint;
    private Paint bottomPaint;

    // A layout for the text placed beside the reserved thumbnail space.
    private Layout mLeftColumnLayout;
    private int mLeftColumnLayoutHeight = 0;
    private int mLeftColumnCharacterOffset = 0;

    // A layout for the rest of the article text. This continues on directly
    // below mLeftColumnLayout and can expand vertically as needed.
    private Layout mBottomLayout;

    private String mDateText = "";

    // This tells whether we must recalculate text layout placement and size
    private boolean mInvalidatedInternalLayout;
    // The width the current layouts were built for
    private int mLayoutWidth = -1;
    private int mTextSize = 8;

    // Draws down the actual text body on the screen
    private TextPaint mBodyTextPaint;

    // Allows us to switch between vanilla-fied low, medium, high pixel densities
    private float mDensityValue;
    private static final float SPACING_MULTI = 1;

    public static final int DEFAULT_TEXT_SIZE = 16;

    public ArticleTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        final SharedPreferences prefs = MobileLocalNews
                .getSharedPreferences(context);
        this.mTextSize = prefs.getInt(ArticleTextView.TEXT_SIZE_PREF,
                DEFAULT_TEXT_SIZE);

        this.mBodyTextPaint = new TextPaint();
        this.mBodyTextPaint.setAntiAlias(true);

        final Typeface tf = Typeface.SERIF;
        this.mBodyTextPaint.setTypeface(Typeface.SERIF);
        this.mDensityValue = getResources().getDisplayMetrics().density;
        this.mBodyTextPaint.setTextSize(this.mTextSize * this.mDensityValue);
        this.mBodyTextPaint.setColor(Color.BLACK);
        this.mBodyTextPaint.linkColor = 0xFF3E8FC6;

        this.mDatelineTextPaint = new TextPaint();
        this.mDatelineTextPaint.setAntiAlias(true);
        this.mDatelineTextPaint.setTypeface(tf);
        this.mDatelineTextPaint.setTextSize((mTextSize - 4) * mDensityValue);
        this.mDatelineTextPaint.setColor(0xFFA3A3A3);

        setPadding(0, 2, 0, 2);

        // ////////////////////////////////////////////////////////////
        this.mThumbnailReserveHeight = DEFAULT_THUMBNAIL_HEIGHT
                + DEFAULT_THUMBNAIL_PADDING_HEIGHT;
        this.mThumbnailReserveWidth = DEFAULT_THUMBNAIL_WIDTH
                + DEFAULT_THUMBNAIL_PADDING_WIDTH;
        // ///////////////////////////////////////////////////////////
    }

    /**
     * Turns pending HTML into spans, then rebuilds the dateline, left column and bottom layouts
     * only when a setter, a text-size change or a size change has flagged them, or when the width
     * differs from the one they were built for. onDraw and onTouchEvent read the layout fields
     * set here.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, int heightMeasureSpec) {
        // Parsing happens here rather than in the setters. Nulling the raw text marks it consumed,
        // so each setter call is parsed once, not on every measure pass.
        if (this.mInboundArticleText != null) {
            this.mSpannedArticleText = convertArticleText(this.mInboundArticleText);
            this.mInboundArticleText = null;
        }
        final int fullWidth = measureWidth(widthMeasureSpec);
        if (this.mInvalidatedInternalLayout || (fullWidth != this.mLayoutWidth)) {
            this.mLayoutWidth = fullWidth;
            Layout updatedDatelineLayout = null;
            Layout updatedLeftColumnLayout = null;
            Layout updatedBottomColumnLayout = null;
            this.mLeftColumnCharacterOffset = 0;
            // With a reserve, text beside the thumbnail goes in a narrow column and the rest uses
            // the full width. FixedArticlePage always lands here, because even a 0,0 reserve keeps
            // the 8 padding.
            if ((this.mThumbnailReserveHeight > 0)
                    && (this.mThumbnailReserveWidth > 0)) {
                // Reducing the full width so that our second (wrapping) text
                // body
                // does not interact with our thumbnail until the thumbnail
                // height
                // has been passed. This gives it the appearance of wrapping
                // around the thumbnails below.
                int leftColumnWidth = fullWidth
                        - Math.round(this.mThumbnailReserveWidth
                                * mDensityValue);
                // The reserve is in dp. The default 128 dp at density 2.0 is 256 px, so a 720 px
                // view gives a 464 px column. A view narrower than the reserve clamps to 0 instead
                // of going negative.
                if (leftColumnWidth < 0) {
                    leftColumnWidth = 0;
                }

                if ((this.mDateText != null)
                        && (this.mDateText.length() > 0)) {
                    // The dateline sits beside the thumbnail, so it uses the narrow column width.
                    updatedDatelineLayout = new StaticLayout(
                            this.mDateText, this.mDatelineTextPaint,
                            leftColumnWidth, Layout.Alignment.ALIGN_NORMAL, SPACING_MULTI, 0.0f, true
                    );
                } else {
                    updatedDatelineLayout = null;
                }

                if ((this.mSpannedArticleText != null)
                        && (this.mSpannedArticleText.length() > 0)) {

                    //
                    // Constructing the left column of the html/text body,
                    // which is condensed to surround the thumbnail.
                    updatedLeftColumnLayout = new DynamicLayout(
                            this.mSpannedArticleText, this.mBodyTextPaint,
                            leftColumnWidth, Layout.Alignment.ALIGN_NORMAL, SPACING_MULTI, 0.0f, true
                    );

                    // The whole body is first laid out narrow only to measure where its lines pass
                    // the thumbnail's bottom edge.
                    final int leftColumnStartHeight = updatedLeftColumnLayout
                            .getHeight();
                    // The dateline height comes out of the reserve because it sits in the same
                    // band. For example, 128 dp at density 2.0 is 256 px, and a 30 px dateline
                    // plus 20 px spacing leaves 206 px for body lines.
                    int thumbnailReserveHeight = (int)
                            (this.mThumbnailReserveHeight * mDensityValue);

                    // Not all articles will have a dateline value, so
                    // we'll use this as
                    // a calculating gauge for our trigger character
                    // offset.
                    if (updatedDatelineLayout != null) {
                        int dateLineHeight = getDatelineAreaHeight(
                                updatedDatelineLayout);
                        thumbnailReserveHeight -= dateLineHeight;
                    }

                    // If the narrow layout already fits within the reserve, it stays the only body
                    // layout and no bottom layout is made.
                    if (leftColumnStartHeight > thumbnailReserveHeight) {

                        int finalLine = 0;
                        int totalHeight = 0;

                        int i;
                        // Sums each line's ascent and descent (ascent is negative, hence the
                        // minus) until the running total passes the reserve. That line index
                        // becomes finalLine.
                        for (i = 0; i < updatedLeftColumnLayout.getLineCount();
                             ++i) {
                            final int ascent = -updatedLeftColumnLayout
                                    .getLineAscent(i);
                            final int descent = updatedLeftColumnLayout
                                    .getLineDescent(i);
                            totalHeight += ascent + descent;
                            if (totalHeight > thumbnailReserveHeight) {
                                finalLine = i;
                                break;
                            }
                        }

                        // If finalLine at 0, this means that our thumbnail
                        // is so
                        // large that text cannot fit above it.
                        // If it equals line count, then the thumbnail
                        // doesn't
                        // appear to interactive with this body at all and
                        // we
                        // do not need multiple layouts.
                        // If it is anywhere in between, we then need the
                        // opposite layout pair to match it (top part gets
                        // completely wrap arounded and the continuing
                        // match
                        // below.
                        if ((finalLine != 0)
                                && (finalLine != updatedLeftColumnLayout
                                .getLineCount())) {
                            // getLineEnd(finalLine) keeps the line that crosses the thumbnail edge
                            // in the narrow column. When the first line already crosses it,
                            // finalLine stays 0 and the whole body remains narrow.
                            this.mLeftColumnCharacterOffset = updatedLeftColumnLayout
                                    .getLineEnd(finalLine);

                            updatedLeftColumnLayout = new DynamicLayout(
                                    this.mSpannedArticleText.subSequence(
                                            0,
                                            mLeftColumnCharacterOffset),
                                    this.mBodyTextPaint,
                                    leftColumnWidth,
                                    Layout.Alignment.ALIGN_NORMAL,
                                    SPACING_MULTI, 0.0f, false);

                            // Offsets in this layout count from mLeftColumnCharacterOffset.
                            // onTouchEvent adds that offset back before looking up spans in the
                            // full text.
                            updatedBottomColumnLayout = new DynamicLayout(
                                    this.mSpannedArticleText.subSequence(
                                            mLeftColumnCharacterOffset,
                                            this.mSpannedArticleText
                                                    .length()),
                                    this.mBodyTextPaint,
                                    fullWidth,
                                    Layout.Alignment.ALIGN_NORMAL,
                                    SPACING_MULTI,
                                    0.0f,
                                    false);
                        }
                    }
                } else {
                    updatedLeftColumnLayout = null;
                }

                // If there is no img or anything to reserve space for on the
                // screen, it can all be normally laid out in one continuous
                // block
                // with no single line info required. Basically making a
                // standard
                // text layout here.
            } else {

                // Without a reserve, the dateline and body both span the full width and there is
                // no left column.
                updatedDatelineLayout = new StaticLayout(this.mDateText,
                        this.mDatelineTextPaint, fullWidth,
                        Layout.Alignment.ALIGN_NORMAL, SPACING_MULTI, 0.0f, true
                );

                updatedLeftColumnLayout = null;
                if ((this.mSpannedArticleText != null)
                        && (this.mSpannedArticleText.length() != 0)) {
                    updatedBottomColumnLayout = new DynamicLayout(
                            this.mSpannedArticleText, this.mBodyTextPaint,
                            fullWidth, Layout.Alignment.ALIGN_NORMAL, SPACING_MULTI, 0.0f, true
                    );
                } else {
                    updatedBottomColumnLayout = null;
                }
            }

            // All three layouts are replaced together from the locals; onDraw and onTouchEvent
            // read them.
            this.mDatelineLayout = updatedDatelineLayout;

            this.mLeftColumnLayout = updatedLeftColumnLayout;

            this.mBottomLayout = updatedBottomColumnLayout;

            // Later measure passes at the same width reuse these layouts until something flags
            // them again.
            this.mInvalidatedInternalLayout = false;
        }

        final int fullHeight = measureHeight(heightMeasureSpec);
        setMeasuredDimension(fullWidth, fullHeight);
    }

    /**
     * The cast needs the Html.fromHtml result to be mutable, since Selection writes selection
     * spans into it on touch.
     */
    private Spannable convertArticleText(String inboundArticleText) {
        final Spannable bodySpan = (Spannable) Html.fromHtml(inboundArticleText);

        // If we have url spans in here, the view has to accept user input so
        // that the links can be clicked.
        final URLSpan[] spans = bodySpan.getSpans(0, bodySpan.length(),
                URLSpan.class
                );
        // Interaction is only ever switched on here. Text without links leaves the flags as they
        // were.
        if (spans.length > 0) {
            this.setEnableInteraction(true);
        }

        return bodySpan;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw,
            final int oldh) {
        // Column widths depend on the view width, so any size change forces the layouts to be
        // rebuilt.
        this.mInvalidatedInternalLayout = true;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Outside EXACTLY mode, this asks for the one-line width of the dateline or the body,
     * whichever is larger, plus horizontal padding. AT_MOST caps it at the spec size; UNSPECIFIED
     * gets the uncapped value.
     */
    private int measureWidth(final int measureSpec) {

        int result;
        final int specMode = View.MeasureSpec.getMode(measureSpec);
        final int specSize = View.MeasureSpec.getSize(measureSpec);

        if (specMode == View.MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            final int datelineSize;
            final int bodysize;

            if (this.mDateText != null) {
                datelineSize = ((int) this.mDatelineTextPaint
                        .measureText(this.mDateText)) + getPaddingLeft()
                        + getPaddingRight();
            } else {
                datelineSize = 0;
            }

            if (this.mSpannedArticleText != null) {
                bodysize = ((int) this.mBodyTextPaint
                        .measureText(this.mSpannedArticleText.toString()))
                        + getPaddingLeft() + getPaddingRight();
            } else {
                bodysize = 0;
            }

            // Get the larger of the two width dimension numbers
            result = Math.max(datelineSize, bodysize);

            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Besides returning the height, this stores mDatelineLayoutHeight and mLeftColumnLayoutHeight,
     * which onDraw and onTouchEvent use as vertical offsets. Those fields are refreshed in every
     * mode.
     */
    private int measureHeight(final int measureSpec) {
        final int specMode = View.MeasureSpec.getMode(measureSpec);
        final int specSize = View.MeasureSpec.getSize(measureSpec);

        int result = 0;
        // Reset so that a block dropped by the last rebuild no longer offsets drawing or
        // touch handling.
        this.mDatelineLayoutHeight = 0;
        this.mLeftColumnLayoutHeight = 0;
        if (this.mDatelineLayout != null) {
            this.mDatelineLayoutHeight = getDatelineAreaHeight(
                    this.mDatelineLayout);
            result += this.mDatelineLayoutHeight;
        }

        if (this.mLeftColumnLayout != null) {
            final int height = this.mLeftColumnLayout.getHeight();
            result += height;
            this.mLeftColumnLayoutHeight = height;
        }

        if (this.mBottomLayout != null) {
            final int height = this.mBottomLayout.getHeight();
            result += height;
        }

        // Adds the 2 px top and bottom padding set in the constructor.
        result += getPaddingTop() + getPaddingBottom();

        if (specMode == View.MeasureSpec.EXACTLY) {
            result = specSize;
        } else if (specMode == View.MeasureSpec.AT_MOST) {

            result = Math.min(result, specSize);
        }
        return result;
    }

    /**
     * Dateline height plus 10 dp of spacing, for example 15 px extra at density 1.5.
     */
    private int getDatelineAreaHeight(final Layout layout) {
        final int height = layout.getHeight();
        final int extraHeightToAdd = (int)
                (DATELINE_SPACING_HEIGHT * mDensityValue);
        return height + extraHeightToAdd;
    }

    /**
     * Draws the blocks top to bottom, translating the canvas by each block's stored height so the
     * next block starts below it.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (this.mDatelineLayout != null) {

            this.mDatelineLayout.draw(canvas);

            canvas.translate(0, this.mDatelineLayoutHeight);

        }

        if (this.mLeftColumnLayout != null) {

            this.mLeftColumnLayout.draw(canvas);

            canvas.translate(0, this.mLeftColumnLayoutHeight);
        }

        if (this.mBottomLayout != null) {
            this.mBottomLayout.draw(canvas);
        }
    }

    /**
     * Stores raw HTML, which is parsed at the next measure. With requestLayout false, the caller
     * must trigger layout itself.
     */
    public void setArticleText(final String text, final boolean requestLayout) {
        this.mInboundArticleText = text;
        this.mInvalidatedInternalLayout = true;
        if (requestLayout) {
            requestLayout();
            invalidate();
        }
    }

    public void setDate(final String date, final boolean requestLayout) {
        this.mDateText = date;
        this.mInvalidatedInternalLayout = true;
        if (requestLayout) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * The date is taken as is. A non-empty author is placed before the content as its own
     * paragraph via the <p> element.
     */
    public void setArticle(final Article article, boolean requestLayout) {
        // We have text as well as info we'd like to see wrap around it. Align
        // these two
        // for whatever display space was reserved with setThumbnailReserveSize
        final String articleContent;
        this.mDateText = article.getPubDate();
        String byline = article.getAuthor();
        if ((byline != null) && (byline.length() > 0)) {

            // If the article's author value is not empty, prepend it to the
            // content as its own paragraph
            articleContent = byline + PARAGRAPH_HTML_ELEMENT
                    + article.getContent();

        } else {

            articleContent = article.getContent();
        }
        this.mInboundArticleText = articleContent;

        this.mInvalidatedInternalLayout = true;
        if (requestLayout) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Returns the text size stored in the preferences
     *
     * @return the saved text size
     */
    public int getTextSize() {
        final SharedPreferences prefs = MobileLocalNews
                .getSharedPreferences(getContext());
        return prefs.getInt(ArticleTextView.TEXT_SIZE_PREF, DEFAULT_TEXT_SIZE);
    }

    /**
     * Saves the size with commit, which writes synchronously, then rescales both paints. The
     * dateline stays 4 smaller: 16 at density 2.0 gives 32 px body text and 24 px dateline text.
     * No range is enforced here.
     */
    public void setTextSize(int size) {
        final Context context = getContext();

        this.mTextSize = size;

        final SharedPreferences prefs = MobileLocalNews
                .getSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(ArticleTextView.TEXT_SIZE_PREF, this.mTextSize);
        editor.commit();

        this.mBodyTextPaint.setTextSize(this.mTextSize * mDensityValue);
        this.mDatelineTextPaint.setTextSize((mTextSize - 4) * mDensityValue);
        this.mInvalidatedInternalLayout = true;

        requestLayout();
        invalidate();
    }

    /**
     * Each step changes the size by 2 units.
     */
    public void decreaseFontSize() {
        this.setTextSize(mTextSize - 2);
    }

    public void increaseFontSize() {
        this.setTextSize(mTextSize + 2);
    }

    public void setTextColor(final int textColor) {
        this.mBodyTextPaint.setColor(textColor);
        invalidate();
    }

    /**
     * Width and height are in dp, and 8 dp of padding is added to each. This does not flag the
     * layouts, so the new reserve applies at the next rebuild, such as the one queued by
     * setArticle.
     */
    public void setThumbnailReserveSize(final int width, final int height) {
        this.mThumbnailReserveHeight = height
                + DEFAULT_THUMBNAIL_PADDING_HEIGHT;
        this.mThumbnailReserveWidth = width + DEFAULT_THUMBNAIL_PADDING_WIDTH;
    }

    private void setEnableInteraction(final boolean enabled) {
        // Needed so that touches on link spans reach onTouchEvent
        setFocusable(enabled);
        setClickable(enabled);
        setLongClickable(enabled);
    }

    /**
     * On UP or DOWN, maps the tap to a column by its y position. It then finds the clickable span
     * at the touched offset, highlights the link on DOWN and fires it on UP.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        final int actionEvent = event.getAction();
        if ((actionEvent == MotionEvent.ACTION_UP)
                || (actionEvent == MotionEvent.ACTION_DOWN)) {

            final int x = (int) event.getX();
            int y = (int) event.getY();

            // Touch y is made relative to the left column's top by removing the top padding and
            // the dateline block.
            y -= getPaddingTop();

            y -= mDatelineLayoutHeight;

            // Deduce whether we're looking at left or bottom column hits by
            // their Y values.
            final ClickableSpan[] links;
            if ((y >= 0) && (y < mLeftColumnLayoutHeight)
                    && (this.mLeftColumnLayout != null)) {

                final Layout layout = this.mLeftColumnLayout;

                final int line = layout.getLineForVertical(y);
                final int off = layout.getOffsetForHorizontal(line, x);

                final int lineStart = layout.getLineStart(line);
                final int lineEnd = layout.getLineEnd(line);

                links = this.mSpannedArticleText.getSpans(
                        off,
                        off,
                        ClickableSpan.class);

            } else if ((y >= 0) && (this.mBottomLayout != null)) {

                // Bottom layout coordinates begin under the left column.
                y -= mLeftColumnLayoutHeight;
                final Layout layout = this.mBottomLayout;

                final int line = layout.getLineForVertical(y);
                final int off = layout.getOffsetForHorizontal(line, x);

                // Converts offsets in the bottom layout's subsequence into offsets in the full
                // article text.
                final int lineStart = layout.getLineStart(line)
                        + this.mLeftColumnCharacterOffset;
                final int lineEnd = layout.getLineEnd(line)
                        + this.mLeftColumnCharacterOffset;

                links = this.mSpannedArticleText.getSpans(
                        this.mLeftColumnCharacterOffset + off,
                        this.mLeftColumnCharacterOffset + off,
                        ClickableSpan.class);

            } else {
                links = null;
            }

            if ((links != null) && (links.length != 0)) {

                if (actionEvent == MotionEvent.ACTION_UP) {

                    try {
                        // Exceptions from the span's click, for example when no app can open a
                        // link, are printed and the touch is still consumed.
                        links[0].onClick(this);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                } else if (actionEvent == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(
                            this.mSpannedArticleText,
                            this.mSpannedArticleText.getSpanStart(links[0]),
                            this.mSpannedArticleText.getSpanEnd(links[0]) );
                }

                // Returning true on DOWN keeps the view receiving the matching UP.
                return true;

            } else {

                // A touch that misses every link clears any link highlight.
                Selection.removeSelection(this.mSpannedArticleText);
            }
        }

        return super.onTouchEvent(event);
    }
}
