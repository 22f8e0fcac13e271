/*
 * Writes the adapter's package-visible dataChanged field directly; only onAnimationEnd is
 * overridden, and that is also called after a cancel, so a cancelled slide clears the flag too.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Clears the adapter's dataChanged flag when a row's slide ends, so later rebinds do not slide.
 */
class RowMoveAnimatorListener extends AnimatorListenerAdapter {

    final RecentAppAdapter adapter;

    RowMoveAnimatorListener(RecentAppAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        adapter.dataChanged = false;
    }
}
