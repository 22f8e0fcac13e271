/*
 * Binds one mode value at construction, and recent is final, so flipping toward the other mode
 * takes a new instance.
 */
package com.dalrolia.smallapp.recentapp;

import android.content.Context;

import com.dalrolia.smallapp.recentapp.animation.FlipAnimator;

/**
 * Flip animation that passes the stored recent-mode flag to refreshMode once the flip ends.
 */
class ModeSwitchAnimator extends FlipAnimator {
    private final boolean recent;
    final FastAppSwitcher switcher;

    ModeSwitchAnimator(FastAppSwitcher f, Context context, boolean recent) {
        super(context);
        switcher = f;
        this.recent = recent;
    }

    @Override
    public void onFlipFinished() {
        switcher.refreshMode(recent);
    }
}
