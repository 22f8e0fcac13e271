/*
 * Runnable run after a tagged item's flip: it zeroes the icon's X and Y rotation and drops the
 * icon's layer to none, then calls the owner's onPostClick with the clicked view.
 */
package com.dalrolia.smallapp.recentapp.model;

import android.view.View;

import com.dalrolia.smallapp.recentapp.adapter.RecentViewHolder;

class TaggedResetTask implements Runnable {

	final TaggedItem owner;
	private final RecentViewHolder tag;
	private final View view;

	TaggedResetTask(TaggedItem item, RecentViewHolder tag, View view) {
		owner = item;
		this.tag = tag;
		this.view = view;
	}

	@Override
	public void run() {
		tag.iconView.setRotationY(0);
		tag.iconView.setRotationX(0);
		tag.iconView.setLayerType(View.LAYER_TYPE_NONE, null);
		owner.onPostClick(view);
	}
}
