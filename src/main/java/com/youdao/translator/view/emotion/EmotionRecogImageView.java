/*
 * Draws corner-bracket markers over detected faces on an image and lets the user pick one by
 * touch, showing that face's emotion scores in a separate result view. Callers hand over the
 * detection list with setEmotionParamsList and the target view with setDisplayView. The next
 * onDraw turns each entry into a Rect, maps it to its parameters, clears the list, focuses the
 * first face and fills the result view. Later draws reuse the stored rects, and a touch in a
 * different rect moves the focus, refills the result view and repaints only the union of all
 * rects.
 */
package com.youdao.translator.view.emotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.youdao.translator.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class EmotionRecogImageView extends AppCompatImageView implements View.OnTouchListener{
    /**
     * Shared by every bitmap draw; bitmap filtering smooths the corner icons as they are scaled.
     */
    private Paint mPaint;
    private EmotionResultView mEmotionResultView;
    /**
     * Normal and focused corner icons, decoded once in the constructor and drawn scaled to a
     * quarter of each box's width.
     */
    private Bitmap mLeftTopBitmap,mLeftBottomBitmap,mRightTopBitmap,mRightBottomBitmap,mLeftTopFocusBitmap,mLeftBottomFocusBitmap,mRightTopFocusBitmap,mRightBottomFocusBitmap;
    private static final int LEFT_TOP_ICON = R.drawable.ic_recog_left_top;
    private static final int LEFT_BOTTOM_ICON = R.drawable.ic_recog_left_bottom;
    private static final int RIGHT_TOP_ICON = R.drawable.ic_recog_right_top;
    private static final int RIGHT_BOTTOM_ICON = R.drawable.ic_recog_right_bottom;
    private static final int LEFT_TOP_ICON_FOCUS = R.drawable.ic_recog_left_top_focus;
    private static final int LEFT_BOTTOM_ICON_FOCUS = R.drawable.ic_recog_left_bottom_focus;
    private static final int RIGHT_TOP_ICON_FOCUS = R.drawable.ic_recog_right_top_focus;
    private static final int RIGHT_BOTTOM_ICON_FOCUS = R.drawable.ic_recog_right_bottom_focus;

    /**
     * Pending detections; non-null only until the next onDraw consumes them.
     */
    private ArrayList<EmotionRecogView.EmotionParams> mEmotionParamsList;
    /**
     * Face boxes in view coordinates, in detection order; the first one is focused right after a
     * new list is drawn.
     */
    private ArrayList<Rect> mRectsList;
    /**
     * Finds a face's parameters from its box. Rect compares by coordinates, so two detections with
     * identical boxes share one entry, and the later one is kept.
     */
    private HashMap<Rect,EmotionRecogView.EmotionParams> mRectParams;
    /**
     * Last box the result view was shown for by touch, compared by identity so that staying inside
     * one face causes no repeated updates.
     */
    private Rect mLastInRect;
    private Rect mNowInRect;
    /**
     * Union of all face boxes; the only area invalidated when the focus changes.
     */
    private Rect mRefreshRect;
    /**
     * When true, only the focused box gets markers.
     */
    private boolean isShared ;

    public EmotionRecogImageView(Context context) {
        this(context,null);
    }

    public EmotionRecogImageView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public EmotionRecogImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
        initBitmap();
        setOnTouchListener(this);
    }

    private void initView() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
    }

    private void initBitmap(){
        mLeftTopBitmap = BitmapFactory.decodeResource(getResources(),
                LEFT_TOP_ICON);
        mLeftBottomBitmap = BitmapFactory.decodeResource(getResources(),
                LEFT_BOTTOM_ICON);
        mRightTopBitmap = BitmapFactory.decodeResource(getResources(),
                RIGHT_TOP_ICON);
        mRightBottomBitmap = BitmapFactory.decodeResource(getResources(),
                RIGHT_BOTTOM_ICON);
        mLeftTopFocusBitmap = BitmapFactory.decodeResource(getResources(),
                LEFT_TOP_ICON_FOCUS);
        mLeftBottomFocusBitmap = BitmapFactory.decodeResource(getResources(),
                LEFT_BOTTOM_ICON_FOCUS);
        mRightTopFocusBitmap = BitmapFactory.decodeResource(getResources(),
                RIGHT_TOP_ICON_FOCUS);
        mRightBottomFocusBitmap = BitmapFactory.decodeResource(getResources(),
                RIGHT_BOTTOM_ICON_FOCUS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new detection list takes priority and rebuilds all state; otherwise the stored boxes
        // are redrawn with the current focus.
        if (mEmotionParamsList != null) {
            drawRects(canvas, mEmotionParamsList);
        } else if(mRectsList != null){
            drawRects(canvas,isShared);
        }
    }

    private void drawRects(Canvas canvas, ArrayList<EmotionRecogView.EmotionParams> emotionParamsList) {
        mRectsList = new ArrayList<>();
        mRectParams = new HashMap<>();
        // Starting a new list always turns shared mode off, overriding an earlier setShared(true).
        isShared = false;
        for (EmotionRecogView.EmotionParams emotionParams : emotionParamsList) {
            int width = emotionParams.getImageParams().getWidth();
            int height = emotionParams.getImageParams().getHeight();
            int left = emotionParams.getImageParams().getLeft();
            int top = emotionParams.getImageParams().getTop();
            // Example: left 100, top 50, width 200 and height 240 give the box (100, 50, 300,
            // 290).
            Rect rect = new Rect(left, top, left + width, top + height);
            mRectParams.put(rect,emotionParams);
            mRectsList.add(rect);
        }
        mRefreshRect = getRefreshRect(mRectsList);
        // Clearing the list makes the rebuild happen once; later onDraw calls take the mRectsList
        // branch.
        mEmotionParamsList = null;
        initFaceDetect(canvas);
    }

    private void initFaceDetect(Canvas canvas){
            // The first detection is focused and shown without any touch, so the list is expected
            // to hold at least one entry.
            mNowInRect = mRectsList.get(0);
            drawRects(canvas,isShared);
            showResultView(mNowInRect);
    }


    private void drawRects(Canvas canvas,boolean isShared){
        if(mRectsList != null){
            for(Rect rect: mRectsList){
                // Identity comparison: the focused rect is the very object stored in the list, as
                // assigned by initFaceDetect and isInRect.
                if(mNowInRect == rect){
                    drawFocusRect(canvas, rect);
                }else {
                    if(!isShared) {
                        drawNormalRect(canvas, rect);
                    }
                }
            }
        }
    }

    private void drawFocusRect(Canvas canvas, Rect rect) {
        // Scaling by 1/scale about a corner makes each icon's drawn width a quarter of the box
        // width. Example: a 40 px icon on a 200 px box gives scale 160/200 = 0.8, a factor of 1.25
        // and a drawn width of 50. The left-bottom icon's width sets the factor for all four
        // corners.
        float scale = 1.0f * mLeftBottomBitmap.getWidth() * 4 / rect.width();
        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.left, rect.top);
        // Each icon is drawn with its own matching corner on the pivot, so scaling keeps that
        // corner fixed on the box corner; save and restore stop each scale from stacking onto the
        // next.
        canvas.drawBitmap(mLeftTopFocusBitmap, rect.left, rect.top, mPaint);
        canvas.restore();
        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.left, rect.bottom);
        canvas.drawBitmap(mLeftBottomFocusBitmap, rect.left, rect.bottom - mLeftBottomFocusBitmap.getHeight(), mPaint);
        canvas.restore();
        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.right, rect.top);
        canvas.drawBitmap(mRightTopFocusBitmap, rect.right - mRightTopFocusBitmap.getWidth(), rect.top, mPaint);
        canvas.restore();
        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.right, rect.bottom);
        canvas.drawBitmap(mRightBottomFocusBitmap, rect.right - mRightBottomFocusBitmap.getWidth(), rect.bottom - mRightBottomFocusBitmap.getHeight(), mPaint);
        canvas.restore();
    }

    private void drawNormalRect(Canvas canvas, Rect rect) {
        // Same geometry as drawFocusRect, using the unfocused icons.
        float scale = 1.0f * mLeftBottomBitmap.getWidth() * 4 / rect.width();
        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.left, rect.top);
        canvas.drawBitmap(mLeftTopBitmap, rect.left, rect.top, mPaint);
        canvas.restore();
        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.left, rect.bottom);
        canvas.drawBitmap(mLeftBottomBitmap, rect.left, rect.bottom - mLeftBottomBitmap.getHeight(), mPaint);
        canvas.restore();
        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.right, rect.top);
        canvas.drawBitmap(mRightTopBitmap, rect.right - mRightTopBitmap.getWidth(), rect.top, mPaint);
        canvas.restore();
        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.right, rect.bottom);
        canvas.drawBitmap(mRightBottomBitmap, rect.right - mRightBottomBitmap.getWidth(), rect.bottom - mRightBottomBitmap.getHeight(), mPaint);
        canvas.restore();
    }

    public void setEmotionParamsList(ArrayList<EmotionRecogView.EmotionParams> emotionParamsList){
        mEmotionParamsList  = emotionParamsList;
    }

    public void setDisplayView(EmotionResultView displayView){
        mEmotionResultView = displayView;
    }


    /**
     * Edges count as inside. Every box is checked and the last one containing the point wins, so
     * with overlapping boxes the later detection is chosen; on a miss mNowInRect keeps its value.
     */
    private boolean isInRect(int x, int y) {
        boolean isInRect = false;
        if (mRectsList != null) {
            for (Rect rect : mRectsList) {
                int left = rect.left;
                int right = rect.right;
                int top = rect.top;
                int bottom = rect.bottom;
                if (x >= left && x <= right) {
                    if (y >= top && y <= bottom) {
                        mNowInRect = rect;
                        isInRect = true;
                    }
                }
            }
        }
        return isInRect;
    }


    /**
     * Returns the smallest box holding every rect, or null for a null or empty list. Example:
     * (10,10,50,50) and (40,0,90,30) give (10,0,90,50).
     */
    private Rect getRefreshRect(ArrayList<Rect> rects) {
        Rect rect = null;
        if(rects == null || rects.size() == 0 ){
            return  null;
        }else {
            int left = rects.get(0).left;
            int top = rects.get(0).top;
            int right = rects.get(0).right;
            int bottom = rects.get(0).bottom;
            for (int i =1;i<rects.size();i++){
                Rect temRect =  rects.get(i);
              if(temRect.left < left){
                  left =  temRect.left;
              }
                if(temRect.top < top){
                    top =  temRect.top;
                }
                if(temRect.right > right){
                    right =  temRect.right;
                }
                if(temRect.bottom > bottom){
                    bottom =  temRect.bottom;
                }
            }
            rect = new Rect(left,top,right,bottom);
        }
        return rect;
    }

    private void showResultView(Rect inRect) {
        if (mEmotionResultView != null) {
            // Only GONE is switched to VISIBLE; an INVISIBLE result view stays as it is.
            if (mEmotionResultView.getVisibility() == GONE) {
                mEmotionResultView.setVisibility(VISIBLE);
            }
            if(mRectParams != null){
                EmotionRecogView.EmotionParams emotionParams = mRectParams.get(inRect);
                setResult(emotionParams);
            }
           // Placement uses mNowInRect, which is the box passed in by both callers.
           setLocation(mEmotionResultView);
        }
    }

    private void setLocation(EmotionResultView view){
        int imageTop = mNowInRect.top;
        int imageBottom = mNowInRect.bottom;
        int viewHeight =getHeight();
        // The result view must sit in a FrameLayout for this cast, and for the gravity and margins
        // to apply.
        FrameLayout.LayoutParams layoutParams =  (FrameLayout.LayoutParams)view.getLayoutParams();
        layoutParams.bottomMargin = 0;
        layoutParams.topMargin = 0;
        // The result goes to the bottom when the space below the face is at least the space above,
        // else to the top, with an AUTO_MARGIN pixel gap at that edge. Example: view height 1000
        // and a face from 100 to 400 give 600 below and 100 above, so it goes to the bottom.
        if( viewHeight - imageBottom >= imageTop){
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.bottomMargin = EmotionResultView.AUTO_MARGIN;
        }else {
            layoutParams.gravity = Gravity.TOP;
            layoutParams.topMargin = EmotionResultView.AUTO_MARGIN;
        }
        view.setLayoutParams(layoutParams);
    }

    private void setResult( EmotionRecogView.EmotionParams emotionParams){
        // Every score is shown with four decimals, e.g. 0.5 becomes 0.5000.
        DecimalFormat df = new DecimalFormat("0.0000");
        // The setters chain, and setMostMood then highlights the top score among the same eight
        // values.
        mEmotionResultView.setEngDescription(emotionParams.getEngDescription())
                .setChiDescription(emotionParams.getChiDescription())
                .setAngerText(df.format(emotionParams.getScoreParams().getAnger()))
                .setContemptText(df.format(emotionParams.getScoreParams().getContempt()))
                .setNeutralText(df.format(emotionParams.getScoreParams().getNeutral()))
                .setSadnessText(df.format(emotionParams.getScoreParams().getSadness()))
                .setHappinessText(df.format(emotionParams.getScoreParams().getHappiness()))
                .setFearText(df.format(emotionParams.getScoreParams().getFear()))
                .setDisgustText(df.format(emotionParams.getScoreParams().getDisgust()))
                .setSurpriseText(df.format(emotionParams.getScoreParams().getSurprise()))
                .setMostMood(emotionParams);

    }
    /**
     * Takes effect on the next redraw of the stored boxes; a newly set detection list resets it to
     * false when drawn.
     */
    public void setShared(boolean isShared){
        this.isShared =isShared;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x =(int)event.getX();
        int y =(int)event.getY();
        switch (event.getAction()){
            //点下事件
            case MotionEvent.ACTION_DOWN:
                // A touch inside a different face than the last one shown updates the result view
                // and repaints the union area; touches outside every face change nothing.
                if(isInRect(x,y)){
                    if(mLastInRect != mNowInRect){
                        showResultView(mNowInRect);
                        mLastInRect = mNowInRect;
                        invalidate(mRefreshRect);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //移动事件
                if(isInRect(x, y)){
                    if(mLastInRect != mNowInRect){
                        showResultView(mNowInRect);
                        mLastInRect = mNowInRect;
                        invalidate(mRefreshRect);
                    }
                }
            // MOVE falls through to here, and this break does nothing further.
            case MotionEvent.ACTION_UP:
                break;
        }
        // Returning true consumes every touch, so the view keeps receiving the move events of a
        // gesture.
        return true;
    }
}
