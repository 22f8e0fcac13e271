/*
 * Icon preference screen built from icon_pref. onCreate restarts loader 2 with the fragment as its
 * callbacks and wires reset_custom_icon clicks, and updatePreferenceStates makes the custom icon
 * pack entry depend on the stored pro_license flag.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;

public class IconFragment extends BasePrefsFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.icon_pref);
        // restartLoader discards any existing loader 2 and its data, unlike initLoader, so every
        // onCreate starts a new load.
        getLoaderManager().restartLoader(2, null, this).startLoading();
        findPreference("reset_custom_icon").setOnPreferenceClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.txt_background_icon_menu);
        }
    }

    @Override
    public void updatePreferenceStates() {

        boolean pro_license = SettingsHelper.getPreferences(getActivity().getApplicationContext()).getBoolean("pro_license", false);
        // cust_icon_pack is enabled only when pro_license is stored as true; a missing value
        // counts as false.
        findPreference("cust_icon_pack").setEnabled(pro_license);
    }
}
