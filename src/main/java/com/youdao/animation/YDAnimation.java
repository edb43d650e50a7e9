/*
 * Fluent wrapper over one YoYo composer. builder creates the animator through its no-argument
 * constructor. Each setter forwards to the composer and returns this, and playOn starts the
 * animation on a view.
 */
package com.youdao.animation;

import android.view.View;
import android.view.animation.Interpolator;

import com.daimajia.androidanimations.library.BaseViewAnimator;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;

/**
 * Plays a view animator on a view: builder(AnimatorClass).duration(..).playOn(view), over the
 * served YoYo composer.
 */
public class YDAnimation {

    private final YoYo.AnimationComposer composer;

    private YDAnimation(BaseViewAnimator animator) {
        composer = YoYo.with(animator);
    }

    /**
     * The animator class needs an accessible no-argument constructor. If it cannot be created, the
     * checked exception is wrapped in IllegalArgumentException.
     */
    public static YDAnimation builder(Class<? extends BaseViewAnimator> animatorClass) {
        try {
            return new YDAnimation(animatorClass.newInstance());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(animatorClass + " cannot be created", e);
        }
    }

    public YDAnimation duration(long duration) {
        composer.duration(duration);
        return this;
    }

    public YDAnimation interpolate(Interpolator interpolator) {
        composer.interpolate(interpolator);
        return this;
    }

    public YDAnimation addAnimatorListener(Animator.AnimatorListener listener) {
        composer.withListener(listener);
        return this;
    }

    public void playOn(View target) {
        composer.playOn(target);
    }
}
