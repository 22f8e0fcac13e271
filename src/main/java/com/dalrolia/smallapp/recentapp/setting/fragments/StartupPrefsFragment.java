/*
 * Startup settings screen built from startup_pref. It sets its own title after the base's, and it
 * enables startup_at_boot and persist_on_exit only while the pro_license preference is true. The
 * base calls updatePreferenceStates on every onStart, so these states follow the license each time
 * the screen is shown.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v7.app.AppCompatActivity;

import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;

public class StartupPrefsFragment extends BasePrefsFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.startup_pref);
    }

    @Override
    public void onStart()
    {
        // super.onStart runs first, so this title replaces the app name the base sets.
        super.onStart();
        if (getActivity() instanceof AppCompatActivity)
        {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.txt_startup_at_boot_title);
        }
    }

    @Override
    public void updatePreferenceStates()
    {
        Context context = getActivity().getApplicationContext();
        Preference preference;
        // A missing pro_license entry counts as false, so both preferences start out disabled.
        boolean isLicensed = SettingsHelper.getPreferences(context).getBoolean("pro_license", false);

        preference = findPreference("startup_at_boot");
        preference.setEnabled(isLicensed);
        preference = findPreference("persist_on_exit");
        preference.setEnabled(isLicensed);
    }
}
