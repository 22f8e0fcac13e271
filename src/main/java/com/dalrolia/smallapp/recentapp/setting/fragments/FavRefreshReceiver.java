/*
 * Receiver that FavAppsFragment registers while started: a REFRESH_APP_SETTING intent reruns that
 * fragment's loader 1, and any other action is ignored.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FavRefreshReceiver extends BroadcastReceiver {
    final FavAppsFragment fragment;

    FavRefreshReceiver(FavAppsFragment favAppsFragment) {
        this.fragment = favAppsFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a String needs a non-null action; the IntentFilter used at registration
        // admits only REFRESH_APP_SETTING.
        switch (intent.getAction()) {
            case "com.dalrolia.smallapp.recentapp.REFRESH_APP_SETTING":
                fragment.getLoaderManager().initLoader(1, null, fragment).startLoading();
                break;
            default:
                break;
        }
    }
}
