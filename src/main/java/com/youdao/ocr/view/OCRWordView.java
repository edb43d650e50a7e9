/*
 * Draws a recognized word and its dictionary translations inside a fixed 280 by 192 dp box centred
 * on the canvas. setWord and setResult supply the text and request a redraw, while setLock freezes
 * the view: while it is locked, both setters and every invalidate call are ignored. onDraw
 * recomputes the pen position on each pass, draws the word, skips a row's worth of height, then
 * draws translations one per line. Lines too wide for maxWidth go to drawLines, which shares
 * startY, mRect and currentTransLines with onDraw.
 */
package com.youdao.ocr.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.youdao.dict.model.YDLocalDictEntity;
import com.youdao.translator.R;
import com.youdao.translator.common.utils.Utils;
import com.youdao.ocr.utils.ViewUtils;

import java.util.List;

public class OCRWordView extends View {

    /**
     * Translations from the last accepted dictionary result; null means there is no result, so the
     * translation block is skipped.
     */
    private List<String> trans;
    private String word;

    private Paint mPaint;

    private int wordColor;
    private int phoneticColor;
    private int wordSize;
    private int phoneticSize;
    private int transSize;
    private int maxWidth;

    /**
     * Line budget for translations: the count is tested after each line is drawn, so the line that
     * raises currentTransLines to 4 is the last one shown.
     */
    private int maxTransLines;
    private int currentTransLines;

    /**
     * Pen position in pixels, reset at the start of each onDraw and moved down by every drawn
     * line, including the lines drawn in drawLines.
     */
    private int startX;
    private int startY;

    /**
     * While true, setWord, setResult and invalidate do nothing, so the current content stays on
     * screen.
     */
    private boolean isLock;
    private Rect mRect;

