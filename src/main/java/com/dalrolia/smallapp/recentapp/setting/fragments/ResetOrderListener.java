/*
 * Confirm button for resetting the favourites order: it clears the AppUsageDao store directly in
 * the click callback, with no background task, then sends DO_REFRESH_APP_LIST and shows a short
 * toast. The clear comes before the broadcast, so receivers that refresh on it see the emptied
 * store.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.database.AppUsageDao;

class ResetOrderListener implements DialogInterface.OnClickListener
{
    final BasePrefsFragment fragment;
    private final Activity activity;

    ResetOrderListener(BasePrefsFragment fragment, Activity activity)
    {
        this.fragment = fragment;
        this.activity = activity;
    }

    public void onClick(DialogInterface dialogInterface, int i)
    {
        AppUsageDao.create(activity.getApplicationContext()).clear();
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST"));
        ToastUtil.show(activity, R.string.txt_order_fav_apps_reset_success, Toast.LENGTH_SHORT);
    }
}
