/*
 * Fills one rectangle with a fill colour set once in the constructor, and draws nothing until a
 * rectangle is supplied. Both setRect overloads store a new RectF copy of the argument and request
 * a redraw, so later changes to the caller's object do not reach the view.
 */
package com.youdao.ocr.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class OcrPreviewFrameRectView extends View {
	
	private Paint mPaint = new Paint();
	RectF mRect;

	public OcrPreviewFrameRectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.parseColor("#40f60c11"));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		if (mRect!=null) {
			canvas.drawRect(mRect, mPaint);
		}
	}
	
	public void setRect(Rect rect) {
		mRect = new RectF(rect);
		invalidate();
	}
	
	public void setRect(RectF rect) {
		mRect = new RectF(rect);
		invalidate();
	}

}
