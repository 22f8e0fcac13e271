package com.dalrolia.smallapp.recentapp.setting.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Background loader for the list RecentAppsUtil.loadSortedApps builds, starting from a new empty
 * list on every load.
 */
public class RecentAppsLoader extends AsyncTaskLoader {
    public RecentAppsLoader(Context context) {
        super(context);
    }

    public List loadRecentApps() {
        return RecentAppsUtil.loadSortedApps(getContext(), true, new ArrayList());
    }

    @Override
    public Object loadInBackground() {
        return loadRecentApps();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

}
