/*
 * Splits the work in two: the lookup happens on whichever thread runs this, and the open is handed
 * to the switcher's postTask.
 */
package com.dalrolia.smallapp.recentapp;

import android.app.ActivityManager;

import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

/**
 * Looks up the previous task and posts the open through postTask. With no previous task it does
 * nothing.
 */
class OpenPreviousAppTask implements Runnable {
    final FastAppSwitcher switcher;

    OpenPreviousAppTask(FastAppSwitcher f) {
        switcher = f;
    }

    @Override
    public void run() {
        ActivityManager.RecentTaskInfo task = RecentAppsUtil.getPreviousTask(switcher.getApplicationContext());
        if (task != null) {
            // OpenTaskRunnable receives this runnable rather than the switcher, and reaches the
            // switcher through its field.
            switcher.postTask(new OpenTaskRunnable(this, task));
        }
    }

}
