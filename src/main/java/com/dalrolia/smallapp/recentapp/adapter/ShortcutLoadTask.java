/*
 * Deferred icon load for one ShortcutAdapter row, run on loadHandler's thread. It calls
 * cache.loadIcon with true and, when an icon comes back, posts a ShortcutPostRunnable to the
 * adapter's main handler. A null result leaves the default thumbnail.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.task.RowLoadTask;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;
import com.dalrolia.smallapp.recentapp.util.IconCache;

class ShortcutLoadTask extends RowLoadTask {

  /**
   * Package-visible so the post-runnable can read the adapter's iconBounds when it applies the
   * icon.
   */
  final ShortcutAdapter adapter;

  private final IconCache cache;
  private final RecentItem item;
  private final ShortcutTag tag;
  private final FastAppSwitcherApp app;

  ShortcutLoadTask(ShortcutAdapter adapter,
                   int position, IconCache cache, RecentItem item,
                   ShortcutTag tag,
                   FastAppSwitcherApp app) {
    super(position);
    this.adapter = adapter;
    this.cache = cache;
    this.item = item;
    this.tag = tag;
    this.app = app;
  }

  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    // Background Thread
    CachedIcon icon = cache.loadIcon(item, true);
    if (icon != null) {
      ShortcutPostRunnable task =
              new ShortcutPostRunnable(this, tag, app, icon);
      adapter.mainHandler.post(task);
    }
  }
}
