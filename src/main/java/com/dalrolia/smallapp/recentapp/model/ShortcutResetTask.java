/*
 * Runnable given to a shortcut's flip animation: it drops the clicked view's layer to none, then
 * calls the shortcut's onPostClick.
 */
package com.dalrolia.smallapp.recentapp.model;

import android.view.View;

class ShortcutResetTask implements Runnable {

	final ShortcutItem owner;
	private final View view;

	ShortcutResetTask(ShortcutItem item, View view) {
		owner = item;
		this.view = view;
	}

	@Override
	public void run() {
		view.setLayerType(View.LAYER_TYPE_NONE, null);
		owner.onPostClick(view);
	}
}
