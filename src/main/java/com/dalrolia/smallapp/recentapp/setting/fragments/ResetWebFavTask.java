/*
 * Second half of the web favourites reset started by ResetWebFavListener. The constructor hands
 * the given context to BackgroundTask and keeps the activity for the result step, where the
 * refresh broadcast and toast need it.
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
import com.dalrolia.smallapp.recentapp.database.WebAppStore;

/**
 * Clears the web app store in doInBackground. Then it broadcasts a refresh and shows a toast.
 */
class ResetWebFavTask extends BackgroundTask
{
    final ResetWebFavListener parent;
    private final Activity activity;

    ResetWebFavTask(ResetWebFavListener parent, Context context, Activity activity)
    {
        super(context);
        this.parent = parent;
        this.activity = activity;
    }

    @Override
    public void onResult(Object result)
    {
        // The cast matches doInBackground, which always returns a Boolean here.
        onWebFavResetFinished((Boolean)result);
    }

    @Override
    public Object doInBackground(Context context)
    {
        return resetWebFavCache(context);
    }

    public Boolean resetWebFavCache(Context context)
    {
        WebAppStore.getInstance(context).clear();
        // Always returns true; onWebFavResetFinished does not read the value.
        return true;
    }

    public void onWebFavResetFinished(Boolean result)
    {
        Intent localIntent = new Intent("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST");

        // Sent through the activity's application context, so receivers registered with
        // LocalBroadcastManager on that context get the refresh.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(localIntent);
        ToastUtil.show(activity, R.string.txt_web_app_reset_data_finish, Toast.LENGTH_SHORT);
    }
}
