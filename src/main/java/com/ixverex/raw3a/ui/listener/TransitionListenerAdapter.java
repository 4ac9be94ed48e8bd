/*
 * Implements all five TransitionListener callbacks as empty bodies. A subclass that overrides one
 * of them leaves the other four doing nothing.
 */
package com.ixverex.raw3a.ui.listener;

import android.transition.Transition;

/**
 * Empty Transition.TransitionListener, so a listener overrides only the callbacks it needs.
 */
public class TransitionListenerAdapter implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    /**
     * Pause and resume belong to the interface as well, so they need bodies here too.
     */
    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
