/*
 * Posted by FastAppSwitcherApp.scheduleRestart. It does nothing when the restart was cancelled.
 * Otherwise it asks through the restart_ask dialog, or starts the switcher directly when
 * confirmation is off.
 */
package com.dalrolia.smallapp.recentapp;

import com.dalrolia.debug.DialogUtils;
import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

class RestartPromptRunnable implements Runnable {
    final FastAppSwitcherApp app;

    RestartPromptRunnable(FastAppSwitcherApp a) {
        app = a;
    }

    @Override
    public void run() {
        if (app.restartScheduled) {
            if (app.confirmRestart) {
                DialogUtils.launchDialogActivity(app, R.string.app_name, R.string.restart_ask,
                        android.R.string.yes, android.R.string.no);
            } else {
                RecentAppsUtil.startFastAppSwitcher(app);
            }

            // Resets to the constructor default, so confirmation is asked again next time.
            app.confirmRestart = true;
        }
    }
}
