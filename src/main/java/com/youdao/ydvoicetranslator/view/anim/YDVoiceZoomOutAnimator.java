/*
 * Shrinks a view evenly from full size to 45% while fading it to transparent, with all three
 * property animators running together in the base class's animator set.
 */
package com.youdao.ydvoicetranslator.view.anim;

import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * 远出动画
 */
public class YDVoiceZoomOutAnimator extends BaseViewAnimator {
    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "scaleX", 1, 0.45f),//水平方向的动画
                ObjectAnimator.ofFloat(target, "scaleY", 1, 0.45f),//垂直方向动画
                ObjectAnimator.ofFloat(target, "alpha", 1, 0)//透明度的动画
        );
    }
}
