/*
 * Fades a view from transparent to opaque while lifting it 20 pixels up to its resting place, with
 * both animators played together in the base class's animator set.
 */
package com.youdao.ydvoicetranslator.view.anim;

import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * 渐变淡入向上滑动动画
 */
public class YDVoiceFadeInUpAnimator extends BaseViewAnimator {

    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 0, 1),
                ObjectAnimator.ofFloat(target, "translationY", 20, 0)
        );
    }
}
