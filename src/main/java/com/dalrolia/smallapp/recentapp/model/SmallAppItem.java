/*
 * Represents a Small App service component in the list. Its icon comes from the service
 * declaration, falling back to the package's application icon, and an icon pack may replace it. A
 * click starts the flip animation with a SmallAppResetTask, starts the service through the Small
 * App manager and records usage.
 */
package com.dalrolia.smallapp.recentapp.model;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.dalrolia.smallapp.recentapp.FastAppSwitcher;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.adapter.RecentViewHolder;
import com.dalrolia.smallapp.recentapp.database.AppUsageDao;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;
import com.sony.smallapp.SdkInfo;
import com.sony.smallapp.SmallApplicationManager;

public class SmallAppItem extends RecentItem {
	public SmallAppItem(ComponentName name, String label) {
		super(name, label);
	}

	/**
	 * Variant that also carries a task id, passed straight to the superclass.
	 */
	protected SmallAppItem(int inTaskId, ComponentName cname, String label) {
		super(inTaskId, cname, label);
	}

	@Override
	public String getSubtitle() {
		return "(Small App) ";
	}

	@Override
	public String getTypeCode() {
		return "s";
	}

	@Override
	public CachedIcon loadIcon(FastAppSwitcherApp mApp)
			throws PackageManager.NameNotFoundException {
		CachedIcon cachedIcon = mApp.getIconCache().createDefaultThumbnail();
		Intent intent = baseIntent;
		PackageManager packageManager = mApp.getPackageManager();
		// Throws NameNotFoundException to the caller when the service is no longer installed; no
		// default icon is returned in that case.
		ServiceInfo serviceInfo = packageManager.getServiceInfo(
				intent.getComponent(), PackageManager.GET_SERVICES);
		// An icon id of 0 means the service declares no icon of its own, so the application icon
		// is used.
		if (serviceInfo.icon != 0) {
			// The application info lets getDrawable resolve the icon id against that package's
			// resources.
			ApplicationInfo application = packageManager.getApplicationInfo(
					intent.getComponent().getPackageName(), 0);
			cachedIcon.drawable = packageManager
					.getDrawable(intent.getComponent().getPackageName(),
							serviceInfo.icon, application);
		} else {
			cachedIcon.drawable = packageManager
					.getApplicationIcon(serviceInfo.packageName);
		}

		final String iconPack = SettingsHelper.getPreferences(mApp).getString(
				"cust_icon_pack", "0");
		// "0" means no icon pack; a null pack result keeps the service or application icon.
		if (!iconPack.equals("0")) {
			Drawable customIcon = mApp.getIconPackManager().getIconForComponent(
					intent.getComponent(), cachedIcon.drawable);
			if (customIcon != null) {
				cachedIcon.drawable = customIcon;
			}
		}
		return cachedIcon;

	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View view) {
		FastAppSwitcher activity = (FastAppSwitcher) view.getContext();
		RecentViewHolder tag = (RecentViewHolder) view.getTag();
		// The flip is started before the launch so it animates while the app starts.
		animateFlip(tag.iconView, new SmallAppResetTask(this, view));
		launchApp(this, activity, view);
	}

	private static void launchApp(SmallAppItem item,
			FastAppSwitcher activity, View view) {
		// The app is started only when the Small App API level is above 1, but usage is recorded
		// either way.
		if (SdkInfo.VERSION.API_LEVEL > 1) {
			SmallApplicationManager.startApplication(
					activity.getApplicationContext(), item.baseIntent);
		}
		AppUsageDao.create(activity.getApplicationContext()).recordUse(
				item.baseIntent.getComponent());
	}
}
