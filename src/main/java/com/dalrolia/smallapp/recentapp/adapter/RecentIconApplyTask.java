/*
 * Main-thread step that passes an icon loaded by RecentIconTask to RecentAppAdapter.applyIcon,
 * with animation.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import android.view.View;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;

class RecentIconApplyTask implements Runnable {

    final RecentIconTask task;
    private final RecentViewHolder holder;
    private final View view;
	private final CachedIcon icon;

	RecentIconApplyTask(RecentIconTask task, final RecentViewHolder holder, final View view, final CachedIcon icon) {
		this.task = task;
		this.holder = holder;
		this.view = view;
		this.icon = icon;
	}

	@Override
	public void run() {
		Logger.log("Loading Run: id" + task.positionTag + "<>" + holder.positionTag);
		// Skipped when the row has been rebound since the load was scheduled, because getView then
		// gave the holder a new positionTag.
		if (task.positionTag == holder.positionTag) {
			RecentAppAdapter.applyIcon(view, icon, true, task.adapter.idOffsetEnabled);
		}
	}

}
