/*
 * Application object that lazily builds and owns the app-wide recent-app list, IconCache and
 * IconPackManager. The getters create each one on first use. releaseCaches drops them so the
 * getters build fresh ones, while onTrimMemory only clears their contents. For restarts,
 * scheduleRestart sets restartScheduled and confirmRestart and posts RestartPromptRunnable on a
 * main-looper handler, which reads both flags when it fires.
 */
package com.dalrolia.smallapp.recentapp;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.os.Handler;
import android.os.Looper;

import com.dalrolia.debug.DialogUtils;
import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.util.IconCache;
import com.dalrolia.smallapp.recentapp.util.IconPackManager;
import com.dalrolia.smallapp.recentapp.util.ProLicenseManager;

import java.util.ArrayList;
import java.util.List;

public class FastAppSwitcherApp extends Application {
    private Handler handler;
    boolean restartScheduled;
    boolean confirmRestart;

    private List recentApps;
    private IconCache iconCache;
    private IconPackManager iconPackManager;

    private Runnable restartCheck;

    public FastAppSwitcherApp() {
        super();
        // The handler is bound to the main looper, so restart checks run on the main thread
        // whichever thread calls scheduleRestart.
        handler = new Handler(Looper.getMainLooper());
        confirmRestart = true;
        recentApps = null;
        iconCache = null;
        iconPackManager = null;
        restartScheduled = false;

        restartCheck = new RestartPromptRunnable(this);
    }

    public List getRecentApps() {
        if (recentApps == null) {
            recentApps = new ArrayList();
        }

        return recentApps;
    }

    /**
     * Appends to the same list that getRecentApps returns, creating it if needed; duplicates are
     * not filtered.
     */
    public void addRecentApps(List source) {
        if (recentApps == null) {
            recentApps = new ArrayList();
        }

        recentApps.addAll(source);
    }

    /**
     * Forgets the list without clearing it, so lists handed out before keep their items.
     */
    public void dropRecentApps() {
        recentApps = null;
    }

    public IconCache getIconCache() {
        if (iconCache == null) {
            iconCache = new IconCache(this);
        }

        return iconCache;
    }

    public IconPackManager getIconPackManager() {
        if (iconPackManager == null) {
            iconPackManager = new IconPackManager(this);
        }

        return iconPackManager;
    }

    public void releaseCaches() {
        if (iconCache != null) {
            iconCache.clear();
            iconCache = null;
        }

        if (iconPackManager != null) {
            iconPackManager.clearBitmapCache();
            iconPackManager.clearIdMap();
            iconPackManager = null;
        }

        if (recentApps != null) {
            // Clearing before dropping empties any list already handed out by getRecentApps,
            // unlike dropRecentApps.
            recentApps.clear();
            recentApps = null;
        }

        ProLicenseManager.dispose();
        System.gc();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.init(getPackageName());
        DialogUtils.setDialogActivity(DialogActivity.class);
    }

    @Override
    public void onTrimMemory(int level) {
        Logger.debug("Memory Trim is running. Value = " + level);

        // Higher levels fall through and also release what the lower levels release.
        switch (level) {
            // Example: TRIM_MEMORY_RUNNING_LOW clears the icon cache, the icon-pack id map and its
            // bitmap cache, but keeps recent apps. Other levels release nothing here.
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                if (recentApps != null) {
                    recentApps.clear();
                }
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                if (iconCache != null) {
                    iconCache.clear();
                }

                if (iconPackManager != null) {
                    iconPackManager.clearIdMap();
                }

            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                if (iconPackManager != null) {
                    iconPackManager.clearBitmapCache();
                }
                break;

            default:
                break;
        }

        super.onTrimMemory(level);
    }

    /**
     * Queues a delayed restart of the app on the main looper, or cancels a pending one
     * when active is false.
     */
    public synchronized void scheduleRestart(boolean active, boolean confirm) {
        // Removing first means repeated calls leave a single pending check, 500 ms after the
        // latest call. With active false, nothing is reposted.
        handler.removeCallbacks(restartCheck);
        if (active) {
            // When confirm is false, RestartPromptRunnable starts the switcher directly instead of
            // showing the restart question.
            confirmRestart = confirm;
            restartScheduled = true;
            handler.postDelayed(restartCheck, 500);
        } else {
            restartScheduled = false;
        }
    }
}
