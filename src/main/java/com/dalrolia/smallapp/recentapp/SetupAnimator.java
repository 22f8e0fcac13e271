/*
 * FlipAnimator subclass whose end-of-flip hook is empty, so the flip only has a visual effect and
 * changes no switcher state.
 */
package com.dalrolia.smallapp.recentapp;

import android.content.Context;

import com.dalrolia.smallapp.recentapp.animation.FlipAnimator;

/**
 * Flip animation with nothing to do when the flip ends.
 */
class SetupAnimator extends FlipAnimator {
    final FastAppSwitcher switcher;

    SetupAnimator(FastAppSwitcher f, Context context) {
        super(context);
        switcher = f;
    }

    @Override
    public void onFlipFinished() {
    }
}
