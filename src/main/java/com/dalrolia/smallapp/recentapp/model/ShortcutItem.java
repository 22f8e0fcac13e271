/*
 * Represents a saved shortcut, keyed by the intent URI in store column 0 and labelled by column 1.
 * The icon comes from the first store row whose URI matches, and an icon pack may replace it. A
 * click parses the URI and launches it. A CALL action without the CALL_PHONE permission is sent
 * instead to the settings activity to request that permission. A successful launch records usage
 * and runs the flip animation with a ShortcutResetTask. The context menu adds items with ids 1, 4
 * and 2; onMenuItemSelected handles only id 2, deleting the shortcut, and passes the others to the
 * superclass.
 */
package com.dalrolia.smallapp.recentapp.model;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.FastAppSwitcher;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.adapter.RecentViewHolder;
import com.dalrolia.smallapp.recentapp.database.AppUsageDao;
import com.dalrolia.smallapp.recentapp.database.ShortcutEntry;
import com.dalrolia.smallapp.recentapp.database.ShortcutStore;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.activity.FastAppSettingActivity;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;

import java.net.URISyntaxException;
import java.util.ArrayList;

public class ShortcutItem extends RecentItem {
	/**
	 * Both the store lookup key and the launch target; the constructor always overwrites the empty
	 * initial value.
	 */
	String intentUri = "";

	public ShortcutItem(ShortcutEntry entry) {
		// The casts assume column 1 holds the label and column 0 the URI, both as strings.
		super(entry.getComponent(), (String) entry.getColumnValue(1));
		intentUri = (String) entry.getColumnValue(0);
	}

	@Override
	public String getSubtitle() {
		return "(Shortcut) ";
	}

	@Override
	public String getTypeCode() {
		return "h";
	}

	@Override
	public CachedIcon loadIcon(FastAppSwitcherApp mApp) {
		CachedIcon cachedIcon = mApp.getIconCache().createDefaultThumbnail();
		StringBuilder query = new StringBuilder();
		// Builds the selection "<column0> = ?" so the URI is passed as a bound argument rather
		// than spliced into the query.
		query.append(ShortcutEntry.COLUMNS[0]).append(" = ?");
		ArrayList<ShortcutEntry> entries = ShortcutStore.getInstance(mApp)
				.queryShortcuts(query.toString(), new String[] { intentUri });
		// Only the first matching row is used; with no match the default thumbnail is returned and
		// the icon pack is not consulted.
		if (entries.size() >= 1) {
			Bitmap bm = entries.get(0).getIconBitmap();
			// A null bitmap keeps the default thumbnail drawable, which is then what the icon pack
			// lookup receives.
			if (bm != null) {
				cachedIcon.drawable = new BitmapDrawable(
						mApp.getResources(), bm);
			}
			final String iconPack = SettingsHelper.getPreferences(mApp)
					.getString("cust_icon_pack", "0");
			// A stored value of "0" means no icon pack is chosen; a non-null pack icon replaces
			// the stored one.
			if (!iconPack.equals("0")) {
				Drawable customIcon = mApp.getIconPackManager()
						.getIconForComponent(baseIntent.getComponent(),
								cachedIcon.drawable);
				if (customIcon != null) {
					cachedIcon.drawable = customIcon;
				}
			}
		}
		return cachedIcon;
	}

