/*
 * Builds the switcher's item list on a background thread. The list holds either recent apps or
 * sorted apps, depending on the SwitchItem, and is seeded with the adapter's current items unless
 * the mode just changed. Preferences decide the ordering and which extra entries are added: the
 * mode switch item and the home and back navigation items go at the end when reverse_list is set,
 * and at the front otherwise. onStartLoading calls forceLoad unconditionally, so each start runs
 * load again.
 */
package com.dalrolia.smallapp.recentapp.loader;

import android.content.AsyncTaskLoader;
import android.content.SharedPreferences;

import com.dalrolia.smallapp.recentapp.FastAppSwitcher;
import com.dalrolia.smallapp.recentapp.adapter.RecentAppAdapter;
import com.dalrolia.smallapp.recentapp.model.NavItem;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.model.SwitchItem;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppListLoader extends AsyncTaskLoader<List<RecentItem>> {

    final RecentAppAdapter adapter;
    final SwitchItem switchItem;
    final boolean modeChanged;

    public AppListLoader(FastAppSwitcher context, RecentAppAdapter adapter, SwitchItem switchItem, boolean modeChanged) {
        super(context);
        this.adapter = adapter;
        this.switchItem = switchItem;
        this.modeChanged = modeChanged;
    }

    @Override
    public List loadInBackground() {
        return load();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    public List load() {
        SharedPreferences pref = SettingsHelper.getPreferences(getContext());
        // Both reverseNav and reverse read reverse_list, so they always hold the same value.
        boolean reverseNav = pref.getBoolean("reverse_list", false);
        // The mode switch item is added only when app_modes is "2", which is also the default.
        boolean switchModes = pref.getString("app_modes", "2").equals("2");
        ArrayList<RecentItem> currentItems = new ArrayList();
        boolean reverse = pref.getBoolean("reverse_list", false);
        if (adapter != null) {
            // Holding the adapter's lock keeps the count and the items consistent with any code
            // that uses the same lock.
            synchronized (adapter) {
                // The id offset is enabled exactly when the switch item is in recent mode.
                adapter.setIdOffsetEnabled(switchItem.getRecent());
                // When the mode changed, no current items are passed on, so the list is built from
                // an empty item list.
                if (!modeChanged) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        RecentItem info = adapter.getItem(i);
                        if (info != null) {
                            currentItems.add(info);
                        }
                    }

                }
            }
        }
        // The seed list is reversed before it is passed to the builders, so they see it in display
        // order.
        if (reverse) {
            Collections.reverse(currentItems);
        }
        // Recent mode builds from recent tasks; the other mode loads the sorted app list. Both
        // receive the current items.
        List applist = switchItem.getRecent() ? RecentAppsUtil.buildRecentAppList(getContext(), currentItems) : RecentAppsUtil.loadSortedApps(getContext(), false, currentItems);
        if (switchModes) {
            if (reverseNav) {
                applist.add(switchItem);
            } else {
                // Front insertions stack up: the switch item goes in first, then Home and Back are
                // each put at index 0.
                applist.add(0, switchItem);
            }
        }
        if (pref.getBoolean("replace_navbar", false)) {
            if (reverseNav) {
                applist.add(NavItem.createHomeNav(getContext()));
                applist.add(NavItem.createBackNav(getContext()));
            } else {
                applist.add(0, NavItem.createHomeNav(getContext()));
                // Back is inserted after Home, so the list starts Back, Home, switch item, apps.
                // With reverse_list set it ends apps, switch item, Home, Back.
                applist.add(0, NavItem.createBackNav(getContext()));
            }
        }
        currentItems.clear();
        return applist;
    }
}
