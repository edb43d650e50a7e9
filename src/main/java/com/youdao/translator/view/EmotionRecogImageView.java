/*
 * Marks detected faces on an image and drives a result panel from the face under the user's
 * finger. A caller passes a params list to setEmotionParamsList. The next onDraw turns each entry
 * into a Rect, keeps a Rect-to-params map, focuses the first face and fills the panel. Later draws
 * reuse the stored rects. Touches pick the face under the finger, update the panel and invalidate
 * only the bounding box of all faces. Drawing and touch handling share mNowInRect, mRectsList and
 * mRectParams, so a new list replaces the rects, the map and the focus on the following draw.
 */
package com.youdao.translator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youdao.translator.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Image view that draws corner markers around each detected face rect and shows the scores of the
 * touched face in an EmotionResultView. One face is always in focus once non-empty params have been
 * drawn.
 */
public class EmotionRecogImageView extends ImageView implements View.OnTouchListener {
    /**
     * Corner markers for faces that are not in focus; drawNormalRect places one at each corner of
     * a face rect.
     */
    private static final int LEFT_TOP_ICON = R.drawable.ic_recog_left_top;
    private static final int LEFT_BOTTOM_ICON = R.drawable.ic_recog_left_bottom;
    private static final int RIGHT_TOP_ICON = R.drawable.ic_recog_right_top;
    private static final int RIGHT_BOTTOM_ICON = R.drawable.ic_recog_right_bottom;

    /**
     * Focused-face counterparts, drawn by drawFocusRect around mNowInRect only.
     */
    private static final int LEFT_TOP_ICON_FOCUS = R.drawable.ic_recog_left_top_focus;
    private static final int LEFT_BOTTOM_ICON_FOCUS = R.drawable.ic_recog_left_bottom_focus;
    private static final int RIGHT_TOP_ICON_FOCUS = R.drawable.ic_recog_right_top_focus;
    private static final int RIGHT_BOTTOM_ICON_FOCUS = R.drawable.ic_recog_right_bottom_focus;

    /**
     * Pending input set by setEmotionParamsList; it is non-null only until the next onDraw
     * consumes it.
     */
    private ArrayList<EmotionRecogView.EmotionParams> mEmotionParamsList;
    /**
     * Lookup from a face rect to its params. Rect compares by its four coordinates, so two faces
     * with identical bounds share one entry and the later params win, while mRectsList still holds
     * both rects.
     */
    private HashMap<Rect, EmotionRecogView.EmotionParams> mRectParams;
    private Paint mPaint;

    private Bitmap mLeftTopBitmap;
    private Bitmap mLeftBottomBitmap;
    private Bitmap mRightTopBitmap;
    private Bitmap mRightBottomBitmap;

    private Bitmap mLeftTopFocusBitmap;
    private Bitmap mLeftBottomFocusBitmap;
    private Bitmap mRightTopFocusBitmap;
    private Bitmap mRightBottomFocusBitmap;

    /**
     * Focused face. It is set only to Rect objects taken from mRectsList, which drawRects needs
     * because it compares by identity.
     */
    private Rect mNowInRect;
    /**
     * Face whose results a touch last pushed to the panel; it lets onTouch skip repeated updates
     * while the finger stays inside one face.
     */
    private Rect mLastInRect;
    /**
     * Union of all face rects, used as the invalidate region so a focus change redraws every
     * marker without redrawing the whole view.
     */
    private Rect mRefreshRect;

    private ArrayList<Rect> mRectsList;
    private EmotionResultView mEmotionResultView;
    /**
     * When true, only the focused face is marked. It is reset to false each time a new params list
     * is drawn, so setShared only takes effect if it is called after that draw.
     */
    private boolean isShared;

    public EmotionRecogImageView(Context context) {
        this(context, null);
    }

