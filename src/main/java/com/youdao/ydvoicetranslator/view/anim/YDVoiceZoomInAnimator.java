/*
 * Grows a view from 45% scale, overshooting to 120% and settling back through 90% to full size,
 * while fading it in. Both axes share the same keyframes, so the view keeps its proportions.
 */
package com.youdao.ydvoicetranslator.view.anim;

import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * 近入动画
 */
public class YDVoiceZoomInAnimator extends BaseViewAnimator {
    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "scaleX", 0.45f, 1.2f, 0.9f, 1),//水平方向的动画
                ObjectAnimator.ofFloat(target, "scaleY", 0.45f, 1.2f, 0.9f, 1),//垂直方向的动画
                ObjectAnimator.ofFloat(target, "alpha", 0, 1)//透明度的动画
        );
    }
}
