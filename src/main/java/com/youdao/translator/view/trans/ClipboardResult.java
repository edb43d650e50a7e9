/*
 * Shows a word and its translation in a floating window managed through WindowManager rather than
 * a parent layout. It must be inflated from XML so that onFinishInflate can build the window
 * parameters and find its child views. After that, setXY may set a position and setData adds or
 * refreshes the window. Dragging word_container moves the window, and the close button removes it
 * and signals an optional handler. The position lives in wmParams, whose x and y are offsets from
 * the screen center.
 */
package com.youdao.translator.view.trans;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.translator.R;

public class ClipboardResult extends RelativeLayout implements View.OnTouchListener, View.OnClickListener {

    private static final String TAG = "ClipboardResult";

    WindowManager windowManager;
    WindowManager.LayoutParams wmParams;
    TextView wordText;
    TextView transText;
    Context mContext;
    View closeButton;
    RelativeLayout wordContainer;
    String mWord;
    /**
     * state of ClipboardResult View
     */
    public static final int NO_OFFLINE_PACKAGE = 1;
    public static final int LOCAL_TRANS_SUCCESS = 2;
    public static final int LOCAL_TRANS_FIAL = 3;
    /**
     * Static, so setState on any instance changes the value every instance sees; onSingleTapUp
     * only logs it.
     */
    private static int mState = LOCAL_TRANS_FIAL;
    public ClipboardResult(Context context) {
        super(context);
    }

    public ClipboardResult(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipboardResult(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setState(int state){
        mState = state;
    }

    private float mTouchStartX;
    private float mTouchStartY;
    private float x;
    private float y;
    float downX = 0;
    float downY = 0;
    private Handler mCloseViewHandler = null;
    public void setCloseViewHandler(Handler handler){
        mCloseViewHandler = handler;
    }

    /**
     * Counts MOVE events since the last DOWN on word_container; the first five are swallowed
     * before dragging starts.
     */
    private int mMoveTime = 0;
    /**
     * Set by a long press on either touch target and reported by isUsing.
     */
    private boolean isLongTouchTrans = false;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // A system window type with wrap-content size, so the window fits its text.
        wmParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                0, 0, WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.RGBA_8888);
        wmParams.gravity = Gravity.TOP | Gravity.LEFT;
        // 悬浮窗口初始位置
        wmParams.x = 0;
        wmParams.y = 0;
        // This later value is the gravity in effect. It centers the window, so x and y are offsets
        // from the screen center and the initial 0, 0 places it in the middle.
        wmParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        wordText = (TextView) findViewById(R.id.word);
        transText = (TextView)findViewById(R.id.trans);
        transText.setOnTouchListener(this);
        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(this);
        wordContainer = (RelativeLayout)findViewById(R.id.word_container);
        wordContainer.setOnTouchListener(this);
    }

    /**
     * Changes only the stored parameters, so it takes effect on the next setData or drag.
     */
    public void setXY(float x, float y) {
        wmParams.x = (int) x;
        wmParams.y = (int) y;
    }

    public void setData(Context context, String word, String trans) {

        // An empty word or translation leaves the window unchanged.
        if(TextUtils.isEmpty(word)||TextUtils.isEmpty(trans)){
            return;
        }
        mContext = context;
        if (windowManager == null) {
            windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
        }
        mWord = word;
        int size = 24;
        // Short translations are padded with trailing spaces. For example, the word "hello" (5
        // characters) and a 10-character translation give 24+5-10 = 19, so one space plus 19 more,
        // 20 in all, are appended. A 40-character translation gives -11 and no padding.
        int blankSpace = size + word.length() - trans.length();
        wordText.setText(word);
        if(blankSpace > 0){
            String blankTrans = trans + " ";
            for(int i = 0; i < blankSpace; i++){
                blankTrans = blankTrans + " ";
            }
            trans = blankTrans;
        }
        transText.setText(trans);
        try {
            // If the view is already attached, addView throws and the exception is swallowed; the
            // updateViewLayout below then applies the new parameters to the existing window.
            windowManager.addView(this, wmParams);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (getParent() != null) {
            windowManager.updateViewLayout(this, wmParams);
        }
    }

    public boolean isUsing(){
        if(transText ==null){
            return false;
        }
        return isLongTouchTrans;
    }


    private String convertToHtml(String result) {
        if (TextUtils.isEmpty(result)) {
            return "";
        }
        String html = "<html><head></head><body>" + result;

        html += "</ul>";
        html += "</body></html>";
        return html;
    }

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {


        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            switch (mState) {
                case NO_OFFLINE_PACKAGE:
                    Log.d(TAG, "NO_OFFLINE_PACKAGE");
                    break;
                case LOCAL_TRANS_SUCCESS:
                    Log.d(TAG, "LOCAL_TRANS_SUCCESS");
                    break;
                case LOCAL_TRANS_FIAL:
                    Log.d(TAG, "LOCAL_TRANS_FIAL");
                    break;
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            isLongTouchTrans = true;
        }
    };

    private final GestureDetector gestureDetector = new GestureDetector(gestureListener);

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int id = v.getId();
        if (id == R.id.trans) {
            // Here the detector only watches for long presses; returning false leaves the event to
            // the text view itself.
            gestureDetector.onTouchEvent(event);
            return false;
        } else if (id == R.id.word_container) {

            if(!gestureDetector.onTouchEvent(event)) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // Turns the raw touch point into a center-relative offset. For example, on a 1080
                // by 1920 screen a raw point of 700, 1000 gives x = 160+downX and y = 15+downY.
                // Because downX and downY equal the touch start that updateViewPosition subtracts,
                // the window offset becomes 160, 15.
                x = event.getRawX() - dm.widthPixels / 2 + downX;
                y = event.getRawY() - dm.heightPixels / 2 + downY - 25;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Resets the move counter and records where inside the view the finger
                        // landed.
                        mMoveTime = 0;
                        mTouchStartX = event.getX();
                        mTouchStartY = event.getY();
                        downX = mTouchStartX;
                        downY = mTouchStartY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (mMoveTime < 5) {
                            mMoveTime++;
                            break;
                        }

                        updateViewPosition();

                        break;
                    case MotionEvent.ACTION_UP:
                        mTouchStartY = 0;
                        mTouchStartX = 0;
                        break;
                }
            }
        }
        return true;
    }

    private void updateViewPosition() {
        wmParams.x = (int) (x - mTouchStartX);
        wmParams.y = (int) (y - mTouchStartY);

        windowManager.updateViewLayout(this, wmParams);
    }

    @Override
    public void onClick(View v) {
        if(v == closeButton){
            closeView();
        }
    }

    public void closeView(){
        try {
            // Errors on removal are ignored so that the handler is still notified.
            windowManager.removeViewImmediate(this);
        } catch (Exception e) {
        }
        if(mCloseViewHandler != null){
            mCloseViewHandler.sendEmptyMessage(0);
        }
    }

    /**
     * The current center-relative offset, which a caller can pass back to setXY for a later
     * window.
     */
    public float getResultX() {
        return wmParams.x;
    }

    public float getResultY() {
        return wmParams.y;
    }
}
