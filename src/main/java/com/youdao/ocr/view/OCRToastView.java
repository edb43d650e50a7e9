/*
 * Text view that shows a short message on a warning or normal background and then fades it out.
 * Both backgrounds are loaded once in the constructor and reused by every call.
 */
package com.youdao.ocr.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.youdao.translator.R;

/**
 * OCR的Toast显示View
 */
public class OCRToastView extends AppCompatTextView {
    private Drawable mWarningBackground;
    private Drawable mNormalBackground;

    public OCRToastView(Context context) {
        super(context);
        init(context);
    }

    public OCRToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void showWarningToast(@StringRes int resId) {
        showWarningToast(getContext().getString(resId));
    }

    public void showWarningToast(String msg) {
        setBackgroundCompt(mWarningBackground);
        showToast(msg);
    }

    public void showNormalToast(@StringRes int resId) {
        showNormalToast(getContext().getString(resId));
    }

    public void showNormalToast(String msg) {
        setBackgroundCompt(mNormalBackground);
        showToast(msg);
    }

    private void setBackgroundCompt(Drawable background) {
        // setBackground exists from API 16; older releases have only setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(background);
        } else {
            setBackgroundDrawable(background);
        }
    }

    private void showToast(String msg) {
        setText(msg);
        setVisibility(View.VISIBLE);
        // The message stays fully visible for 2000 ms, then fades to transparent over 500 ms.
        final AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(500);
        alphaAnimation.setStartOffset(2000);
        startAnimation(alphaAnimation);
        // A parent still draws a child while it has a running animation, so the text stays on
        // screen through the fade and is hidden once it ends. A new call replaces the text and
        // background and restarts the animation.
        setVisibility(View.INVISIBLE);
    }

    private void init(Context context) {
        mWarningBackground = ContextCompat.getDrawable(context, R.drawable.ocr_toast_warning);
        mNormalBackground = ContextCompat.getDrawable(context, R.drawable.ocr_toast_normal);
    }
}
