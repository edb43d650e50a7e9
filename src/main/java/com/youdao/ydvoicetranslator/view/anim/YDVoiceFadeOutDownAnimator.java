/*
 * Fades a view from opaque to transparent while moving it 10 pixels down from its resting place,
 * with both animators played together in the base class's animator set.
 */
package com.youdao.ydvoicetranslator.view.anim;

import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * 渐变淡出向下滑动动画
 */
public class YDVoiceFadeOutDownAnimator extends BaseViewAnimator {

    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 1, 0),//透明度
                ObjectAnimator.ofFloat(target, "translationY", 0, 10)//垂直平移
        );
    }
}
