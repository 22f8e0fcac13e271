/*
 * Work-handler task that loads one recent item's icon and, if one is returned, posts a
 * RecentIconApplyTask for the row to the adapter's main handler.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import android.view.View;

import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.task.RowLoadTask;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;
import com.dalrolia.smallapp.recentapp.util.IconCache;

class RecentIconTask extends RowLoadTask {

    final RecentAppAdapter adapter;
    private final IconCache iconManager;
    private final RecentItem item;
    private final RecentViewHolder holder;
    private final View view;
	RecentIconTask(final RecentAppAdapter adapter, final int id, final IconCache iconManager, final RecentItem item, final RecentViewHolder holder, final View view) {
		// The id is the offset tag computed in getView, not the raw list position.
		super(id);
		this.adapter = adapter;
		this.iconManager = iconManager;
		this.item = item;
		this.holder = holder;
		this.view = view;
	}

	@Override
	public void run() {

		CachedIcon loadedItem = iconManager.loadIcon(item, true);

		// A null result posts nothing, so the default thumbnail stays.
		if (loadedItem != null) {
			adapter.mainHandler.post(new RecentIconApplyTask(this, holder, view, loadedItem));
		}
	}


}
