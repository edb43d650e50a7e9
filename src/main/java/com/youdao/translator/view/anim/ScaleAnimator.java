/*
 * Grows a view from zero to full size on both axes while fading it from 0.3 to full opacity,
 * around a fixed pivot.
 */
package com.youdao.translator.view.anim;

import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.nineoldandroids.animation.ObjectAnimator;

public class ScaleAnimator extends BaseViewAnimator {

    /**
     * Static and shared by all instances, read when prepare runs; each pivot animator holds its
     * value constant from start to end.
     */
    public static int PIVOT_X = 0, PIVOT_Y = 0;

    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 0.3f, 1f),
                ObjectAnimator.ofFloat(target, "scaleX", 0, 1f),
                ObjectAnimator.ofFloat(target, "scaleY", 0, 1f),
                ObjectAnimator.ofFloat(target, "pivotX", PIVOT_X, PIVOT_X),
                ObjectAnimator.ofFloat(target, "pivotY", PIVOT_Y, PIVOT_Y)
        );
    }
}
