/*
 * Prepares the icon pack state and then loads the installed app list off the main thread. The
 * cust_icon_pack preference picks the path: "0" means no pack, so the manager's bitmap cache and
 * id map are cleared. Any other value is applied with the refresh flag given to the constructor.
 */
package com.dalrolia.smallapp.recentapp.loader;

import android.content.AsyncTaskLoader;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.util.IconPackManager;
import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

import java.util.List;

public class SetupLoader extends AsyncTaskLoader<List<RecentItem>> {
    private final boolean refresh;

    public SetupLoader(FastAppSwitcherApp context, boolean forceRefresh) {
        super(context);
        refresh = forceRefresh;
    }

    @Override
    public List loadInBackground() {
        return load();
    }

    @Override
    protected void onStartLoading() {
        // Each start forces a new load, so no earlier result is reused.
        forceLoad();
    }

    public List load() {
        FastAppSwitcherApp context = (FastAppSwitcherApp) getContext();
        String iconPack = SettingsHelper.getPreferences(context).getString("cust_icon_pack", "0");
        IconPackManager manager = context.getIconPackManager();
        if (!iconPack.equals("0")) {
            manager.setIconPack(iconPack, refresh);
        } else {
            manager.clearBitmapCache();
            manager.clearIdMap();
        }
        Logger.log("ANR: SetupLoader running");
        // The app list is read only after the icon pack step, so it is loaded with the new icon
        // state in place.
        return RecentAppsUtil.getInstalledApps(context, true);
    }
}
