/*
 * Per-row state for AppIconAdapter, stored as the row view's tag; position -1 means the row has
 * never been bound.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class IconTag {
  // to make sure we can kill the old task
  public WeakReference animatorRef = null;
  public WeakReference loaderRef = null;
  public int position = -1;

  public ImageView iconView = null;
}
