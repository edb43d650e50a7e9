/*
 * Draws a rule-of-thirds grid of two horizontal and two vertical lines, with an optional tip text
 * centred above the upper horizontal line. Sizes and colours come from styled attributes, read
 * once in the constructor into two paints. onDraw measures the text into textRect, which
 * getLocationOfTipText then reads. getLocationsOfTipText computes anchor points beside each grid
 * line and is rerun on every size change.
 */
package com.youdao.translator.view.camera;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.youdao.translator.R;

import java.util.HashMap;

public class OcrGridLineView extends View {

    public static final String TAG = "OcrGridLineView";

    // 画笔
    private Paint linePaint;
    private Paint textPaint;

    // 网格线
    private float lineWidth;
    private int lineColor;

    // Tip文字
    private CharSequence text = "";
    private float textSize;
    private int textColor;
    // 文字与网格线距离
    private float textMarinBottom;
    /**
     * Filled by onDraw from the text bounds; until the first draw it is empty, so
     * getLocationOfTipText sees a text width of 0.
     */
    private Rect textRect;

    // 文字坐标
    public static final int TOP_TOP = 1;
    /**
     * Together with TOP_TOP, these are the keys of the map from getLocationsOfTipText.
     */
    public static final int BOTTOM_TOP = 4;
    public static final int RIGHT_TOP = 3;
    public static final int LEFT_TOP = 2;

    /**
     * Reused on every call to getLocationsOfTipText, so maps returned earlier share these objects
     * and see later updates.
     */
    private PointF pTopTop = new PointF();
    private PointF pBottomTop = new PointF();
    private PointF pRightTop = new PointF();
    private PointF pLeftTop = new PointF();

    public OcrGridLineView(Context context) {
        this(context, null);
    }

    public OcrGridLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OcrGridLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.OcrGridLineView);

        // Defaults are a 0 dp line width, which Paint draws as a one-pixel hairline, 10 dp text,
        // an 11.75 dp gap and opaque white for both colours.
        lineWidth = t.getDimension(R.styleable.OcrGridLineView_gridLineWidth, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 0, context.getResources().getDisplayMetrics()));
        textSize = t.getDimension(R.styleable.OcrGridLineView_gridTextSize, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics()));
        textMarinBottom = t.getDimension(R.styleable.OcrGridLineView_gridTextMarginBottom, TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 11.75f, context.getResources().getDisplayMetrics()));

        textColor = t.getColor(R.styleable.OcrGridLineView_gridTextColor, 0xffffffff);
        lineColor = t.getColor(R.styleable.OcrGridLineView_gridLineColor, 0xffffffff);
        // Null when the attribute is absent; onDraw then draws no text.
        text = t.getText(R.styleable.OcrGridLineView_gridText);

        t.recycle();

        linePaint = new Paint();
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);

        textRect = new Rect();
    }

    /**
     * 返回距离左上角的位置
     */
    public Point getLocationOfTipText() {
        int w = getWidth();
        int h = getHeight();
        // Same position that onDraw uses for the text: centred horizontally and textMarinBottom
        // above the first third of the height.
        float deltaY = h * 1.0f / 3;
        int startX = (int) ((w - textRect.width()) * 1.0f / 2);
        int startY = (int) (deltaY - textMarinBottom);
        return new Point(startX, startY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes the shared anchor points for the new size; the returned map itself is not
        // kept.
        getLocationsOfTipText();
    }

    /**
     * 返回距离左上角的位置
     */
    public HashMap<Integer, PointF> getLocationsOfTipText() {
        int w = getWidth();
        int h = getHeight();
        float deltaXleft = w * 1.0f / 3;
        float deltaXright = w * 2.0f / 3;
        float deltaYTop = h * 1.0f / 3;
        float deltaYBottom = h * 2.0f / 3;
        float startXMiddle = w * 1.0f / 2;
        float startYMiddle = h * 1.0f / 2;

        // Each point sits textMarinBottom outside its grid line. For a 1080 by 1920 view with a 35
        // px gap: top 540,605, bottom 540,1315, left 325,960 and right 755,960.
        float startYTop = deltaYTop - textMarinBottom;
        float startYBottom = deltaYBottom + textMarinBottom;

        float startXLeft  = deltaXleft - textMarinBottom;
        float startXright = deltaXright + textMarinBottom;

        pTopTop.set(startXMiddle, startYTop);
        pBottomTop.set(startXMiddle, startYBottom);
        pRightTop.set(startXright, startYMiddle);
        pLeftTop.set(startXLeft, startYMiddle);

        HashMap<Integer, PointF> points = new HashMap<>();
        points.put(TOP_TOP, pTopTop);
        points.put(BOTTOM_TOP, pBottomTop);
        points.put(RIGHT_TOP, pRightTop);
        points.put(LEFT_TOP, pLeftTop);

        Log.d(TAG, "pTopTop = " + pTopTop + ",pBottomTop = " + pBottomTop + ",pRightTop = " + pRightTop + ",pLeftTop = " + pLeftTop);
        return points;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        float deltaX = w * 1.0f / 3;
        float deltaY = h * 1.0f / 3;

        // Two passes draw the lines at one third and two thirds of each dimension.
        for (int i = 0; i < 2; i++) {
            canvas.drawLine(0, deltaY * (i + 1), w, deltaY * (i + 1), linePaint);
            canvas.drawLine(deltaX * (i + 1), 0, deltaX * (i + 1), h, linePaint);
        }

        if (null != text) {
            // textRect is refreshed on every draw and read later by getLocationOfTipText.
            textPaint.getTextBounds(text.toString(), 0, text.length(), textRect);

            float startX = (w - textRect.width()) * 1.0f / 2;
            // drawText takes a baseline, so the text sits above the upper line with
            // textMarinBottom between the baseline and the line.
            float startY = deltaY - textMarinBottom;
            canvas.drawText(text, 0, text.length(), startX, startY, textPaint);
        }
    }
}
