/*
 * Per-row state for the recent-apps list: cached views, pin flag, item id, and weak links to the
 * row's queued icon load and running animation.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolia.animation.ImageViewAnimator;
import com.dalrolia.smallapp.recentapp.task.RowLoadTask;

import java.lang.ref.WeakReference;

public class RecentViewHolder {
	public TextView labelView;
	public ImageView iconView;
	public RelativeLayout iconContainer;
	/**
	 * Copied from the item on each bind; applyIcon reads it to leave a pinned row's background
	 * alone.
	 */
	public boolean pinned;
	public int appId;

	/** Tag of the icon load currently bound to this row. */
	public int positionTag;
	public WeakReference<RowLoadTask> loaderRef;
	public WeakReference<ImageViewAnimator> animatorRef;
}
