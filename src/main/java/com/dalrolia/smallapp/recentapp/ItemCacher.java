/*
 * start posts this runnable to switcher.cacheHandler. Each run loads one adapter item's icon
 * through the application's IconCache, steps position by one and posts itself again. Reaching -1
 * or the adapter count wraps back to startPosition. After 100 loads the walk resets and calls
 * stop, which drops pending posts and marks the cacher idle. start resets position only when idle;
 * otherwise the walk continues from where it is with a fresh count.
 */
package com.dalrolia.smallapp.recentapp;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.adapter.RecentAppAdapter;
import com.dalrolia.smallapp.recentapp.model.RecentItem;

/**
 * Pre-loads the icons of adapter items on the cache handler, one item per post,
 * walking forward or backward from a start position.
 */
public class ItemCacher implements Runnable {
    private int cachedCount;
    RecentAppAdapter adapter;
    private int startPosition;

    private boolean forward;
    final FastAppSwitcher switcher;
    private boolean idle;
    private int position;

    public ItemCacher(FastAppSwitcher switcher, RecentAppAdapter adapter) {
        position = 0;
        this.switcher = switcher;
        idle = true;
        forward = true;
        this.startPosition = 0;
        this.adapter = adapter;
    }

    public void stop() {
        cachedCount = 0;
        if (switcher.cacheHandler != null) {
            switcher.cacheHandler.removeCallbacks(this);
        }
        idle = true;
    }

    public void start() {
        if (idle) {
            position = startPosition;
            switcher.removeCallbacks(this);
            Logger.debug("CACHER: Resume from " + startPosition);
        }
        cachedCount = 0;
        if (switcher.cacheHandler != null) {
            switcher.cacheHandler.post(this);
        }
        idle = false;
    }

    @Override
    public void run() {
        if (adapter != null) {
            RecentItem item = null;
            int count;
            // The main thread refills the adapter under its monitor, so count and item are read
            // under it too.
            synchronized (adapter) {
                count = adapter.getCount();
                // If the adapter has shrunk below position, item stays null and nothing is
                // reposted, so the walk ends there.
                if (count > 0 && position < count) {
                    item = adapter.getItem(position);
                    Logger.debug("CACHER: Caching pos " + position);
                }
            }

            if (item != null) {
                ((FastAppSwitcherApp) switcher.getApplicationContext()).getIconCache().loadIcon(item, true);
                this.cachedCount++;
                if (this.cachedCount < 100) {
                    if (forward) {
                        position++;
                        if (switcher.cacheHandler != null) {
                            switcher.cacheHandler.post(this);
                        }
                    } else {
                        position--;
                        if (switcher.cacheHandler != null) {
                            switcher.cacheHandler.post(this);
                        }
                    }

                    // Example: walking forward from startPosition 5 with count 8 loads 5, 6 and 7,
                    // then 8 equals count and position returns to 5. Walking backward from 2 loads
                    // 2, 1 and 0, then wraps at -1.
                    if (position == -1
                            || position == count) {
                        position = startPosition;
                    }
                } else {
                    position = startPosition;
                    this.cachedCount = 0;
                    stop();
                }
            }
        }
    }

    public void setAdapter(RecentAppAdapter adapter) {
        this.adapter = adapter;
    }

    public void setForward(boolean forward) {
        this.forward = forward;
    }

    public void setStartPosition(int sp) {
        int count = adapter != null ? adapter.getCount() : 0;
        // The current position decides the outcome: with count 10 and position 10, the start
        // becomes 0 whatever sp is.
        startPosition = position == -1 || position == count ? 0 : sp;
    }
}
