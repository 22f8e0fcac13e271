/*
 * Handles system broadcasts. Package installs and removals are passed on inside the process as a
 * refresh request. Boot completion starts the switcher when the startup_at_boot preference is on.
 */
package com.dalrolia.smallapp.recentapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;
import com.sony.smallapp.SdkInfo;

public class FastAppExternalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("FAST: Intent received External: " + intent.getAction());

        // Switching on a String needs a non-null action. Actions not listed here fall through and
        // do nothing.
        switch (intent.getAction())
        {
            case Intent.ACTION_PACKAGE_REMOVED:
            case Intent.ACTION_PACKAGE_ADDED:
                // installed apps changed: ask for a refresh with the icon pack cleared
                Intent refresh = new Intent("com.dalrolia.smallapp.recentapp.REFRESH_INSTALLED");
                refresh.putExtra("com.dalrolia.smallapp.CLEAR_ICON_PACK", true);
                // LocalBroadcastManager delivers only to receivers registered in this process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(refresh);
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                // The default is false, so the switcher starts at boot only when the user has
                // enabled startup_at_boot.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("startup_at_boot", false))
                {
                    Logger.log("API Level On Boot " + SdkInfo.VERSION.API_LEVEL);
                    RecentAppsUtil.startFastAppSwitcher(context);
                }
                break;
        }
    }
}
