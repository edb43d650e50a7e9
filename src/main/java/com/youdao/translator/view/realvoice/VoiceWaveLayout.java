/*
 * Holds three VoiceWaveView children inflated from view_voice_wave and drives them together,
 * passing one volume value to all three with staggered durations so they pulse out of step. The
 * child fields are bound by Injector in onFinishInflate, so updateWavePercent needs that binding
 * to have run first.
 */
package com.youdao.translator.view.realvoice;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.youdao.translator.R;
import com.youdao.translator.common.annotation.Injector;
import com.youdao.translator.common.annotation.ViewId;

public class VoiceWaveLayout extends LinearLayout {

    @ViewId(R.id.view_start)
    private VoiceWaveView startView;
    @ViewId(R.id.view_middle)
    private VoiceWaveView middleView;
    @ViewId(R.id.view_end)
    private VoiceWaveView endView;

    public VoiceWaveLayout(Context context) {
        this(context, null);
    }

    public VoiceWaveLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceWaveLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_voice_wave, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds the @ViewId fields to the children that the constructor inflated; this runs when
        // the layout finishes inflating from XML.
        Injector.inject(this, this);
    }

    public void updateWavePercent(float percent, int refreshTime) {
        // Durations grow by 100 ms per child, so a refreshTime of 300 gives 300, 400 and 500 ms. A
        // child that is still animating ignores the call.
        startView.updateWaveViewYPercent(percent, refreshTime);
        middleView.updateWaveViewYPercent(percent, refreshTime + 100);
        endView.updateWaveViewYPercent(percent, refreshTime + 200);
    }
}
