/*
 * Positive button of the restart prompt. It starts the switcher through RecentAppsUtil with the
 * application context, then finishes the DialogActivity that hosts the dialog.
 */
package com.dalrolia.smallapp.recentapp;

import android.annotation.SuppressLint;
import android.content.DialogInterface;

import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

class RestartConfirmListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;

    RestartConfirmListener(DialogActivity a) {
        activity = a;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        RecentAppsUtil.startFastAppSwitcher(activity.getApplicationContext());
        activity.finish();
    }
}
