/*
 * Launcher entry point with no screen of its own. onCreate fills in default settings; onStart then
 * sets up the license manager, opens FastAppSettingActivity and finishes itself, so the defaults
 * exist before the settings screen starts.
 */
package com.dalrolia.smallapp.recentapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.activity.FastAppSettingActivity;
import com.dalrolia.smallapp.recentapp.util.ProLicenseManager;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsHelper.initDefaults(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
        ProLicenseManager.setup(getApplicationContext());
        startActivity(new Intent(getApplicationContext(), FastAppSettingActivity.class));
        finish();
    }
}
