/*
 * Feeds TwoWayView scroll events to an ItemViewProvider that translates item views and to the
 * switcher's icon caching. onScroll tracks direction by comparing the first visible item with the
 * last one seen. onScrollStateChanged uses that direction to start caching from the leading edge,
 * or stops caching while flinging.
 */
package com.dalrolia.smallapp.recentapp;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.adapter.RecentAppAdapter;
import com.dalrolia.view.Alignment;
import com.dalrolia.view.ItemTranslationAnimator;
import com.dalrolia.view.Orientation;
import org.lucasr.twowayview.TwoWayView;

class ScrollListener implements TwoWayView.OnScrollListener {
    private int lastPosition;
    private boolean movingForward;
    final FastAppSwitcher switcher;
    ItemTranslationAnimator translationAnimator;

    ScrollListener(FastAppSwitcher f, boolean vertical) {
        switcher = f;
        lastPosition = 0;
        // Middle alignment with a variation of 0.75; the vertical flag sets the animator's
        // orientation to match the list.
        translationAnimator = new ItemViewProvider(this,
                vertical ? Orientation.VERTICAL : Orientation.HORIZONTAL,
                Alignment.MIDDLE, 0.75f);
    }

    @Override
    public void onScroll(TwoWayView twoWayView, int firstVisibleItem, int visibleItemCount,
                  int totalItemCount) {
        translationAnimator.applyTranslation(twoWayView, firstVisibleItem, visibleItemCount, totalItemCount);

        // Direction changes only when firstVisibleItem changes, so it keeps its last value
        // otherwise.
        if (lastPosition != firstVisibleItem) {
            // Example: lastPosition 3 with first visible 5 gives forward; a later first visible of
            // 2 gives backward.
            movingForward = lastPosition < firstVisibleItem;
            Logger.debug("CACHER: Move Forward =" + lastPosition + "<" + firstVisibleItem);
            lastPosition = firstVisibleItem;
        }
    }

    @Override
    public void onScrollStateChanged(TwoWayView twoWayView, int scrollState) {
        translationAnimator.onScrollStateChanged(twoWayView, scrollState);
        // Cache icons while not flinging, stop the cacher otherwise.
        if (scrollState < SCROLL_STATE_FLING) {
            RecentAppAdapter adapter = (RecentAppAdapter) twoWayView.getAdapter();
            if (adapter != null) {
                // Forward scrolling starts caching at the last visible item and backward at the
                // first, so caching runs ahead of the scroll.
                switcher.cacheVisibleIcons(adapter,
                        movingForward ? twoWayView.getLastVisiblePosition() : twoWayView.getFirstVisiblePosition(),
                        movingForward);
            }
        } else {
            switcher.stopItemCacher();
        }
    }
}
