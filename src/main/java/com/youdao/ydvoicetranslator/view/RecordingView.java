/*
 * A recording overlay that grows a wave view with the input level and runs a countdown whenever it
 * is shown. setVisibility(VISIBLE) starts a CountDownTimer of mMaxCountDown milliseconds, which
 * reveals the remaining seconds near the end and calls the CountDownListener when time runs out.
 * Hiding or detaching the view cancels the timer. init inflates the layout and sets the wave
 * sizes, and subclasses override it to use another layout.
 */
package com.youdao.ydvoicetranslator.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.ydvoicetranslator.R;
import com.youdao.ydvoicetranslator.utils.Utils;

/**
 * @brief 录音View
 **/
public class RecordingView extends FrameLayout {

    protected ImageView recordView;                // 切换颜色使用
    protected TextView mNoticeTV;                  // 底部提示信息
    protected TextView mCountDownTV;               // 中间录音剩余时间显示
    protected int waveSize;                         // 默认波纹大小
    protected int waveMaxSize;                      // 最大波纹大小
    protected View mWaveView;                       // 波纹View
    protected CountDownTimer mTimer;                // 倒计时器
    protected View mContainer;                      // 录音主容器View

    /**
     * Read each time a timer is created, so setMaxCountDown affects the next show and not a
     * countdown already running.
     */
    protected int mMaxCountDown = COUNTDOWN_DEFAULT;        // 最大录音时间是60秒

    protected static final int COUNTDOWN_DEFAULT = 60 * 1000;
    protected static final int COUNTDOWN_INTERVAL = 1000;
    protected static final int COUNTDOWN_SHOW_TIME = 5 * 1000;

    protected boolean isCancel = false;

    public RecordingView(Context context) {
        super(context);
        init(context);
    }

    public RecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called from every constructor, so a subclass override replaces this layout and these sizes.
     * The countdown text starts hidden.
     */
    protected void init(Context context) {
        waveSize = Utils.dip2px(getContext(), 63);
        waveMaxSize = Utils.dip2px(getContext(), 113);
        mContainer = LayoutInflater.from(context).inflate(R.layout.view_recording, this, true);
        mNoticeTV = (TextView) findViewById(R.id.tv_recording_notice);
        mCountDownTV = (TextView) findViewById(R.id.tv_recording_countdown);
        recordView = (ImageView) findViewById(R.id.im_record);
        mWaveView = findViewById(R.id.wave_recording);
        mCountDownTV.setVisibility(INVISIBLE);
    }

    /**
     * 根据百分比动态更新wave的 大小
     * @param percent 取值0~1
     */
    public void updateWavePercent(float percent) {
        // Values outside 0..1 are dropped and the wave keeps its last size.
        if (percent < 0 || percent > 1)
            return;

        // The size grows linearly from waveSize at 0 to twice waveSize at 1, capped at
        // waveMaxSize. With waveSize 100 px and waveMaxSize 180 px, 0.5 gives 150 and 0.9 gives
        // 190, which is capped to 180.
        int size = (int) ((float) waveSize + waveSize * percent);
        if (size > waveMaxSize) {
            size = waveMaxSize;
        }
        updateWaveSize(size);
    }

    private void updateWaveSize(int size) {
        ViewGroup.LayoutParams layoutParams = mWaveView.getLayoutParams();
        // Width and height get the same value, so the wave stays square.
        layoutParams.height = size;
        layoutParams.width = size;
        mWaveView.setLayoutParams(layoutParams);
    }

    /**
     * 设置底部notice的内容
     */
    public void setNoticeText(String text) {
        mNoticeTV.setText(text);
    }

    public void setNoticeText(int resid) {
        mNoticeTV.setText(resid);
    }

    public void setMaxCountDown(int max) {
        mMaxCountDown = max;
    }

    protected CountDownListener mListener;

    public void setCountDownListener(CountDownListener listener) {
        mListener = listener;
    }

    public void setContainerBackgroundResource(int resid) {
        mContainer.setBackgroundResource(resid);
    }

    public void setCancel(boolean isCancel){
        // The flag is stored, and the icon and wave drawables switch between the cancel and normal
        // styles.
        this.isCancel = isCancel;
        if (isCancel) {
            recordView.setBackgroundResource(R.drawable.ic_voice_red_on);
        	mWaveView.setBackgroundResource(R.drawable.bg_recording_wave_cancel);
        } else {
        	mWaveView.setBackgroundResource(R.drawable.bg_recording_wave);
            recordView.setBackgroundResource(R.drawable.ic_voice_blue_on);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Each show starts a fresh countdown; any other visibility cancels it. The old timer is
        // cancelled first, so calling this with VISIBLE twice leaves only one timer running.
        if (visibility == VISIBLE) {
            cancelCountDown();
            mTimer = newCountDown();
            mTimer.start();
        } else {
            cancelCountDown();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops the timer of a removed view from calling the listener later.
        super.onDetachedFromWindow();
        cancelCountDown();
    }

    private void cancelCountDown() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private CountDownTimer newCountDown() {
        // The countdown text is hidden again for each new timer until the final seconds.
        mCountDownTV.setVisibility(INVISIBLE);
        return new CountDownTimer(mMaxCountDown, COUNTDOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Remaining seconds appear once at most 6000 ms are left. A tick at 5990 ms
                // displays "5" because of integer division.
                if (millisUntilFinished <= COUNTDOWN_SHOW_TIME + 1000) {
                    mCountDownTV.setVisibility(VISIBLE);
                    mCountDownTV.setText(String.valueOf(millisUntilFinished / 1000));
                }
            }

            @Override
            public void onFinish() {
                // With no listener set, expiry only ends the timer.
                if (mListener != null) {
                    mListener.onFinish();
                }
            }
        };
    }

    public interface CountDownListener {
        void onFinish();
    }
}
