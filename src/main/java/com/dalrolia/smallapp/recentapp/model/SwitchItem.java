/*
 * A pinned toggle between recent and favourite modes, shown as a "switcher" component whose class
 * name is "rec" or "fav". A click asks the activity to switch to the other mode and toasts that
 * mode's name. A long press in recent mode runs the configured action: kill all unpinned tasks,
 * open the previous app, or nothing. A long press in favourite mode steps the favourite ordering
 * preference and broadcasts a refresh. Both long-press paths end by refreshing the list.
 */
package com.dalrolia.smallapp.recentapp.model;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dalrolia.debug.ColorUtils;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.FastAppSwitcher;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;

import java.util.ArrayList;

public class SwitchItem extends RecentItem {
	/**
	 * Kept in step with the component class name and the label by setRecent; the constructor sets
	 * the component but not the label.
	 */
	private boolean recent;

	public SwitchItem(boolean recent) {
		// The label starts as "!" and is replaced by a string resource only when setRecent is
		// called.
		super(new ComponentName("switcher",
				recent ? "rec" : "fav"), "!");
		this.recent = recent;
	}

	@Override
	public CachedIcon loadIcon(FastAppSwitcherApp mApp) {
		CachedIcon cachedIcon = mApp.getIconCache().createDefaultThumbnail();
		cachedIcon.drawable = (BitmapDrawable) mApp.getResources().getDrawable(
				recent ? R.drawable.ic_sys_recent : R.drawable.ic_sys_fav);
		
		SharedPreferences prefs = SettingsHelper.getPreferences(mApp);
		cachedIcon.drawable.setColorFilter(prefs.getBoolean("black_or_white",false)? ColorUtils.invertColorFilter:null);
		
		return cachedIcon;
	}

	@Override
	public boolean isPinned() {
		return true;
	}

	public boolean getRecent() {
		return recent;
	}

	@Override
	public void onClick(View view) {
		FastAppSwitcher activity = (FastAppSwitcher) view.getContext();
		
		// The checker is stopped only when leaving recent mode.
		if (activity.isRecentMode()) {
			activity.stopChecker();
		}
		
		// Switches to the opposite mode; the toast names the mode being entered, so recent true
		// shows the favourites text.
		activity.setRecentMode(!getRecent(), true);
		
		ToastUtil.show(activity, getRecent()?R.string.txt_fav_apps:R.string.txt_recent_apps, Toast.LENGTH_SHORT);
	}

	@Override
	public boolean handleLongPress(AdapterView parent, int posn) {
		FastAppSwitcher activity = (FastAppSwitcher) parent.getContext();
		SharedPreferences prefs = SettingsHelper.getPreferences(activity
				.getApplicationContext());
		if (getRecent()) {
			// The default "2" opens the previous app, "1" kills tasks, and any other value does
			// nothing beyond the final refresh.
			String longClickAction = prefs.getString("lc_rec_lclick", "2");
			// interpret this as an absolute (Kill all recent) action
			switch (longClickAction) {
			case "1":
				int count = parent.getAdapter().getCount();

				// Adding items to this list needs RecentItem to be a RecentTaskInfo; pinned
				// entries such as nav and switch items are left out.
				ArrayList<ActivityManager.RecentTaskInfo> toKill = new ArrayList<ActivityManager.RecentTaskInfo>();
				for (int i = 0; i < count; i++) {
					RecentItem rItem = (RecentItem) parent.getAdapter().getItem(i);
					if (!rItem.isPinned()) {
						toKill.add(rItem);
					}
				}
				activity.killBackgroundTasks(toKill
						.toArray(new ActivityManager.RecentTaskInfo[toKill
								.size()]));
				break;
			case "2":
				activity.openPreviousApp();
				break;
			default:
				break;
			}
		} else {
			// step to the next favourite ordering, wrapping around to the first

			final String orderValue = prefs.getString("order_fav_apps", "0");
			String[] orderValues = activity.getResources().getStringArray(R.array.fav_order_method);
			String[] orderLabel = activity.getResources().getStringArray(R.array.fav_order_method_label);
			if (orderValues != null) {
				int stateCount = orderValues.length;
				// Treats each stored value as an index into the parallel label array, so values
				// are expected to be "0" to "n-1"; a non-numeric value throws
				// NumberFormatException.
				int curState = Integer.parseInt(orderValue);
				for (String orderItem : orderValues) {
					if (orderItem.equals(orderValue)) {
						// Steps and wraps: with 3 values, "2" becomes 3, which is above 2, so it
						// resets to 0. A value not found in the array is written back as its
						// parsed number unchanged.
						curState++;
						if (curState > stateCount - 1) {
							curState = 0;
						}
						break;
					}
				}
				// apply writes asynchronously; the local broadcast tells listeners to reorder the
				// favourites.
				prefs.edit()
						.putString("order_fav_apps", String.valueOf(curState))
						.apply();
				LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.dalrolia.recentapp.REFRESH_FAV_ORDER"));
				ToastUtil.show(activity, orderLabel[curState], Toast.LENGTH_SHORT);
			}
		}
		activity.refreshAppList();
		return true;
	}

	/**
	 * Updates the flag, the component class name and the label together; the label names the mode
	 * a click would switch to.
	 */
	public void setRecent(boolean recent, Context context) {
		this.recent = recent;
		baseIntent.setComponent(new ComponentName("switcher",
				recent ? "rec" : "fav"));
		label = context.getResources().getString(
				this.recent ? R.string.txt_switch_to_fav
						: R.string.txt_switch_to_recent);
	}
}
