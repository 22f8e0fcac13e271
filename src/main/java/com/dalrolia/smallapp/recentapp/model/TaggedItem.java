/*
 * Represents a recent task that can carry a list of component names tagged to it. A click with
 * more than one tagged component sets menuPending and opens the parent view's context menu. The
 * next onCreateContextMenu then lists those components as launcher intents and clears the flag, so
 * later menus fall back to the superclass. With one or no tagged component, a click opens the task
 * directly.
 */
package com.dalrolia.smallapp.recentapp.model;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.FastAppSwitcher;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.adapter.RecentViewHolder;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;
import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;
import org.lucasr.twowayview.TwoWayView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TaggedItem extends RecentItem {
	/**
	 * Raw list of ComponentName values; setTagged replaces it wholesale and the context menu casts
	 * each element back.
	 */
	private ArrayList tagged;

	/**
	 * Set by onClick and consumed by the next onCreateContextMenu, so only the menu opened by a
	 * click shows the tagged list.
	 */
	private boolean menuPending;

	public TaggedItem(ComponentName cname, String label) {
		super(cname, label);
		menuPending = false;
		tagged = new ArrayList();
	}

	public TaggedItem(int id, ComponentName cname, String label) {
		super(id, cname, label);
		menuPending = false;
		tagged = new ArrayList();
	}

	public TaggedItem(ActivityManager.RecentTaskInfo info, String label) {
		super(info, label);
		menuPending = false;
		tagged = new ArrayList();
	}

	public void setTagged(List names) {
		Logger.debug("MUX: " + baseIntent.getComponent().flattenToString()
				+ " Is tagged");
		// Clearing first makes this a replacement; the elements are copied, so later changes to
		// the passed list have no effect here.
		tagged.clear();
		tagged.addAll(names);
	}

	@Override
	public void onClick(View view) {
		FastAppSwitcher context = (FastAppSwitcher) view.getContext();
		RecentViewHolder tag = (RecentViewHolder) view.getTag();
		animateFlip(tag.iconView, new TaggedResetTask(this, tag, view));

		if (tagged.size() > 1) {

			// Assumes the item view sits directly inside a TwoWayView.
			TwoWayView parent = (TwoWayView) view.getParent();
			menuPending = true;
			parent.showContextMenu();
		} else {
			RecentAppsUtil.openTaskWithView(context, this, view);
		}
	}

	/**
	 * Lists the tagged components so one of them can be launched.
	 */
	@Override
	public void onCreateContextMenu(final FastAppSwitcher context,
			ContextMenu menu) {
		if (menuPending) {
			FastAppSwitcherApp mApp = (FastAppSwitcherApp) context
					.getApplicationContext();
			CachedIcon cachedIcon = mApp.getIconCache()
					.loadIcon(this, true);
			menu.setHeaderTitle(context.getResources().getString(
					R.string.lollipop_alt_recent));
			menu.setHeaderIcon(cachedIcon.drawable);
			PackageManager pm = context.getPackageManager();
			for (Iterator i = tagged.iterator(); i.hasNext();) {
				ComponentName cname = (ComponentName) i.next();

				StringBuilder activityLabel = new StringBuilder();
				try {
					// A component that is no longer installed throws NameNotFoundException, is
					// skipped silently, and leaves the menu with fewer items.
					activityLabel.append(pm.getActivityInfo(cname, 1)
							.loadLabel(pm).toString());
					// All items share group 5 and id 0, so the selection is told apart only by the
					// intent attached to each.
					MenuItem item = menu.add(
							5, 0, 0,
							activityLabel.toString());

					Intent intent = new Intent("android.intent.action.MAIN",
 null);
					intent.addCategory("android.intent.category.LAUNCHER");
					// NEW_TASK with CLEAR_TOP and SINGLE_TOP brings an existing instance of the
					// activity forward instead of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setComponent(cname);
					item.setIntent(intent);
				} catch (PackageManager.NameNotFoundException e) {
				}
			}

			// Cleared after building, so a long press that opens the menu later gets the
			// superclass menu.
			menuPending = false;
		} else {
			super.onCreateContextMenu(context, menu);
		}
	}
}
