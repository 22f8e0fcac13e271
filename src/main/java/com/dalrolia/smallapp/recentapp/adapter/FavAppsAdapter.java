/*
 * Backs a list of RecentItem rows, each showing a label, an icon and a checkbox that is ticked
 * when the item's component is stored in the "fav_apps" preference set. getView binds a new or
 * recycled row and shows a default thumbnail first. It then either copies a cached icon in at
 * once, or schedules a FavAppsIconTask on the work handler 50 ms ahead. That task loads the icon
 * and posts a FavAppsApplyTask to mainHandler, which calls loadIconInto only if the holder still
 * shows the same position. The holder's position, loaderRef and animatorRef are the shared state
 * tying a row to its pending load and running animation.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolia.animation.ImageViewAnimator;
import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.task.RowLoadTask;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;
import com.dalrolia.smallapp.recentapp.util.IconCache;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FavAppsAdapter extends ArrayAdapter<RecentItem> {
	/**
	 * Puts a loaded icon into the holder's ImageView. loaderRef is cleared first so the row counts
	 * as having no pending load. A still-live animator is cancelled before a new one starts, so
	 * two animations never drive the same view. With animate set, the new animator is tagged with
	 * holder.position and only a weak reference to it is kept.
	 */
	public static void loadIconInto(FastAppSwitcherApp app, FavAppsViewHolder holder, CachedIcon item, boolean animate) {

		holder.loaderRef = null;

		if (holder.animatorRef != null) {
			final ImageViewAnimator animator = holder.animatorRef.get();
			if (animator != null) {
				animator.cancel();
				holder.animatorRef = null;
			}
		}

		Logger.log("Loading Final Icon");
		if (animate) {
			ImageViewAnimator ia = new ImageViewAnimator(app, holder.iconView, holder.position, item.drawable);
			holder.animatorRef = new WeakReference<ImageViewAnimator>(ia.start());
		} else {
			holder.iconView.setImageDrawable(item.drawable);
		}
	}

	/**
	 * Runs the icon tasks; each post uses the row's icon view as token, so bindHolder can remove
	 * it again.
	 */
	private final Handler workHandler;
	/**
	 * Icon tasks post their results here because views must be changed on the main looper.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * addAll copies the values into the adapter's own list, so later changes to the given
	 * collection are not seen.
	 */
	public FavAppsAdapter(Context context, Collection<RecentItem> values, Handler handler) {
		super(context, R.layout.row_favapps_setting);
		this.workHandler = handler;
		addAll(values);
	}

	/**
	 * Links the holder to position id and reports whether a new load must be scheduled. A pending
	 * loader for another id is removed from workHandler by its icon-view token. A loader for the
	 * same id is kept, and false is returned so no duplicate task is posted. A null or cleared
	 * reference returns true. Example: a recycled row whose task for 7 is still queued, now bound
	 * to 12, loses that task and returns true.
	 */
	private boolean bindHolder(FavAppsViewHolder holder, int id) {
		boolean isNewTask = true;
		if (holder.loaderRef != null) {
			RowLoadTask loader = holder.loaderRef.get();
			if (loader != null) {
				if (loader.positionTag != id) {
					workHandler.removeCallbacks(loader, holder.iconView);
				} else {
					isNewTask = false;
				}
			}
		}
		if (holder.animatorRef != null) {
			final ImageViewAnimator animator = holder.animatorRef.get();
			if (animator != null) {
				animator.cancelIfDifferent((long) id);
			}
		}
		holder.position = id;
		return isNewTask;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FastAppSwitcherApp app = (FastAppSwitcherApp) getContext().getApplicationContext();
		SharedPreferences prefs = SettingsHelper.getPreferences(app);
		// A missing key yields an empty set, so every checkbox starts unchecked.
		Set<String> favApps = prefs.getStringSet("fav_apps", new HashSet<String>());

		FavAppsViewHolder holder;
		View rowView;
		CachedIcon loadedItem;

		if (convertView == null) {
			// Get a new instance of the row layout view
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.row_favapps_setting, parent, false);

			// Hold the view objects in an object,
			// so they don't need to be re-fetched
			holder = new FavAppsViewHolder();
			holder.labelView = (TextView) rowView.findViewById(R.id.fav_order_label);
			holder.iconView = (ImageView) rowView.findViewById(R.id.fav_order_icon);
			holder.checkBox = (CheckBox) rowView.findViewById(R.id.checkbox);

			// -1 marks a fresh holder as bound to no position yet.
			holder.position = -1;

			// Cache the holder for future use
			rowView.setTag(holder);

			Logger.log("rowView pos " + position + "has tagged");

		} else {
			// Get a reused instance of the row layout view
			rowView = convertView;

		}

		// Get the holder for quick access to its composite views so we can
		// directly assign their values
		holder = (FavAppsViewHolder) rowView.getTag();
		RecentItem item = getItem(position);

		holder.labelView.setText(item.getSubtitle() + item.label);
		holder.position = position;
		// Checked only when the flattened component name of the item's base intent is in the
		// favourites set.
		holder.checkBox.setChecked(favApps.contains(item.baseIntent.getComponent().flattenToString()));

		IconCache iconCache = app.getIconCache();
		CachedIcon thumb = iconCache.createDefaultThumbnail();

		// The default thumbnail goes in first, so a recycled row never keeps the previous item's
		// icon while loading.
		holder.iconView.setImageDrawable(thumb.drawable);

		if (holder.animatorRef != null) {
			ImageViewAnimator animator = holder.animatorRef.get();

			if (animator != null) {
				animator.cancel();
				holder.animatorRef = null;
			}
		}

		// Use the cached icon when available, otherwise load it in the background
		loadedItem = iconCache.loadIcon(item, false);
		// Cache hit: bindHolder still runs to drop a stale queued load, but its result is ignored
		// because the icon is set here directly.
		if (loadedItem != null) {
			thumb.copyFrom(loadedItem);
			bindHolder(holder, position);
			holder.iconView.setImageDrawable(thumb.drawable);
		} else if (bindHolder(holder, position)) {
			// The 50 ms of uptime gives fast scrolling a chance to rebind the row, and so remove
			// this task by token, before it runs.
			final long deadlineUptimeMillis = SystemClock.uptimeMillis() + 50L;
			FavAppsIconTask task = new FavAppsIconTask(this, position, iconCache, item, holder, app);
			// A weak reference keeps the holder from holding a finished task alive.
			holder.loaderRef = new WeakReference<RowLoadTask>(task);
			workHandler.postAtTime(task, holder.iconView, deadlineUptimeMillis);
		}

		return rowView;
	}
}
