/*
 * Builds and starts a ValueAnimator that moves a point through the given Anim points in order, and
 * hands each update listener a newly interpolated Anim.
 */
package com.telvatix.hs.utils;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;

/**
 * Animates through a row of Anim points; each update hands the current Anim to the listener.
 */
public class lxAnimation {

    public static class Anim {
        public float x;
        public float y;

        public Anim(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    private static final TypeEvaluator<Anim> EVALUATOR = new TypeEvaluator<Anim>() {
        @Override
        public Anim evaluate(float fraction, Anim start, Anim end) {
            // Linear on both axes: fraction 0.25 from (0,0) to (100,40) gives (25,10). A new Anim
            // is made on each call, so start and end stay unchanged.
            return new Anim(start.x + fraction * (end.x - start.x), start.y + fraction * (end.y - start.y));
        }
    };

    public static ValueAnimator Animator(long duration, ValueAnimator.AnimatorUpdateListener updateListener,
                                         android.animation.Animator.AnimatorListener listener, Anim... anims) {
        // The cast passes the points as the list of values itself. The animator is started before
        // it is returned, so callers get one that is already running.
        ValueAnimator animator = ValueAnimator.ofObject(EVALUATOR, (Object[]) anims);
        animator.setDuration(duration);
        if (updateListener != null) {
            animator.addUpdateListener(updateListener);
        }
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
        return animator;
    }
}
