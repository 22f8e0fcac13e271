package com.dalrolia.smallapp.recentapp;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.adapter.RecentAppAdapter;
import com.dalrolia.view.Alignment;
import com.dalrolia.view.ItemTranslationAnimator;
import com.dalrolia.view.Orientation;
import org.lucasr.twowayview.TwoWayView;

/**
 * Scroll callback that animates items and drives the icon cacher.
 */
class ScrollListener implements TwoWayView.OnScrollListener {
    private int lastPosition;
    private boolean movingForward;
    final FastAppSwitcher switcher;
    ItemTranslationAnimator scroller;

    ScrollListener(FastAppSwitcher f, boolean vertical) {
        switcher = f;
        lastPosition = 0;
        // Vertical lists translate along the vertical axis, otherwise horizontal. The middle
        // alignment and 0.75f are passed through unchanged.
        scroller = new ItemViewProvider(this,
                vertical ? Orientation.VERTICAL : Orientation.HORIZONTAL,
                Alignment.MIDDLE, 0.75f);
    }

    @Override
    public void onScroll(TwoWayView twoWayView, int i, int i2,
                  int i3) {
        scroller.applyTranslation(twoWayView, i, i2, i3);

        // Direction changes only when i changes, so it keeps its last value otherwise.
        if (lastPosition != i) {
            movingForward = lastPosition < i;
            Logger.debug("CACHER: Move Forward =" + lastPosition + "<" + i);
            lastPosition = i;
        }
    }

    @Override
    public void onScrollStateChanged(TwoWayView twoWayView, int i) {
        scroller.onScrolled(twoWayView, i);
        // Cache icons while not flinging, stop the cacher otherwise.
        if (i < 2) {
            RecentAppAdapter adapter = (RecentAppAdapter) twoWayView.getAdapter();
            if (adapter != null) {
                // Forward caching starts at the last visible item, backward caching at the first
                // visible one.
                switcher.animateAdapter(adapter,
                        movingForward ? twoWayView.getLastVisiblePosition() : twoWayView.getFirstVisiblePosition(),
                        movingForward);
            }
        } else {
            switcher.stopScroll();
        }
    }
}
