/*
 * Fades a view in from a quarter opacity to fully opaque through the animator set the base class
 * supplies.
 */
package com.youdao.translator.view.anim;

import android.view.View;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.nineoldandroids.animation.ObjectAnimator;

public class AlphaInAnimator extends BaseViewAnimator {

    @Override
    public void prepare(View target) {
        getAnimatorAgent().playTogether(
                ObjectAnimator.ofFloat(target, "alpha", 0.25f, 1)
        );
    }
}
