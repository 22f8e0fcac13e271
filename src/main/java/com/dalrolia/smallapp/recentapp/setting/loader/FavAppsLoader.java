/*
 * Each load calls loadSortedApps with true as its flag and a fresh ArrayList to fill.
 * onStartLoading always forces a load, so every start runs the query again instead of reusing an
 * earlier result.
 */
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
public class FavAppsLoader extends AsyncTaskLoader {
    public FavAppsLoader(Context context) {
        super(context);
    }

    public List loadFavApps() {
        return RecentAppsUtil.loadSortedApps(getContext(), true, new ArrayList());
    }

    @Override
    public Object loadInBackground() {
        return loadFavApps();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

}
