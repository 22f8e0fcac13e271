/*
 * Confirm button for the shortcut reset: it runs ResetShortcutTask with the application context
 * for the base task and the activity for the broadcast and toast.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.app.Activity;
import android.content.DialogInterface;

class ResetShortcutListener implements DialogInterface.OnClickListener
{
    final BasePrefsFragment fragment;
    private final Activity activity;

    ResetShortcutListener(BasePrefsFragment fragment, Activity activity)
    {
        this.fragment = fragment;
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int i)
    {
        ResetShortcutTask task = new ResetShortcutTask(this, activity.getApplicationContext(), activity);
        task.execute(new Integer[]{0});
    }
}
