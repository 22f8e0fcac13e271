/*
 * Confirm button for the icon reset: it runs ResetAllIconsTask with the activity passed both as
 * context and as activity, plus the single argument 0.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.app.Activity;
import android.content.DialogInterface;

class ResetIconListener implements DialogInterface.OnClickListener
{
    final BasePrefsFragment fragment;
    private final Activity activity;

    ResetIconListener(BasePrefsFragment fragment, Activity activity)
    {
        this.fragment = fragment;
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int i)
    {
        ResetAllIconsTask task = new ResetAllIconsTask(this, activity, activity);
        task.execute(new Integer[]{0});
    }
}
