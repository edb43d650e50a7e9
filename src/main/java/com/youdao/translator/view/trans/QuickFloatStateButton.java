/*
 * Keeps FloatStateTextButton's press handling and, on each press, also records a
 * "notification_voice" action event through Stats.
 */
package com.youdao.translator.view.trans;

import android.content.Context;
import android.util.AttributeSet;

import com.youdao.translator.common.utils.Stats;
import com.youdao.ydvoicetranslator.view.FloatStateTextButton;

public class QuickFloatStateButton extends FloatStateTextButton {
    public QuickFloatStateButton(Context context) {
        super(context);
    }

    public QuickFloatStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuickFloatStateButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onPressed() {
        // The parent's handling runs first, so the statistic is logged after it.
        super.onPressed();
        Stats.doEventStatistics(Stats.StatsType.action, "notification_voice");
    }
}
