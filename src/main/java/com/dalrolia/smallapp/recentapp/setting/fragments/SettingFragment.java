/*
 * Main settings screen built from setting_pref. onCreate wires click handling for nine entries,
 * fills the version summary and enables the recent and favourite sub-screens from the app_modes
 * value. updatePreferenceStates applies the stored pro_license flag to the purchase and navigation
 * bar entries. The fragment listens for shared preference changes only between onStart and onStop.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;

import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;

public class SettingFragment extends BasePrefsFragment {

    @Override
    public void updatePreferenceStates() {
        Preference purchase_pro = findPreference("purchase_pro");

        boolean pro_license = SettingsHelper.getPreferences(getActivity().getApplicationContext()).getBoolean("pro_license", false);

        // Once a license is stored the purchase entry is disabled; without one it is left as it is
        // and not re-enabled here.
        if (pro_license) {
            purchase_pro.setEnabled(false);
        }

        purchase_pro.setSummary(pro_license ? R.string.txt_purchase_pro_summary_done : R.string.txt_purchase_pro_summary);

        Preference replacenav = findPreference("replace_navbar");
        // replace_navbar can be used only when pro_license is stored as true.
        replacenav.setEnabled(pro_license);
    }

    public void updateScreenToggles() {
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // A missing app_modes value counts as "2".
        String appmode = sharedPreferences.getString("app_modes", "2");

        // "0" enables only the recent apps screen, "1" only the favourites screen and "2" both;
        // any other value disables both.
        boolean enablerecent = appmode.equals("0") || appmode.equals("2");
        boolean enablefav = appmode.equals("1") || appmode.equals("2");

        Preference screen = findPreference("screen_recent_apps");
        screen.setEnabled(enablerecent);
        screen = findPreference("screen_fav_apps");
        screen.setEnabled(enablefav);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_pref);
        // The fragment itself is the click listener, so clicks on all these keys go through the
        // inherited click handler.
        findPreference("screen_startup").setOnPreferenceClickListener(this);
        findPreference("maker").setOnPreferenceClickListener(this);
        findPreference("version_num").setOnPreferenceClickListener(this);
        findPreference("purchase_pro").setOnPreferenceClickListener(this);
        findPreference("screen_autohide").setOnPreferenceClickListener(this);
        findPreference("screen_recent_apps").setOnPreferenceClickListener(this);
        findPreference("screen_fav_apps").setOnPreferenceClickListener(this);
        findPreference("screen_icon").setOnPreferenceClickListener(this);
        findPreference("screen_orient").setOnPreferenceClickListener(this);
        updateVersionSummary();
        // Both helpers run after addPreferencesFromResource, because they look up entries that
        // exist only once the XML has been loaded.
        updateScreenToggles();
    }

    private void updateVersionSummary() {
        Activity activity = getActivity();
        if (activity != null) {
            Context context = activity.getApplicationContext();

            try {
                // Looks up this app's own package; if that fails, the catch only prints the stack
                // trace and the summary stays as declared in XML.
                String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                getPreferenceScreen().findPreference("version_num").setSummary(version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits change callbacks to the time the
        // fragment is started.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
