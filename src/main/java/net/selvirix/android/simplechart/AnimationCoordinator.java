/*
 * Runs a single 0-to-1 progress value over time with a ValueAnimator and reports each change to
 * one listener. Both the listener and the `animation` settings field must be set before start(),
 * since start() reads them without a null check. start() first notifies once with status PREPARING
 * and progress 0. It then builds a fresh animator whose callbacks set ANIMATING at start, STOPPED
 * at end, and copy the animated fraction into progress. stop() and reset() pause the current
 * animator and zero progress, differing only in the status they leave behind.
 */
package net.selvirix.android.simplechart;

import android.animation.Animator;
import android.animation.ValueAnimator;

public class AnimationCoordinator {
    private Animator animator = null;
    private OnAnimationUpdateLister onAnimationUpdateLister;
    Animation animation = null;
    Status status = Status.PREPARING;
    float progress = 0;

    AnimationCoordinator() {
    }

    void setOnAnimationUpdateLister(OnAnimationUpdateLister onAnimationUpdateLister) {
        this.onAnimationUpdateLister = onAnimationUpdateLister;
    }

    void start() {
        // A paused animator fires no further updates, so a replaced run stops writing progress or
        // notifying once the new one begins.
        if (animator != null) animator.pause();
        status = Status.PREPARING;
        progress = 0;
        onAnimationUpdateLister.onAnimationUpdate(this);

        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setFloatValues(0, 1);
        valueAnimator.setDuration(animation.duration);
        valueAnimator.setInterpolator(animation.timeInterpolator);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = animation.getAnimatedFraction();
                onAnimationUpdateLister.onAnimationUpdate(AnimationCoordinator.this);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                AnimationCoordinator.this.status = Status.ANIMATING;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                AnimationCoordinator.this.status = Status.STOPPED;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        if (animation.delay > 0) {
            valueAnimator.setStartDelay(animation.delay);
        }
        animator = valueAnimator;
        animator.start();
    }

    void stop() {
        if (animator != null) animator.pause();
        status = Status.STOPPED;
        progress = 0;
    }

    void reset() {
        if (animator != null) animator.pause();
        status = Status.PREPARING;
        progress = 0;
    }

    interface OnAnimationUpdateLister {
        void onAnimationUpdate(AnimationCoordinator coordinator);
    }

    enum Status {
        PREPARING, ANIMATING, STOPPED
    }
}
