/*
 * Text view that restyles itself on every draw according to its selected state: selected text gets
 * a white glow shadow and a bold face, unselected text gets no shadow and the default face.
 */
package com.obdaro.android.mln.ads.adagogo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings("unused")
public class IndicatorTextView extends TextView {
	
	public IndicatorTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public IndicatorTextView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public IndicatorTextView(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw (Canvas canvas) {
		// Because the style is picked at draw time, switching the selected state changes the look
		// on the next draw without any other call.
		if(isSelected()) {
			this.setShadowLayer(3.5f, 0, 0, Color.WHITE);
			this.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			this.setShadowLayer(0, 0, 0, 0);
			this.setTypeface(Typeface.DEFAULT);
		}
		super.onDraw(canvas);
	}
}
