/*
 * Draws text with a thin white outline. outlineTitle wraps each space-separated word of a string
 * in its own OutlineSpan. During layout each span reports its width through getSize and paints
 * itself through draw.
 */
package com.obdaro.android.mln.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

public class OutlineSpan extends ReplacementSpan {

    /**
     * Draws the run twice at the same origin: first a white 1-pixel stroke, then the original
     * paint on top. The fill covers the inner half of the stroke and leaves a thin white rim
     * around each glyph. Alignment, size and typeface are copied so both passes place glyphs
     * alike.
     */
    public void draw( Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint )
    {
        Paint outlinePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
        outlinePaint.setARGB( 255, 255, 255, 255 );
        outlinePaint.setTextAlign( paint.getTextAlign() );
        outlinePaint.setTextSize( paint.getTextSize() );
        outlinePaint.setTypeface( paint.getTypeface() );
        outlinePaint.setStyle( Paint.Style.STROKE );
        outlinePaint.setStrokeWidth( 1f );
        canvas.drawText( text, start, end, x , y , outlinePaint );
        canvas.drawText(text, start, end, x, y, paint );
    }

    /**
     * Width is the measured text width truncated to an int, e.g. 42.7 becomes 42. When metrics are
     * requested, top is set to minus the text size and bottom to the descent.
     */
    public int getSize( Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        if(fm != null) {
            fm.ascent = fmi.ascent;
            fm.descent = fmi.descent;
            fm.top = -(int)paint.getTextSize();
            fm.bottom = fm.descent;
        }
        float size = paint.measureText(text, start, end);
        return (int) size;
    }

    public static Spanned outlineTitle(String title)
    {
        // Spaces stay outside every span and are drawn plainly. A null or empty title yields an
        // empty, unspanned result.
        SpannableStringBuilder ssb = new SpannableStringBuilder(title == null ? "" : title);
        if(title != null)
        {
            int len = title.length();
            int start = 0;
            // Outline each space-separated word with its own span
            while( start < len )
            {
                int idx = title.indexOf(' ', start);
                if( idx >= 0 )
                {
                    ssb.setSpan(new OutlineSpan(), start, idx, 0);
                    start = idx + 1;
                }
                else if( idx == -1 )
                {
                    ssb.setSpan(new OutlineSpan(), start, len, 0);
                    start = len + 1;
                }
            }
        }
        return ssb;
    }

}
