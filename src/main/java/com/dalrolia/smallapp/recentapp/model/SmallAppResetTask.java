/*
 * Runnable given to a Small App's flip animation: it drops the clicked view's layer to none, then
 * calls the item's onPostClick.
 */
package com.dalrolia.smallapp.recentapp.model;

import android.view.View;

class SmallAppResetTask implements Runnable {

	final SmallAppItem owner;
	private final View view;

	SmallAppResetTask(SmallAppItem item, View view) {
		owner = item;
		this.view = view;
	}

	@Override
	public void run() {
		view.setLayerType(View.LAYER_TYPE_NONE, null);
		owner.onPostClick(view);
	}
}
