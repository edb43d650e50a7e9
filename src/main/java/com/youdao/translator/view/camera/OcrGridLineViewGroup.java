/*
 * Stacks a grid line view and a tip label, both inflated from one layout, and keeps the label
 * placed relative to points the grid line view reports. During layout the label is centred
 * horizontally, with its bottom edge on the y of the grid line view's tip location.
 * getLocationsOfTipText gives callers the four side anchors, each pushed outward by half the
 * label's height. Both rely on the label having been measured, so their numbers are meaningful
 * only after a layout pass.
 */
package com.youdao.translator.view.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.youdao.translator.R;

import java.util.HashMap;

public class OcrGridLineViewGroup extends FrameLayout {

    private TextView gridLineTipText;
    private OcrGridLineView gridLineView;

    public OcrGridLineViewGroup(@NonNull Context context) {
        this(context, null);
    }

    public OcrGridLineViewGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OcrGridLineViewGroup(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Attaches the layout to this group, so the two lookups below find children of this view;
        // each cast needs the view under that id to be of the cast type.
        LayoutInflater.from(context).inflate(R.layout.view_ocr_grid_line, this, true);
        gridLineView = (OcrGridLineView) findViewById(R.id.view_ocr_grid_line);
        gridLineTipText = (TextView) findViewById(R.id.tv_ocr_grid_line_tip);
    }

    public TextView getGridLineTipTextView() {
        return gridLineTipText;
    }

    public OcrGridLineView getGridLineView(){
        return gridLineView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after the normal FrameLayout pass so the label's measured size is known, and
        // overrides where FrameLayout put it. Example: a group width of 1080 and a label width of
        // 300 give a left of 390; a tip y of 600 with a label height of 60 spans 540 to 600.
        Point p = gridLineView.getLocationOfTipText();
        int lt = (int)((getWidth() - gridLineTipText.getWidth()) * 1.0f / 2);
        gridLineTipText.layout(lt, p.y - gridLineTipText.getHeight(), lt + gridLineTipText.getWidth(), p.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public HashMap<Integer, PointF> getLocationsOfTipText() {
        HashMap<Integer, PointF> locationsOfTipText = gridLineView.getLocationsOfTipText();
        PointF pTopTop = locationsOfTipText.get(OcrGridLineView.TOP_TOP);
        PointF pRightTop = locationsOfTipText.get(OcrGridLineView.RIGHT_TOP);
        PointF pBottomTop = locationsOfTipText.get(OcrGridLineView.BOTTOM_TOP);
        PointF pLeftTop = locationsOfTipText.get(OcrGridLineView.LEFT_TOP);
        // All four keys must be in the map or the updates below throw. The PointF objects taken
        // from the grid line view's map are changed in place, and that same map is returned. Each
        // anchor moves out from its side by half the label height, e.g. 20 for a 40 px label.
        pTopTop.y -= gridLineTipText.getHeight() * 1.0f / 2;
        pRightTop.x += gridLineTipText.getHeight() * 1.0f / 2;
        pBottomTop.y += gridLineTipText.getHeight() * 1.0f / 2;
        pLeftTop.x -= gridLineTipText.getHeight() * 1.0f / 2;
        return locationsOfTipText;
    }
}
