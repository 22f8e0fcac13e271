/*
 * Wraps RecentAppsUtil.killApps so the kill can be handed to an executor or handler; the context
 * passed is the switcher's application context, not the switcher itself.
 */
package com.dalrolia.smallapp.recentapp;

import android.app.ActivityManager;

import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

/**
 * Kills the given recent tasks. The array is kept as passed, not copied.
 */
class KillBackgroundTask implements Runnable {
    private final ActivityManager.RecentTaskInfo[] infos;
    final FastAppSwitcher switcher;


    KillBackgroundTask(FastAppSwitcher f, ActivityManager.RecentTaskInfo[] infos) {
        switcher = f;
        this.infos = infos;
    }

    @Override
    public void run() {
        RecentAppsUtil.killApps(switcher.getApplicationContext(), infos);
    }
}
