/*
 * Per-row holder for the favourites list, caching the row's views plus weak links to its pending
 * icon load and animation.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolia.animation.ImageViewAnimator;
import com.dalrolia.smallapp.recentapp.task.RowLoadTask;

import java.lang.ref.WeakReference;

public class FavAppsViewHolder {
	public TextView labelView;
	public ImageView iconView;
	public CheckBox checkBox;

	public WeakReference<RowLoadTask> loaderRef;
	public WeakReference<ImageViewAnimator> animatorRef;
	/**
	 * Position currently bound to the row, or -1 before its first bind.
	 */
	public int position;
}
