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

/**
 * Builds the switcher list from recent or sorted apps, optionally adding the mode item and the
 * home and back nav items.
 */
public class AppListLoader extends AsyncTaskLoader<List<RecentItem>> {

    final RecentAppAdapter adapter;
    final SwitchItem mode;
    final boolean hideApps;

    public AppListLoader(FastAppSwitcher context, RecentAppAdapter adapter, SwitchItem mode, boolean hideApps) {
        super(context);
        this.adapter = adapter;
        this.mode = mode;
        this.hideApps = hideApps;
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
        boolean reverseNav = pref.getBoolean("reverse_list", false);
        boolean switchModes = pref.getString("app_modes", "2").equals("2");
        ArrayList<RecentItem> current_ids = new ArrayList();
        boolean reverse = pref.getBoolean("reverse_list", false);
        if (adapter != null) {
            // Copies the adapter's items while holding its lock. Code that changes the adapter
            // must take the same lock for this copy to be consistent.
            synchronized (adapter) {
                adapter.setIdOffsetEnabled(mode.getRecent());
                // With hideApps set, no current items are passed on, so the list is built from an
                // empty id list.
                if (!hideApps) {
                    for (int i = 0; i < adapter.getCount(); i++) {
                        RecentItem info = adapter.getItem(i);
                        if (info != null) {
                            current_ids.add(info);
                        }
                    }

                }
            }
        }
        // With reverse_list set, the current items are passed on in reverse order.
        if (reverse) {
            Collections.reverse(current_ids);
        }
        List applist = mode.getRecent() ? RecentAppsUtil.buildRecentAppList(getContext(), current_ids) : RecentAppsUtil.loadSortedApps(getContext(), false, current_ids);
        // app_modes "2" is also the default, so the mode item is added unless another mode is
        // chosen. It goes last when reversed and first otherwise.
        if (switchModes) {
            if (reverseNav) {
                applist.add(mode);
            } else {
                applist.add(0, mode);
            }
        }
        if (pref.getBoolean("replace_navbar", false)) {
            // Reversed appends Home then Back at the end. Otherwise inserting at 0 twice leaves
            // Back first and Home second, so the two layouts mirror each other.
            if (reverseNav) {
                applist.add(NavItem.createHomeNav(getContext()));
                applist.add(NavItem.createBackNav(getContext()));
            } else {
                applist.add(0, NavItem.createHomeNav(getContext()));
                applist.add(0, NavItem.createBackNav(getContext()));
            }
        }
        current_ids.clear();
        return applist;
    }
}
