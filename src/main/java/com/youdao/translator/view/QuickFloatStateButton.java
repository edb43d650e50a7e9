/*
 * A floating-state text button that, on each press, runs the parent's press handling first and
 * then records a "notification_voice" action event through Stats.
 */
package com.youdao.translator.view;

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

    public QuickFloatStateButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onPressed() {
        super.onPressed();
        Stats.doEventStatistics(Stats.StatsType.action, "notification_voice");
    }
}
