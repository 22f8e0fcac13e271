package com.dalrolia.smallapp.recentapp;

import android.content.Context;

import com.dalrolia.smallapp.recentapp.animation.FlipAnimator;

/**
 * Flip animation that passes the stored flag to refreshMode once the flip ends.
 */
class RefreshTask extends FlipAnimator {
    private final boolean refresh;
    final FastAppSwitcher switcher;

    RefreshTask(FastAppSwitcher f, Context context, boolean gridMode) {
        super(context);
        switcher = f;
        refresh = gridMode;
    }

    @Override
    public void onFlipFinished() {
        switcher.refreshMode(refresh);
    }
}