	@Override
	public void onClick(View view) {
		final FastAppSwitcher activity = (FastAppSwitcher) view.getContext();
		try {
			Intent intent = Intent.parseUri(intentUri,
					Intent.URI_INTENT_SCHEME);
			boolean appCanLaunch = true;
			// Only CALL intents are checked for a permission; any other action goes straight to
			// launch.
			if (Intent.ACTION_CALL.equals(intent.getAction())
					&& ContextCompat.checkSelfPermission(
							view.getContext().getApplicationContext(),
							Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				Intent settingsIntent = new Intent(view.getContext()
						.getApplicationContext(),
						FastAppSettingActivity.class);
				// NEW_TASK is required because the settings activity is started from the
				// application context, not an activity.
				settingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				settingsIntent.putExtra("PERMISSION_REQUEST",
						Manifest.permission.CALL_PHONE);
				view.getContext()
						.getApplicationContext()
						.startActivity(settingsIntent);
				appCanLaunch = false;
			}
			if (appCanLaunch) {
				// The flip starts before the launch, and the reset task clears the layer and calls
				// onPostClick. Usage is recorded only if startActivity returns without throwing.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				animateFlip(((RecentViewHolder) view.getTag())
						.iconView, new ShortcutResetTask(this,
						view));
				activity.startActivity(intent);
				AppUsageDao.create(
						activity.getApplicationContext())
						.recordUse(baseIntent.getComponent());
			}
		} catch (URISyntaxException | ActivityNotFoundException e) {
			// A URI that fails to parse, or a target no longer installed, shows a failure toast.
			ToastUtil.show(activity, R.string.fail_open_app,
					Toast.LENGTH_SHORT);
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateContextMenu(final FastAppSwitcher activity,
			ContextMenu menu) {
		FastAppSwitcherApp mApp = (FastAppSwitcherApp) activity
				.getApplicationContext();
		SharedPreferences prefs = SettingsHelper.getPreferences(mApp);
		final CachedIcon cachedIcon = mApp.getIconCache()
				.loadIcon(this, true);
		menu.setHeaderTitle(getSubtitle() + label);
		menu.setHeaderIcon(cachedIcon.drawable);

		// Every item joins group 20 and routes clicks through the activity's listener, which tells
		// them apart by id.
		if (!prefs.getString("cust_icon_pack", "0").equals("0")) {
			MenuItem customIconItem = menu.add(20, 1, 0,
					activity.getResources().getString(
							R.string.txt_pick_custom_icon));
			customIconItem.setOnMenuItemClickListener(activity);
		}

		// The reset-usage item needs a pro license, a favourite ordering other than "0", and
		// exactly one usage row for the flattened component.
		if (prefs.getBoolean("pro_license", false)
				&& !prefs.getString("order_fav_apps", "0").equals("0")
				&& AppUsageDao
						.create(activity.getApplicationContext())
						.queryEntries(
								"COMPONENT_NAME = ?",
								new String[] { baseIntent.getComponent()
										.flattenToString() }).size() == 1) {
			MenuItem ui = menu.add(20, 4, 0, mApp.getResources()
					.getString(R.string.txt_reset_fav_usage_item));
			ui.setOnMenuItemClickListener(activity);
		}

		// Unset is always offered, regardless of preferences.
		final MenuItem unsetFavItem = menu.add(20, 2, 0, mApp.getResources()
				.getString(R.string.txt_app_unset_as_fav));

		unsetFavItem.setOnMenuItemClickListener(activity);
	}

	@Override
	public boolean onMenuItemSelected(FastAppSwitcher activity, MenuItem item) {
		boolean processed = true;
		switch (item.getItemId()) {
		case 2:
			try {
				Intent intent = Intent.parseUri(intentUri,
						Intent.URI_INTENT_SCHEME);
				// The entry is rebuilt from the parsed intent and label so the store can match the
				// row to delete; a parse failure skips deletion, refresh, toast and eviction, yet
				// still returns true.
				ShortcutEntry entry = new ShortcutEntry(intent, label);
				ShortcutStore.getInstance(activity.getApplicationContext())
						.delete(entry);
				activity.refreshAppList();
				ToastUtil.show(
						activity,
						activity.getResources().getString(
								R.string.txt_toast_app_unset_as_fav, label),
						Toast.LENGTH_SHORT);
				((FastAppSwitcherApp) activity.getApplicationContext())
						.getIconCache().evict(
								baseIntent.getComponent());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			break;
		default:
			// Ids 1 and 4, and any others, are left to the superclass.
			processed = super.onMenuItemSelected(activity, item);
		}

		return processed;
	}
}
