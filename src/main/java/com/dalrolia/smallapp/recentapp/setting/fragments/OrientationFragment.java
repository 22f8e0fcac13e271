/*
 * Orientation preference screen built from orient_pref: onCreate loads the entries and onStart
 * sets the action bar title, with no other state handling.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalrolia.smallapp.recentapp.R;

public class OrientationFragment extends BasePrefsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.orient_pref);
    }

    /**
     * Hook of the base fragment left empty, so no entry on this screen is enabled or disabled by
     * license or other stored state.
     */
    @Override
    public void updatePreferenceStates() {

    }

    @Override
    public void onStart() {
        super.onStart();
        // The title is set only when the host activity is an AppCompatActivity.
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.txt_orientation_menu);
        }
    }
}
