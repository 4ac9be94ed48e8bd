package com.ixverex.raw3a.ui.listener;

import android.animation.Animator;

/**
 * Empty Animator.AnimatorListener, so a listener overrides only the callbacks it needs.
 */
public class AnimationListenerAdapter implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
