/*
 * Lookup card for OCR results that keeps the base card's behaviour and adds click statistics for
 * opening the full entry and for playing pronunciation.
 */
package com.youdao.ocr.view;

import android.content.Context;
import android.util.AttributeSet;

import com.youdao.translator.common.utils.Stats;

public class OCRResultView extends BaseWordView {

    public OCRResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OCRResultView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void close() {
    }

    @Override
    protected void jumpMore() {
        super.jumpMore();

        Stats.doEventStatistics(Stats.StatsType.click, "DictDetail_OCR");
    }

    @Override
    protected void onPlayPronounce(PronounceType type) {
        Stats.doEventStatistics(Stats.StatsType.click, "VoiceQuery_OCR");
    }
}
