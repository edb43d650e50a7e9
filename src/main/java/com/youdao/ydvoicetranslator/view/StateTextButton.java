/*
 * A press-and-hold button that switches its label between normal, pressed and slid-up texts and
 * reports each gesture phase to a StateListener. dispatchTouchEvent passes every event straight to
 * the private TouchListener while isActive is true. The listener acts only when the network is
 * available; otherwise a down event just shows a no-network toast. Down vibrates and enters the
 * pressed state, moving far enough above the top edge toggles the slide-up text, and up or cancel
 * restore the normal state and report which kind of release happened. reset() sets isReset so the
 * rest of the current gesture is ignored until the next down.
 */
package com.youdao.ydvoicetranslator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.youdao.ydvoicetranslator.R;
import com.youdao.ydvoicetranslator.listener.StateListener;
import com.youdao.ydvoicetranslator.utils.Toaster;
import com.youdao.ydvoicetranslator.utils.Utils;

public class StateTextButton extends Button {
    private static final String TAG = StateTextButton.class.getSimpleName();
    private String mNormalStr;
    private String mPressedStr;
    private String mSlideUpStr;
    private StateListener mStateListener;
    /**
     * Set by reset() and cleared on the next ACTION_DOWN; while it is set, move, up and cancel
     * events leave the text and the listener untouched, so a reset forced from outside is not
     * undone by the finger still on the button.
     */
    private boolean isReset;

    private Vibrator mVibrator;//震动类

    private View.OnTouchListener touchListener;

    //按钮是否响应触摸，默认是true，随 setEnabled 更新
    private boolean isActive = true;

    public StateTextButton(Context context) {
        super(context);
        init(context, null);
    }

    public StateTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StateTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * The three labels come from the StateText styleable only when attrs is non-null; the
     * code-only constructor leaves them null and skips the initial setButton call. The TypedArray
     * is recycled in finally so it is released even if reading fails.
     */
    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typed = context.obtainStyledAttributes(attrs, R.styleable.StateText);
            try {
                mNormalStr = typed.getString(R.styleable.StateText_textNormal);
                mPressedStr = typed.getString(R.styleable.StateText_textPressed);
                mSlideUpStr = typed.getString(R.styleable.StateText_textSlideUp);
                setButton(true);
            } finally {
                typed.recycle();
            }
        }
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Kept in a field because dispatchTouchEvent calls it directly.
        touchListener=new TouchListener();
        setOnTouchListener(touchListener);
    }


    public void setNormalStr(String normalStr) {
        this.mNormalStr = normalStr;
    }

    public void setPressedStr(String pressedStr) {
        this.mPressedStr = pressedStr;
    }

    public void setSlideUpStr(String slideUpStr) {
        this.mSlideUpStr = slideUpStr;
    }

    public void setStateListener(StateListener stateListener) {
        this.mStateListener = stateListener;
    }

    /**
     * Ends the current gesture, turns touch handling back on through setEnabled, which also sets
     * isActive, and restores the normal label and size.
     */
    public void reset() {
        isReset = true;
        setEnabled(true);
        setButton(true);
    }

    /**
     * true clears the pressed drawable state and shows mNormalStr at text_16sp; false sets pressed
     * and shows mPressedStr at text_14sp. getDimension already returns pixels, hence
     * COMPLEX_UNIT_PX.
     */
    private void setButton(boolean isNormal) {
        setPressed(!isNormal);
        if (isNormal) {
            setText(mNormalStr);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_16sp));
        } else {
            setText(mPressedStr);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_14sp));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // dispatchTouchEvent checks isActive, so disabling the button stops all gesture callbacks.
        isActive=enabled;
    }

    private class TouchListener implements OnTouchListener {
        /**
         * Tracks whether the finger is currently above the slop; cleared on each down.
         */
        private boolean isSlideUp = false;
        /**
         * Pixel distance above the button's top edge that counts as a slide-up, read once when the
         * listener is created.
         */
        private float mSlideUpSlop = StateTextButton.this.getContext().getResources().getDimension(R.dimen.pull_up_slop);

        public TouchListener() {
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Without network no state changes; only the down event shows a toast, so one touch
            // gives one toast.
            if (!Utils.isNetworkAvailable(getContext())) {
                if ((event.getAction() & MotionEvent.ACTION_MASK) ==MotionEvent.ACTION_DOWN){
                    Toaster.show(getContext(), R.string.error_no_network);
                }
            } else {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        mVibrator.vibrate(50);
                        isReset = false;
                        isSlideUp = false;
                        setButton(false);
                        if (mStateListener != null) {
                            mStateListener.onPressed();
                        }
                        break;
                    // Reports onSlideUpRelease if the last move left the finger above the slop,
                    // otherwise onPressedRelease.
                    case MotionEvent.ACTION_UP:
                        if (!isReset) {
                            setButton(true);
                            if (mStateListener != null) {
                                if (isSlideUp) {
                                    mStateListener.onSlideUpRelease();
                                } else {
                                    mStateListener.onPressedRelease();
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Text changes here also need a listener; with none set, the label stays
                        // on the pressed text.
                        if (!isReset && mStateListener != null) {
                            // getY is relative to the button's top, so -getY() is the distance
                            // above it. With a 60px slop, y = -75 gives 75 >= 60 and fires
                            // onSlideUp; moving back to y = -30 gives 30 < 60 and fires
                            // onSlideUpAndDown. The isSlideUp checks make each callback fire once
                            // per crossing.
                            if (-event.getY() >= mSlideUpSlop && !isSlideUp) {
                                isSlideUp = true;
                                mStateListener.onSlideUp();
                                setText(mSlideUpStr);
                            } else if (-event.getY() < mSlideUpSlop && isSlideUp) {
                                isSlideUp = false;
                                mStateListener.onSlideUpAndDown();
                                setText(mPressedStr);
                            }
                        }
                        break;
                    // Cancel restores the button and reports a cancelled release, so the recording
                    // is stopped and its result dropped, as after a slide-up.
                    case MotionEvent.ACTION_CANCEL:
                        if (!isReset) {
                            setButton(true);
                            if (mStateListener != null) {
                                mStateListener.onSlideUpRelease();
                            }
                        }
                        break;
                }
            }
            // The result is ignored by dispatchTouchEvent.
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Stops parents from intercepting, so a scrolling container cannot take the gesture during
        // a slide-up. Returning true without calling super consumes every event, even when
        // inactive, and bypasses the standard Button touch handling.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (isActive){
            touchListener.onTouch(this,ev);
        }
        return true;
    }
}
