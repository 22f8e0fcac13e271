/*
 * Positive button of the usage-access dialog. It stores lp_nvr_ac as false, opens the system
 * usage-access settings screen in a new task, then finishes the DialogActivity.
 */
package com.dalrolia.smallapp.recentapp;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;

class UsageAccessListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;

    UsageAccessListener(DialogActivity a) {
        activity = a;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Logger.debug("NA: Put Pref Here to 3 false");
        // apply writes the preference asynchronously, so the finish below does not wait on disk.
        SettingsHelper.getPreferences(activity.getApplicationContext()).edit()
                .putBoolean("lp_nvr_ac", false).apply();
        Intent aIntent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(aIntent);

        activity.finish();
    }
}
