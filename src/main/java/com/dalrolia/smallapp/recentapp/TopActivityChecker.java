/*
 * Polling step posted as switcher.checkerTask. While the screen is interactive,
 * switchItem.getRecent() is true and the switcher is not busy, it compares the top app's class
 * name with switcher.lastTopApp. It refreshes the list when they differ, then reposts checkerTask
 * after the configured interval. If any condition fails it removes pending posts, which ends the
 * loop until checkerTask is posted again, as on SCREEN_ON.
 */
package com.dalrolia.smallapp.recentapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

class TopActivityChecker implements Runnable {
    final FastAppSwitcher switcher;

    TopActivityChecker(FastAppSwitcher f) {
        switcher = f;
    }

    @SuppressLint("NewApi")
    @Override
    public void run() {
        boolean active;

        Logger.debug("ANR: Runnable Checker is called..");
        PowerManager pm = (PowerManager) switcher.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from API 20; older systems use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            active = pm.isInteractive();
        } else {
            active = pm.isScreenOn();
        }

        if (active && switcher.switchItem.getRecent() && !switcher.isBusy()) {
            Context context = switcher.getApplicationContext();
            int interval = SettingsHelper.getPreferences(context).getInt("automatic_interval", 3);
            // Converts seconds to milliseconds: the default 3 gives 3000 ms, and 0 or less stops
            // polling.
            interval *= 1000;
            if (interval > 0) {
                String topClassName = RecentAppsUtil.getTopAppClassName(context);
                // While lastTopApp is null nothing is refreshed, and this code never sets it from
                // null.
                if (switcher.lastTopApp != null && !switcher.lastTopApp.equals(topClassName)) {
                    Logger.debug("Top Activity is different" + topClassName + "<>" + switcher.lastTopApp + ". Refreshing now..");
                    switcher.lastTopApp = topClassName;
                    switcher.refreshAppList();
                }

                switcher.postDelayed(switcher.checkerTask, interval);
            } else {
                switcher.removeCallbacks(switcher.checkerTask);
            }
        } else {
            switcher.removeCallbacks(switcher.checkerTask);
        }
    }
}
