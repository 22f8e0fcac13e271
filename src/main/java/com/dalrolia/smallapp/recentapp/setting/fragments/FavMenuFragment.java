/*
 * Favourites menu screen built from fav_pref. onCreate makes the fragment itself the click
 * listener for six entries, so their clicks go through the inherited handler, and onStart sets the
 * action bar title.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalrolia.smallapp.recentapp.R;

public class FavMenuFragment extends BasePrefsFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fav_pref);

        // findPreference gives null for a key that fav_pref lacks, so every key in these lines
        // must exist in that XML.
        findPreference("fav_manual_order").setOnPreferenceClickListener(this);
        findPreference("reset_order_fav").setOnPreferenceClickListener(this);
        findPreference("reset_web_fav").setOnPreferenceClickListener(this);
        findPreference("shortcut_apps").setOnPreferenceClickListener(this);
        findPreference("reset_shortcut").setOnPreferenceClickListener(this);
        findPreference("fav_apps").setOnPreferenceClickListener(this);
    }


    @Override
    public void updatePreferenceStates() {
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.txt_fav_apps);
        }
    }
}
