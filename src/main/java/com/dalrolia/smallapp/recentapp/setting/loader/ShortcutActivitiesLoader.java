/*
 * Its work is one RecentAppsUtil call with the loader's context; onStartLoading calls forceLoad
 * without checking for an earlier result, so every start, including a return to the screen, runs
 * the query again.
 */
package com.dalrolia.smallapp.recentapp.setting.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

import java.util.List;

/**
 * Loads the shortcut activities from RecentAppsUtil in the background, reloading on every start.
 */
public class ShortcutActivitiesLoader extends AsyncTaskLoader {
    public ShortcutActivitiesLoader(final Context context) {
        super(context);
    }

    public List loadShortcutActivities() {
        return RecentAppsUtil.getShortcutActivities(getContext());
    }

    @Override
    public Object loadInBackground() {
        return loadShortcutActivities();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
