/*
 * Second step of opening the previous task; it opens the task object found earlier, even if the
 * recent list has changed since the lookup.
 */
package com.dalrolia.smallapp.recentapp;

import android.app.ActivityManager;

import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

/**
 * Opens the task found by OpenPreviousAppTask, reaching the switcher through that runnable.
 */
class OpenTaskRunnable implements Runnable {
    private final ActivityManager.RecentTaskInfo task;
    final OpenPreviousAppTask outer;

    OpenTaskRunnable(OpenPreviousAppTask r, ActivityManager.RecentTaskInfo recentTaskInfo) {
        outer = r;
        task = recentTaskInfo;
    }

    @Override
    public void run() {
        RecentAppsUtil.openTask(outer.switcher.getApplicationContext(), task);
    }
}
