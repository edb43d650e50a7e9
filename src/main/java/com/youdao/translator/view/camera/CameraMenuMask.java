/*
 * Turns raw touches into one of three outcomes for a listener: a click at a point, a swipe to the
 * left or a swipe to the right. A GestureDetectorCompat fed from onTouchEvent calls back into this
 * view, and those callbacks record the tap point, the summed scroll distance and the last fling
 * velocity in fields. The fields are cleared on each ACTION_DOWN and read once on ACTION_UP by
 * performGestureIntent, so they describe a single gesture.
 */
package com.youdao.translator.view.camera;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class CameraMenuMask extends View implements GestureDetector.OnGestureListener {
    private GestureDetectorCompat mGestureDetectorCompat;
    private OnGestureIntentListener mOnGestureIntentListener;

    /**
     * Non-null only when the current gesture ended in a tap or a long press; it then wins over any
     * scroll or fling.
     */
    private Point mClickPoint;
    /**
     * Summed over the gesture from onScroll; the int compound assignment truncates the sum at each
     * event.
     */
    private int mScrollDistanceX = 0;
    private int mScrollDistanceY = 0;
    private int mFlingVelocityX = 0;
    private int mFlingVelocityY = 0;

    public CameraMenuMask(Context context) {
        super(context);
        init();
    }

    public CameraMenuMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraMenuMask(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mGestureDetectorCompat = new GestureDetectorCompat(getContext(), this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector runs before the switch, so on ACTION_UP its onSingleTapUp and onFling have
        // already stored their values when performGestureIntent reads them.
        mGestureDetectorCompat.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps the parent from taking over the rest of a gesture that started here.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                mScrollDistanceX = 0;
                mScrollDistanceY = 0;
                mFlingVelocityX = 0;
                mFlingVelocityY = 0;
                mClickPoint = null;
                break;
            }
            case MotionEvent.ACTION_UP: {
                Log.e("GestureDebug", "scroll Dx = " + mScrollDistanceX);
                Log.e("GestureDebug", "fling  Vx = " + mFlingVelocityX);
                performGestureIntent();
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                break;
            }
        }
        return true;
    }


    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        mClickPoint = new Point((int) e.getRawX(), (int) e.getRawY());
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The detector gives distance as the previous position minus the current one, so a finger
        // moving left adds a positive amount.
        mScrollDistanceX += distanceX;
        mScrollDistanceY += distanceY;
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        mClickPoint = new Point((int) e.getX(), (int) e.getY());
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        mFlingVelocityX = (int) velocityX;
        mFlingVelocityY = (int) velocityY;
        return true;
    }

    public interface OnGestureIntentListener {
        public void onToLeft();
        public void onToRight();
        public void onClick(int x, int y);
    }

    public void setOnGestureIntentListener(OnGestureIntentListener onGestureIntentListener) {
        this.mOnGestureIntentListener = onGestureIntentListener;
    }

    private void performGestureIntent() {
        if (mOnGestureIntentListener == null) {
            return;
        }
        // Precedence is click, then scroll, then fling. A scroll counts when it is more horizontal
        // than vertical and longer than a third of the width: on a 900 px wide view, dx 400 and dy
        // 50 passes 300 and, being positive, gives onToLeft.
        if (mClickPoint != null) {
            mOnGestureIntentListener.onClick(mClickPoint.x,mClickPoint.y);
        } else if (Math.abs(mScrollDistanceY) < Math.abs(mScrollDistanceX) && Math.abs(mScrollDistanceX) > getWidth() / 3) {
            if (mScrollDistanceX > 0) {
                mOnGestureIntentListener.onToLeft();
            } else {
                mOnGestureIntentListener.onToRight();
            }
        } else if (Math.abs(mFlingVelocityY) < Math.abs(mFlingVelocityX) && Math.abs(mFlingVelocityX) > 1000) {
            // A fling counts above 1000 px per second and only when it is more horizontal than
            // vertical; a negative velocity is a leftward move, matching the positive-scroll case
            // above.
            if (mFlingVelocityX < 0) {
                mOnGestureIntentListener.onToLeft();
            } else {
                mOnGestureIntentListener.onToRight();
            }
        }
    }
}
