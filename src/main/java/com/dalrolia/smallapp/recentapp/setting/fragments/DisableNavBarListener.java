/*
 * Negative button of the accessibility prompt: it unchecks replace_navbar if the fragment's screen
 * has that preference, and does nothing otherwise.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;

class DisableNavBarListener implements DialogInterface.OnClickListener
{
    final BasePrefsFragment fragment;

    DisableNavBarListener(BasePrefsFragment fragment)
    {
        this.fragment = fragment;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        CheckBoxPreference replaceNavPref = (CheckBoxPreference)fragment.findPreference("replace_navbar");
        if (replaceNavPref != null)
        {
            replaceNavPref.setChecked(false);
        }
    }
}
