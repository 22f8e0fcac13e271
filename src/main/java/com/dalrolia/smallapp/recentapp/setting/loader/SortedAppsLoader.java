/*
 * Loads the installed apps on a background loader thread and returns them ordered by
 * AppLabelComparator, by subtitle then label, ignoring case.
 */
package com.dalrolia.smallapp.recentapp.setting.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

import java.util.Collections;
import java.util.List;

public class SortedAppsLoader extends AsyncTaskLoader {
    public SortedAppsLoader(Context context) {
        super(context);
    }

    public List loadSortedApps() {
        List<RecentItem> apps = RecentAppsUtil.getInstalledApps(getContext(), false);
        // Sorts in place, so the list returned by RecentAppsUtil is reordered and returned itself.
        Collections.sort(apps, new AppLabelComparator(this));
        return apps;
    }

    @Override
    public Object loadInBackground() {
        return loadSortedApps();
    }

    /**
     * forceLoad runs a new load on every start.
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

}