    public OCRWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Resources res = getResources();
        mPaint = new Paint();
        wordColor = res.getColor(R.color.white);
        phoneticColor = res.getColor(R.color.text_grey);
        mPaint.setAntiAlias(true);
        // Sizes are converted from dp to pixels once here, so a density change after construction
        // is not picked up.
        wordSize = Utils.dip2px(getContext(), 20);
        phoneticSize = Utils.dip2px(getContext(), 15);
        transSize = Utils.dip2px(getContext(), 15);
        maxWidth = Utils.dip2px(getContext(), 220);
        maxTransLines = 3;
        mRect = new Rect();
    }
    public void setLock(boolean lock){
        isLock = lock;
    }

    /**
     * Clears the old translations before storing the new word, so a previous result is never drawn
     * under a different word.
     */
    public void setWord(String w) {
        if (!isLock){
            reset();
            this.word = w;
            invalidate();
        }
    }

    /**
     * Every redraw request goes through this gate, including the ones made by the setters and by
     * clearWord.
     */
    @Override
    public void invalidate() {
        if (!isLock){
            super.invalidate();
        }
    }

    /**
     * A null entity is ignored, and a result arriving while locked is dropped rather than queued.
     */
    public void setResult(YDLocalDictEntity entity) {
        if (!isLock && null != entity) {
            this.trans = entity.translations; // 词典搜索结果
            setVisibility(View.VISIBLE);
            invalidate();
        }
    }

    /**
     * Not gated by the lock: the fields are cleared and the view hidden even while it is locked,
     * although the redraw request is then suppressed.
     */
    public void clearWord() {
        reset();
        setVisibility(View.GONE);
        invalidate();
    }

    private void reset() {
        this.word = "";
        this.trans = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int screenHeight = canvas.getHeight();
        int screenWidth = canvas.getWidth();
        int padding = Utils.dip2px(getContext(), 20);
        int rectWidth = Utils.dip2px(getContext(), 280);
        int rectHeight = Utils.dip2px(getContext(), 192);
        // Centres the box and insets it by the padding. Example at density 3 on a 1080 px wide
        // canvas: rectWidth 840 and padding 60, so startX = (1080 - 840) / 2 + 60 = 180.
        startY = (screenHeight - rectHeight) / 2 + padding;
        startX = (screenWidth - rectWidth) / 2 + padding;
        // 单词
        if (!TextUtils.isEmpty(word)) {
            mPaint.getTextBounds(word, 0, word.length(), mRect);
            mPaint.setTextSize(wordSize);
            mPaint.setColor(wordColor);
            ViewUtils.drawLine(word, canvas, mPaint, startX, startY, maxWidth, mRect);

        }

        // 音标
        startY = startY + (wordSize + phoneticSize) / 2 + 5;
        // Reserves a row below the word, with no text drawn in it. Example at density 3 (wordSize
        // 60, phoneticSize 45): first 52 + 5 = 57, then 45 + 20 = 65, so 122 px in all, applied
        // even when the word is empty.
        startY = startY + phoneticSize + 20;
        // The counter is reset on each draw because onDraw and drawLines both add to it.
        currentTransLines = 0;
        // 翻译
        if (null != trans) {
            mPaint.setColor(wordColor);
            mPaint.setTextSize(transSize);
            for (int i = 0; i < trans.size(); i++) {
                mPaint.getTextBounds(trans.get(i), 0, trans.get(i).length(), mRect);
                // Strings whose measured bounds are empty take no line and do not count toward the
                // limit.
                if (mRect.width() != 0 && mRect.height() != 0) {
                    // Only strings strictly wider than maxWidth are wrapped; one exactly maxWidth
                    // wide is drawn whole on a single line.
                    if (mRect.right - mRect.left > maxWidth) {
                        drawLines(trans.get(i), canvas);
                    } else {
                        currentTransLines++;
                        ViewUtils.drawLine(trans.get(i), canvas, mPaint, startX, startY, maxWidth, mRect);
                        // Every translation line advances by the text size plus 10 px.
                        startY = startY + 10 + transSize;
                    }

                    if (currentTransLines > maxTransLines) {
                        break;
                    }
                }
            }
        }
    }
    /**
     * Asset path loaded by setFont. Because a single Paint draws all text, the typeface applies to
     * the word and to the translations.
     */
    private final String FONT_NAME = "font/segoeui.ttf";
    /**
     * 设置字体 segoeui.ttf
     * @param mgr 资源管理器
     */
    public void setFont(AssetManager mgr) {
        // A null manager leaves the current typeface unchanged.
        if (null!=mgr) {
            Typeface typeface = Typeface.createFromAsset(mgr, FONT_NAME);
            this.mPaint.setTypeface(typeface);
        }
    }

    /**
     * Wraps one over-wide string greedily. Each while pass first tries the whole remainder, then
     * scans k downward from its full length until the prefix [0, k) is narrower than maxWidth. It
     * draws that prefix and keeps the rest for the next pass. Example: if only the first 18 of 30
     * characters fit, it draws 18 characters and the remaining 12 are measured again on the next
     * pass.
     */
    private void drawLines(String tmp, Canvas canvas) {
        if (!TextUtils.isEmpty(tmp)) {
            while (currentTransLines <= maxTransLines) {
                mPaint.getTextBounds(tmp, 0, tmp.length(), mRect);
                // If the remainder fits, it is drawn as the final line of this string and the
                // method returns to onDraw's loop.
                if (mRect.right - mRect.left < maxWidth) {
                    currentTransLines++;
                    ViewUtils.drawLine(tmp, canvas, mPaint, startX, startY, maxWidth, mRect);
                    startY = startY + 10 + transSize;
                    return;
                }
                if (currentTransLines > maxTransLines) {
                    break;
                }
                for (int k = tmp.length(); k > 0; k--) {
                    mPaint.getTextBounds(tmp, 0, k, mRect);
                    if (mRect.right - mRect.left < maxWidth) {
                        String line = tmp.substring(0, k);
                        tmp = tmp.substring(k);
                        currentTransLines++;
                        ViewUtils.drawLine(line, canvas, mPaint, startX, startY, maxWidth, mRect);
                        // Once the budget is exceeded, the for loop stops before advancing startY;
                        // the while condition is then false, so the method ends.
                        if (currentTransLines > maxTransLines) {
                            break;
                        }
                        startY = startY + 10 + transSize;
                        // Setting k to 0 ends the scan after one line, so the shortened remainder
                        // is measured again from the top of the while loop.
                        k = 0;
                    }
                }
            }
        }
    }
    
    /**
     * Returns true in every context, not only inside a layout editor.
     */
    @Override
    public boolean isInEditMode() {
        return true;
    }
}
