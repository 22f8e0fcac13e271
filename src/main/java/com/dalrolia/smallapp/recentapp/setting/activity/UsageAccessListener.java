/*
 * Handles the accepting button of the usage-access prompt. It records that the prompt should no
 * longer appear and opens the system usage-access settings screen.
 */
package com.dalrolia.smallapp.recentapp.setting.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;

class UsageAccessListener implements DialogInterface.OnClickListener {

    final FastAppSettingActivity activity;

    UsageAccessListener(final FastAppSettingActivity aActivity) {
        activity = aActivity;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        Logger.debug("NA: Put Pref Here to 1 false");
        final SharedPreferences pref = SettingsHelper.getPreferences(activity.getApplicationContext());
        // Clearing lp_nvr_ac stops FastAppSettingActivity from showing the prompt on later starts,
        // whether or not the user then grants access in settings.
        pref.edit().putBoolean("lp_nvr_ac", false).apply();
        final Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
