/*
 * Second half of the shortcut reset started by ResetShortcutListener. The constructor hands the
 * given context to BackgroundTask and keeps the activity for the result step, where the refresh
 * broadcast and toast need it.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dalrolia.debug.BackgroundTask;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.database.ShortcutStore;

/**
 * Clears the shortcut store in doInBackground. Then it broadcasts a refresh and shows a toast.
 */
class ResetShortcutTask extends BackgroundTask
{
    final ResetShortcutListener parent;
    private final Activity activity;

    ResetShortcutTask(ResetShortcutListener parent, Context context, Activity activity)
    {
        super(context);
        this.parent = parent;
        this.activity = activity;
    }

    @Override
    public void onResult(Object result)
    {
        // The cast matches doInBackground, which always returns a Boolean here.
        onShortcutResetFinished((Boolean)result);
    }

    @Override
    public Object doInBackground(Context context)
    {
        return resetShortcutCache(context);
    }

    public Boolean resetShortcutCache(Context context)
    {
        ShortcutStore.getInstance(context).clear();
        // Always returns true; onShortcutResetFinished does not read the value.
        return true;
    }

    public void onShortcutResetFinished(Boolean result)
    {
        Intent localIntent = new Intent("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST");

        // Sent through the activity's application context, which reaches receivers registered with
        // the same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(localIntent);
        ToastUtil.show(activity, R.string.txt_shortcut_reset_data_finish, Toast.LENGTH_SHORT);
    }
}
