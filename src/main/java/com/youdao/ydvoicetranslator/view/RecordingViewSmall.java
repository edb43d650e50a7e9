/*
 * A smaller RecordingView that inflates view_recording_small, uses a narrower wave range and its
 * own normal and cancel icons, and inherits the countdown and wave sizing.
 */
package com.youdao.ydvoicetranslator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.ydvoicetranslator.R;
import com.youdao.ydvoicetranslator.utils.Utils;

/**
 * @brief 小录音View
 **/
public class RecordingViewSmall extends RecordingView {

    public RecordingViewSmall(Context context) {
        super(context);
    }

    public RecordingViewSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordingViewSmall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the parent's init, which the parent constructors call. The wave spans 65 to 85 dp,
     * so with updateWavePercent it reaches the cap at about 0.31 (65 × 1.31 ≈ 85); larger levels
     * change nothing.
     */
    protected void init(Context context) {
        waveSize = Utils.dip2px(getContext(), 65);
        waveMaxSize = Utils.dip2px(getContext(), 85);
        mContainer = LayoutInflater.from(context).inflate(R.layout.view_recording_small, this, true);
        mNoticeTV = (TextView) findViewById(R.id.tv_recording_notice);
        mCountDownTV = (TextView) findViewById(R.id.tv_recording_countdown);
        recordView = (ImageView) findViewById(R.id.im_record);
        mWaveView = findViewById(R.id.wave_recording);
        mCountDownTV.setVisibility(INVISIBLE);
    }

    /**
     * Makes the same switch as the parent, with this layout's own icon drawables and the shared
     * wave drawables.
     */
    public void setCancel(boolean isCancel){
        this.isCancel = isCancel;
        if (isCancel) {
            recordView.setBackgroundResource(R.drawable.ic_record_cancel);
            mWaveView.setBackgroundResource(R.drawable.bg_recording_wave_cancel);
        } else {
        	mWaveView.setBackgroundResource(R.drawable.bg_recording_wave);
            recordView.setBackgroundResource(R.drawable.ic_record_okay);
        }
    }
}
