/*
 * Confirm button of the accessibility prompt: it opens the system accessibility settings through
 * the stored activity, adding FLAG_ACTIVITY_NEW_TASK to the intent.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenAccessibilityListener implements DialogInterface.OnClickListener
{
    final BasePrefsFragment fragment;
    private final Activity activity;

    OpenAccessibilityListener(BasePrefsFragment fragment, Activity activity)
    {
        this.fragment = fragment;
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