    public EmotionRecogImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmotionRecogImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
        initBitmap();
        // Registers this view as its own touch listener so that onTouch receives its events.
        setOnTouchListener(this);
    }

    private void initView() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
    }

    private void initBitmap() {
        mLeftTopBitmap = BitmapFactory.decodeResource(getResources(), LEFT_TOP_ICON);
        mLeftBottomBitmap = BitmapFactory.decodeResource(getResources(), LEFT_BOTTOM_ICON);
        mRightTopBitmap = BitmapFactory.decodeResource(getResources(), RIGHT_TOP_ICON);
        mRightBottomBitmap = BitmapFactory.decodeResource(getResources(), RIGHT_BOTTOM_ICON);

        mLeftTopFocusBitmap = BitmapFactory.decodeResource(getResources(), LEFT_TOP_ICON_FOCUS);
        mLeftBottomFocusBitmap = BitmapFactory.decodeResource(getResources(),
                LEFT_BOTTOM_ICON_FOCUS);
        mRightTopFocusBitmap = BitmapFactory.decodeResource(getResources(), RIGHT_TOP_ICON_FOCUS);
        mRightBottomFocusBitmap = BitmapFactory.decodeResource(getResources(),
                RIGHT_BOTTOM_ICON_FOCUS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so the markers appear on top of it.
        super.onDraw(canvas);
        // A pending list takes priority: it is rebuilt into rects and drawn. Otherwise the stored
        // rects are redrawn, for example after invalidate(mRefreshRect) from onTouch.
        if (mEmotionParamsList != null) {
            drawRects(canvas, mEmotionParamsList);
        } else if (mRectsList != null) {
            drawRects(canvas, isShared);
        }
    }

    /**
     * Turns params into rects, then clears mEmotionParamsList so this rebuild runs once per new
     * list. An empty list skips initFaceDetect, so no face is focused.
     */
    private void drawRects(Canvas canvas, ArrayList<EmotionRecogView.EmotionParams> emotionParamsList) {
        mRectsList = new ArrayList<Rect>();
        mRectParams = new HashMap<Rect, EmotionRecogView.EmotionParams>();
        isShared = false;
        for (EmotionRecogView.EmotionParams emotionParams : emotionParamsList) {
            int width = emotionParams.getImageParams().getWidth();
            int height = emotionParams.getImageParams().getHeight();

            int left = emotionParams.getImageParams().getLeft();
            int top = emotionParams.getImageParams().getTop();
            // Params give left, top and size; for example left 10, top 20, width 100 and height 80
            // yield Rect(10, 20, 110, 100).
            Rect rect = new Rect(left, top, left + width, top + height);
            mRectParams.put(rect, emotionParams);
            mRectsList.add(rect);
        }
        // get last refresh rect
        mRefreshRect = getRefreshRect(mRectsList);
        // Cleared so that later draws take the stored-rects branch instead of rebuilding the rects
        // and refocusing the first face.
        mEmotionParamsList = null;
        if (!mRectsList.isEmpty()) {
            initFaceDetect(canvas);
        }
    }

    private void initFaceDetect(Canvas canvas) {
        // The first face in list order gets the initial focus, and its results are shown without
        // any touch.
        mNowInRect = mRectsList.get(0);
        // Passes the isShared field, which was just reset to false, so every other face gets
        // normal markers.
        drawRects(canvas, isShared);
        // refresh show view
        showResultView(mNowInRect);
    }

    private void drawRects(Canvas canvas, boolean isShared) {
        if (mRectsList != null) {
            for (Rect rect : mRectsList) {
                // Identity comparison: only the exact Rect object held in mNowInRect is drawn as
                // focused.
                if (mNowInRect == rect) {
                    drawFocusRect(canvas, rect);
                } else if (!isShared) {
                    drawNormalRect(canvas, rect);
                }
            }
        }
    }

    private void drawFocusRect(Canvas canvas, Rect rect) {
        // The scale makes each corner bitmap a quarter of the rect width. The canvas shrinks by
        // 1/scale, so a 40 px wide bitmap on a 200 px wide rect gives scale 0.8 and is drawn 40 ×
        // 1.25 = 50 px wide. The width of mLeftBottomBitmap sets the size for all four focus
        // corners as well.
        float scale = 4 * mLeftBottomBitmap.getWidth() / (float) (rect.width());
        canvas.save();
        // Scaling about the corner point keeps that corner fixed, so the bitmap drawn at the
        // corner stays anchored there after resizing.
        canvas.scale(1.0f / scale, 1.0f / scale, rect.left, rect.top);
        canvas.drawBitmap(mLeftTopFocusBitmap, rect.left, rect.top, mPaint);
        canvas.restore();

        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.left, rect.bottom);
        // The bitmap is placed with its bottom edge on rect.bottom before scaling; scaling about
        // (left, bottom) keeps that edge on the rect.
        canvas.drawBitmap(mLeftBottomFocusBitmap, rect.left, rect.bottom
                - mLeftBottomFocusBitmap.getHeight(), mPaint);
        canvas.restore();

        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.right, rect.top);
        canvas.drawBitmap(mRightTopFocusBitmap, rect.right - mRightTopFocusBitmap.getWidth(),
                rect.top, mPaint);
        canvas.restore();

        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.right, rect.bottom);
        canvas.drawBitmap(mRightBottomFocusBitmap, rect.right - mRightBottomFocusBitmap.getWidth(),
                rect.bottom - mRightBottomFocusBitmap.getHeight(), mPaint);
        canvas.restore();
    }

    private void drawNormalRect(Canvas canvas, Rect rect) {
        // Uses the same quarter-width sizing and corner anchoring as drawFocusRect, with the
        // unfocused bitmaps.
        float scale = 4 * mLeftBottomBitmap.getWidth() / (float) (rect.width());
        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.left, rect.top);
        canvas.drawBitmap(mLeftTopBitmap, rect.left, rect.top, mPaint);
        canvas.restore();

        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.left, rect.bottom);
        canvas.drawBitmap(mLeftBottomBitmap, rect.left, rect.bottom - mLeftBottomBitmap.getHeight(),
                mPaint);
        canvas.restore();

        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.right, rect.top);
        canvas.drawBitmap(mRightTopBitmap, rect.right - mRightTopBitmap.getWidth(), rect.top, mPaint);
        canvas.restore();

        canvas.save();
        canvas.scale(1.0f / scale, 1.0f / scale, rect.right, rect.bottom);
        canvas.drawBitmap(mRightBottomBitmap, rect.right - mRightBottomBitmap.getWidth(),
                rect.bottom - mRightBottomBitmap.getHeight(), mPaint);
        canvas.restore();
    }

    public void setEmotionParamsList(ArrayList<EmotionRecogView.EmotionParams> emotionParamsList) {
        // Only stores the list; the rects are built on the next onDraw, and nothing here requests
        // one.
        this.mEmotionParamsList = emotionParamsList;
    }

    public void setDisplayView(EmotionResultView emotionResultView) {
        // Without a display view, touches still move the focus but no results are shown.
        this.mEmotionResultView = emotionResultView;
    }

    /**
     * Bounds are inclusive on all four sides. Every rect is checked and the last one containing
     * the point becomes mNowInRect, so with overlapping faces the later one in the list wins. On a
     * miss, mNowInRect keeps its old value.
     */
    private boolean isInRect(int x, int y) {
        boolean isInRect = false;
        if (mRectsList != null) {
            for (Rect rect : mRectsList) {
                int left = rect.left;
                int right = rect.right;
                int top = rect.top;
                int bottom = rect.bottom;

                if ((x >= left && x <= right) && (y >= top && y <= bottom)) {
                    mNowInRect = rect;
                    isInRect = true;
                }
            }
        }
        return isInRect;
    }

    // get last refresh rect
    private Rect getRefreshRect(ArrayList<Rect> rectList) {
        Rect refreshRect = null;
        // No faces means no refresh area. With an empty list isInRect never succeeds, so onTouch
        // never invalidates with this null.
        if (rectList == null || rectList.size() == 0) {
            return refreshRect;
        }
        int left = rectList.get(0).left;
        int top = rectList.get(0).top;
        int right = rectList.get(0).right;
        int bottom = rectList.get(0).bottom;

        // Grows the first rect to cover the others; for example (10,10,50,50) and (40,0,100,30)
        // give (10,0,100,50).
        for (int i = 1; i < rectList.size(); i++) {
            Rect rect = rectList.get(i);
            if (rect.left < left) {
                left = rect.left;
            }
            if (rect.top < top) {
                top = rect.top;
            }
            if (rect.right > right) {
                right = rect.right;
            }
            if (rect.bottom > bottom) {
                bottom = rect.bottom;
            }
        }
        refreshRect = new Rect(left, top, right, bottom);
        return refreshRect;
    }

    private void showResultView(Rect inRect) {
        if (mEmotionResultView != null) {
            // Brings back a panel hidden with GONE; other visibility states are left as they are.
            if (mEmotionResultView.getVisibility() == View.GONE) {
                mEmotionResultView.setVisibility(View.VISIBLE);
            }
            if (mRectParams != null) {
                // The lookup works by Rect value equality against the keys stored in drawRects.
                EmotionRecogView.EmotionParams emotionParams = mRectParams.get(inRect);
                setResult(emotionParams);
            }
            setLocation(mEmotionResultView);
        }
    }

    private void setLocation(EmotionResultView emotionResultView) {
        int top = mNowInRect.top;
        int bottom = mNowInRect.bottom;
        int viewHeight = getHeight();

        // The panel must sit in a FrameLayout, or this cast throws ClassCastException.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) emotionResultView
                .getLayoutParams();
        // Both margins are reset first so that a margin from an earlier placement on the other
        // side does not linger.
        lp.bottomMargin = EmotionResultView.INITIAL_MARGIN;
        lp.topMargin = EmotionResultView.INITIAL_MARGIN;
        // Space below the face (viewHeight - bottom) is compared with the space above it (top),
        // and the panel goes to the larger side, or below on a tie. In a 1000 px view, a face from
        // 100 to 300 leaves 700 px below against 100 px above, so the panel sits at the bottom.
        if (viewHeight - bottom >= top) {
            lp.gravity = Gravity.BOTTOM;
            lp.bottomMargin = EmotionResultView.AUTO_MARGIN;
        } else {
            lp.gravity = Gravity.TOP;
            lp.topMargin = EmotionResultView.AUTO_MARGIN;
        }
        emotionResultView.setLayoutParams(lp);
    }

    private void setResult(EmotionRecogView.EmotionParams emotionParams) {
        // Each score is shown with exactly four decimals, so 0.5 becomes "0.5000".
        DecimalFormat df = new DecimalFormat("0.0000");
        // Each setter returns the panel, so the calls chain. setMostMood returns void, so it has
        // to come last; it recolours the highest score.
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

    public void setShared(boolean isShared) {
        this.isShared = isShared;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // isInRect runs first and updates mNowInRect as a side effect. The panel is
                // refreshed only when that face differs from the last one shown, so dragging
                // within one face does no work.
                if (isInRect(x, y) && mLastInRect != mNowInRect) {
                    // refresh show view
                    showResultView(mNowInRect);
                    mLastInRect = mNowInRect;
                    // Redraws only the union of all faces, which is enough to move the focus
                    // markers from the old face to the new one.
                    invalidate(mRefreshRect);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Dragging across faces switches the focus just as a tap does.
                if (isInRect(x, y) && mLastInRect != mNowInRect) {
                    // refresh show view
                    showResultView(mNowInRect);
                    mLastInRect = mNowInRect;
                    invalidate(mRefreshRect);
                }
                break;

            case MotionEvent.ACTION_UP:
                break;

            default:
                break;
        }
        // Returning true claims the whole gesture, so MOVE events keep arriving after DOWN.
        return true;
    }
}
