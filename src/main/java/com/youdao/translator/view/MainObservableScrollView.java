/*
 * Scroll view that holds back touch interception over its inner source-text scroller and its
 * real-time translation area, so those child views receive the gestures. onLayout records the
 * vertical bands both areas occupy in content coordinates. onInterceptTouchEvent compares the
 * touch y, shifted by the current scroll offset, with those bands. When no band applies, it defers
 * to ObservableScrollView.
 */
package com.youdao.translator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.youdao.translator.R;
import com.youdao.translator.common.utils.Utils;

/**
 * 带观察功能并且具有滚动会话的ScrollView
 */
public class MainObservableScrollView extends ObservableScrollView {

    private RelativeLayout entrance_layout;
    private EditText editText;
    private LinearLayout realTrans;
    private ScrollView srcText;
    private View line;

    private int textStart = 0;
    private int textEnd = 0;
    private int transStart = 0;
    private int transEnd = 0;

    public MainObservableScrollView(Context context) {
        super(context);
    }

    public MainObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MainObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated children must contain all five ids, because onLayout and
        // onInterceptTouchEvent use these views without null checks.
        srcText = (ScrollView) findViewById(R.id.sc_edit_trans);
        realTrans = (LinearLayout) findViewById(R.id.lv_real_time_trans);
        editText = (EditText) findViewById(R.id.edit_trans_input);
        entrance_layout = (RelativeLayout) findViewById(R.id.trans_entrance_layout);
        line = findViewById(R.id.view_divider);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The source band runs from the scroller's y within this view's content down by its
        // height.
        textStart = (int) srcText.getY();
        textEnd = textStart + srcText.getHeight();

        //获取line的边距
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) line.getLayoutParams();

        // Adds the divider's height between its margins to find where the real-time translation
        // area starts.
        transStart = srcText.getBottom() + lp.topMargin + lp.height + lp.bottomMargin;
        // The translation band is as tall as the real-time translation layout.
        transEnd = transStart + realTrans.getHeight();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean flag;
        // When the entrance layout is exactly 160dp tall and the input is taller than 144dp,
        // touches inside the source band are not intercepted. For example, with a band of 200–500
        // scrolled by 100, a touch at y=300 lies in the on-screen band 100–400 and goes to the
        // child.
        if (entrance_layout.getHeight() == Utils.dip2px(getContext(), 160.0F)
                && editText.getHeight() > Utils.dip2px(getContext(), 144.0F)
                && ev.getY() < textEnd - getScrollY()
                && ev.getY() > textStart - getScrollY()) {
            flag = false;
        } else {
            // An INVISIBLE translation area gets normal interception. A GONE one also fails the
            // VISIBLE check below, so it gets the same.
            if (realTrans.getVisibility() == View.INVISIBLE) {
                flag = super.onInterceptTouchEvent(ev);
            } else {
                // With the translation area visible, touches inside either band pass to the
                // children.
                if (realTrans.getVisibility() == View.VISIBLE
                        && ((ev.getY() < textEnd - getScrollY() && ev.getY() > textStart - getScrollY())
                        || (ev.getY() < transEnd - getScrollY() && ev.getY() > transStart - getScrollY()))) {
                    flag = false;
                } else {
                    flag = super.onInterceptTouchEvent(ev);
                }
            }
        }
        return flag;
    }

}
