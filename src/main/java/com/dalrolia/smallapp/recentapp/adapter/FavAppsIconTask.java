/*
 * Work-handler task that loads one row's icon and, when loading yields one, hands it to the
 * adapter's main handler inside a FavAppsApplyTask.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.task.RowLoadTask;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;
import com.dalrolia.smallapp.recentapp.util.IconCache;

class FavAppsIconTask extends RowLoadTask {

    final FavAppsAdapter adapter;
    private final IconCache iconManager;
    private final RecentItem item;
    private final FavAppsViewHolder holder;
	private final FastAppSwitcherApp app;
	FavAppsIconTask(final FavAppsAdapter adapter, final int id, final IconCache iconManager, final RecentItem item, final FavAppsViewHolder holder, FastAppSwitcherApp app) {
		// The position is kept as positionTag, which bindHolder and FavAppsApplyTask compare with
		// the holder's position.
		super(id);
		this.adapter = adapter;
		this.iconManager = iconManager;
		this.item = item;
		this.holder = holder;
		this.app = app;
	}

	@Override
	public void run() {

		CachedIcon loadedItem = iconManager.loadIcon(item, true);

		// A null result posts nothing, leaving the default thumbnail in place.
		if (loadedItem != null) {
			adapter.mainHandler.post(new FavAppsApplyTask(this, holder, app, loadedItem));
		}
	}


}
