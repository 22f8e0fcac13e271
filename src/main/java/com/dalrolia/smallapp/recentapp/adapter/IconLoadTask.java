/*
 * Deferred load for one AppIconAdapter row, run on loadHandler's thread. It asks the icon pack
 * manager for the label's icon with the flag set to true. Only when an icon is found does it post
 * an IconPostRunnable to the adapter's main handler; a null result leaves the default thumbnail in
 * place.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import android.graphics.drawable.BitmapDrawable;

import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.task.RowLoadTask;

class IconLoadTask extends RowLoadTask {
  final AppIconAdapter adapter;

  private final FastAppSwitcherApp app;
  private final IconTag tag;
  private final String label;

  IconLoadTask(AppIconAdapter adapter, int position, FastAppSwitcherApp app, String label, IconTag tag) {
    super(position);
    this.adapter = adapter;
    this.app = app;
    this.label = label;
    this.tag = tag;
  }

  /* (non-Javadoc)
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    // Background Thread
    BitmapDrawable icon = app.getIconPackManager().getIconDrawable(label, true);
    if (icon != null) {
      IconPostRunnable postTask =
              new IconPostRunnable(this, tag, app, icon);
      adapter.mainHandler.post(postTask);
    }
  }
}
