package com.dalrolia.smallapp.recentapp;

import android.app.ActivityManager;

import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

/**
 * Opens the task found by RecentTaskRunnable, reaching the switcher through that runnable.
 */
class RecentTaskUpdater implements Runnable {
    private final ActivityManager.RecentTaskInfo task;
    final RecentTaskRunnable outer;

    RecentTaskUpdater(RecentTaskRunnable r, ActivityManager.RecentTaskInfo recentTaskInfo) {
        outer = r;
        task = recentTaskInfo;
    }

    @Override
    public void run() {
        RecentAppsUtil.openTask(outer.switcher.getApplicationContext(), task);
    }
}
