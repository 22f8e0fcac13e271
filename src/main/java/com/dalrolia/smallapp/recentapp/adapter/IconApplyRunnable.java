/*
 * Main-thread step that applies a loaded CachedIcon to an IconViewHolder row through
 * OrderAdapter.loadIconInto with animation. It does so only when the task's positionTag still
 * matches the holder's position, so a recycled row does not receive another row's icon.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;

class IconApplyRunnable implements Runnable {
  final OrderIconTask task;
  private final IconViewHolder holder;
  private final FastAppSwitcherApp app;
  private final CachedIcon icon;

  IconApplyRunnable(OrderIconTask task, IconViewHolder holder, FastAppSwitcherApp app, CachedIcon icon) {
    this.task = task;
    this.holder = holder;
    this.app = app;
    this.icon = icon;
  }

  @Override
  public void run() {
    // make sure we are not out of sync
    if (task.positionTag != holder.position) {
      return;
    }

    OrderAdapter.loadIconInto(app, holder, icon, true);
  }
}
