/*
 * Main-thread step that applies an icon loaded by FavAppsIconTask to its row, with animation.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;

class FavAppsApplyTask implements Runnable {

    final FavAppsIconTask task;
    private final FavAppsViewHolder holder;
    private final FastAppSwitcherApp app;
	private final CachedIcon icon;

	FavAppsApplyTask(FavAppsIconTask task, final FavAppsViewHolder holder, final FastAppSwitcherApp app, final CachedIcon icon) {
		this.task = task;
		this.holder = holder;
		this.app = app;
		this.icon = icon;
	}

	@Override
	public void run() {
		// A recycled row now showing another position fails this check, so the stale icon is
		// dropped.
		if (task.positionTag == holder.position) {
			FavAppsAdapter.loadIconInto(app, holder, icon, true);
		}
	}

}
