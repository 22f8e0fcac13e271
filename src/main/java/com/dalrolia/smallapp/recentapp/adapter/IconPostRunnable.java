/*
 * Main-thread hand-off for a loaded icon. If the row's IconTag still holds the task's positionTag,
 * the drawable is applied with animation. Otherwise the row was rebound (for example, task for 3
 * and tag now at 8) and the icon is dropped.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import android.graphics.drawable.Drawable;

import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;

class IconPostRunnable implements Runnable {

  final IconLoadTask task;
  private final IconTag tag;
  private final FastAppSwitcherApp app;
  private final Drawable drawable;

  IconPostRunnable(IconLoadTask task, IconTag tag, FastAppSwitcherApp app, Drawable drawable) {
    this.task = task;
    this.tag = tag;
    this.app = app;
    this.drawable = drawable;
  }

  @Override
  public void run() {
    // make sure we are not out of sync
    if (task.positionTag != tag.position) {
      return;
    }

    AppIconAdapter.applyIcon(app, tag, drawable, true);
  }
}
