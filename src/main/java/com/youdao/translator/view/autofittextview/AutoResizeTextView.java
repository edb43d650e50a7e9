/*
 * Fits text into the view in two steps, both driven from onLayout. On the first layout that has
 * text, a positive expansion and layout params, the view measures the text on one line; if that is
 * wider than the box, it widens itself by at most the expansion and returns, leaving the work to
 * the next layout. Every other layout pass lowers the text size one pixel at a time until a
 * StaticLayout of the text fits the inner height or the minimum size is reached.
 */
package com.youdao.translator.view.autofittextview;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

/**
 * A text view that shrinks its text, down to a smallest size, until it fits its box. It may first grow
 * to the right by up to the expansion set, when the text is wider than the box.
 */
public class AutoResizeTextView extends AppCompatTextView {
    private float mMinTextSize;
    private int mExpansion;
    /**
     * Set once the widening check has run, so the check runs at most once per view, even if the
     * text changes later.
     */
    private boolean mExpanded;

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
    }

    /** Pixels the view may grow to its right. */
    public void setExpansion(int expansion) {
        mExpansion = Math.max(0, expansion);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ViewGroup.LayoutParams params = getLayoutParams();
        int width = right - left;
        if (!mExpanded && mExpansion > 0 && params != null && getText().length() > 0) {
            mExpanded = true;
            // Measures the text as one unbroken line and adds the side padding, so the result can
            // be compared with the full view width.
            float textWidth = getPaint().measureText(getText().toString())
                    + getCompoundPaddingLeft() + getCompoundPaddingRight();
            if (textWidth > width) {
                // Example: width 200, text 260 wide and expansion 40 give 240; with expansion 100
                // the result is 260, just wide enough for the text.
                params.width = width + (int) Math.min(mExpansion, textWidth - width);
                setWidth(params.width);
                setLayoutParams(params);
                // The changed layout params lead to another layout pass, and the resize step runs
                // then, at the new width.
                return;
            }
        }
        // Padding is taken off so the text is fitted into the content area only.
        resizeText(width - getCompoundPaddingLeft() - getCompoundPaddingRight(),
                bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom());
    }

    private void resizeText(int width, int height) {
        CharSequence text = getText();
        // There is nothing to fit, or the box has no room yet, as before the first real measure.
        if (text.length() == 0 || width <= 0 || height <= 0) {
            return;
        }
        // A copy, so that trial sizes don't change the paint the view draws with.
        TextPaint paint = new TextPaint(getPaint());
        float size = getTextSize();
        // Starts from the current size. Example: 20px with a minimum of 12px tries 19, 18 and so
        // on, and stops at the first size whose height fits, or at 12 even if the text still
        // overflows.
        while (size > mMinTextSize && textHeight(text, paint, width, size) > height) {
            size = Math.max(mMinTextSize, size - 1);
        }
        // Sizes only go down here, so shorter text set later keeps the smaller size; setTextSize
        // is called only on a change because it requests a new layout.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * Height of the text wrapped at the given width and size, built with the view's own line
     * spacing and font-padding settings so that it matches the drawn text.
     */
    private int textHeight(CharSequence text, TextPaint paint, int width, float size) {
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getHeight();
    }
}
