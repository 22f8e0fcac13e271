/*
 * Per-row holder with weak references to a row's loader and animator, plus the row's views. Posted
 * runnables such as IconApplyRunnable compare position to detect a row that was rebound.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolia.animation.ImageViewAnimator;
import com.dalrolia.smallapp.recentapp.task.RowLoadTask;

import java.lang.ref.WeakReference;

public class IconViewHolder {
  public WeakReference loadTaskRef;
  public WeakReference applyTaskRef;
  public WeakReference<RowLoadTask> loaderRef;
  public WeakReference<ImageViewAnimator> animatorRef;

  public int position;

  public ImageView iconView;
  public ImageView iconOverlay;
  public TextView labelView;
  public ImageView dragHandle;
}
