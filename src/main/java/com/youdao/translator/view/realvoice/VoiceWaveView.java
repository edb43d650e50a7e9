/*
 * Makes a view pulse by animating its own scale from 1 up to a peak taken from the volume and back
 * to 1. Both update methods set the peak to the input plus one, capped at 2.5. Each starts an
 * animation only when none is running. The isAnimating flag is set on start and cleared by the end
 * and cancel callbacks this class receives as the animators' listener, so calls made during an
 * animation are dropped rather than queued.
 */
package com.youdao.translator.view.realvoice;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class VoiceWaveView extends View implements Animator.AnimatorListener {

    private boolean isAnimating = false;

    public VoiceWaveView(Context context) {
        super(context);
    }

    public VoiceWaveView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceWaveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void updateWavePercent(float mVolume, int refreshTime, boolean isLoop) {
        if(!isAnimating){
            isAnimating = true;
            float volume = mVolume;
            volume += 1;
            // For example, an input of 0.4 peaks at 1.4, and an input of 2.0 gives 3.0, which is
            // capped to 2.5.
            if(volume > 2.5){
                volume = 2.5f;
            }
            ObjectAnimator animatorX = ObjectAnimator.ofFloat(this, "scaleX", 1, volume, 1);
            animatorX.setInterpolator(new LinearInterpolator());
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "scaleY", 1, volume, 1);
            animatorY.setInterpolator(new LinearInterpolator());
            // Infinite repeats mean the set never ends on its own, so isAnimating stays true and
            // later calls are ignored until the animation is cancelled.
            if (isLoop) {
                animatorX.setRepeatMode(ObjectAnimator.REVERSE);
                animatorX.setRepeatCount(ObjectAnimator.INFINITE);
                animatorY.setRepeatMode(ObjectAnimator.REVERSE);
                animatorY.setRepeatCount(ObjectAnimator.INFINITE);
            }

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(animatorX, animatorY);
            animatorSet.addListener(this);
            // The set's duration applies to each child, so one full cycle of 1, then peak, then 1
            // takes refreshTime milliseconds.
            animatorSet.setDuration(refreshTime).start();
        }
    }

    public void updateWaveViewYPercent(float mVolume, int refreshTime) {
        if(!isAnimating){
            isAnimating = true;
            float volume = mVolume;
            volume += 1;
            if(volume > 2.5){
                volume = 2.5f;
            }
            // Only the vertical scale moves here, once and with no repeat, so the end callback
            // always clears the flag.
            ObjectAnimator animatorY = ObjectAnimator.ofFloat(this, "scaleY", 1, volume, 1);
            animatorY.setInterpolator(new LinearInterpolator());

            animatorY.addListener(this);
            animatorY.setDuration(refreshTime).start();
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        isAnimating = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        isAnimating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
