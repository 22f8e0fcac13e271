/*
 * Work-handler task that loads one row's icon and, on success, posts an IconApplyRunnable carrying
 * it to the adapter's main handler.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.task.RowLoadTask;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;
import com.dalrolia.smallapp.recentapp.util.IconCache;

class OrderIconTask extends RowLoadTask {

    final OrderAdapter adapter;
    private final IconCache iconManager;
    private final RecentItem item;
    private final IconViewHolder holder;
	private final FastAppSwitcherApp app;
	OrderIconTask(final OrderAdapter adapter, final int id, final IconCache iconManager, final RecentItem item, final IconViewHolder holder, FastAppSwitcherApp app) {
		// positionTag keeps the position this load was scheduled for, so bindHolder can tell
		// whether a row still wants it.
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

		// When loading returns null nothing is posted, and the row keeps its default thumbnail.
		if (loadedItem != null) {
			adapter.mainHandler.post(new IconApplyRunnable(this, holder, app, loadedItem));
		}
	}


}
