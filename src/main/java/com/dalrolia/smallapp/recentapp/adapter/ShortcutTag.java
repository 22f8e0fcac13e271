/*
 * Per-row state for ShortcutAdapter: the label view, the bound position and a weak reference to
 * its pending load.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import android.widget.TextView;

import java.lang.ref.WeakReference;

public class ShortcutTag {
  // to make sure we can kill the old task
  public WeakReference loadTaskRef;

  public int position;

  public TextView labelView;
}
