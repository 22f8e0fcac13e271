/*
 * Runs on the main thread after a shortcut icon loads. If the tag's position still equals the
 * task's positionTag, the icon is applied with the adapter's iconBounds; otherwise the row was
 * rebound and the icon is discarded.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;

class ShortcutPostRunnable implements Runnable {

  final ShortcutLoadTask task;
  private final ShortcutTag tag;
  private final FastAppSwitcherApp app;
  private final CachedIcon icon;

  ShortcutPostRunnable(ShortcutLoadTask task, ShortcutTag tag, FastAppSwitcherApp app, CachedIcon icon) {
    this.task = task;
    this.tag = tag;
    this.app = app;
    this.icon = icon;
  }

  @Override
  public void run() {
    // make sure we are not out of sync
    if (task.positionTag != tag.position) {
      return;
    }

    ShortcutAdapter.applyShortcutIcon(app, tag, icon, task.adapter.iconBounds);
  }
}
