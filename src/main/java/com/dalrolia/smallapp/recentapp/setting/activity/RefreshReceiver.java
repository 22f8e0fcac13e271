/*
 * Receives the settings screen's local refresh broadcasts and pushes the stored value into the
 * matching settings fragment, if that fragment is attached. An auto-minimize or favourite-order
 * change updates one preference widget each. A purchase-state change reruns the activity's
 * refreshSettings. It acts only while registered, which FastAppSettingActivity does between
 * onStart and onStop.
 */
package com.dalrolia.smallapp.recentapp.setting.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.fragments.AutoHideFragment;
import com.dalrolia.smallapp.recentapp.setting.fragments.FavMenuFragment;

class RefreshReceiver extends BroadcastReceiver {

    final FastAppSettingActivity activity;

    RefreshReceiver(final FastAppSettingActivity aActivity) {
        super();
        activity = aActivity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.debug("Intent received by Setting Fragment: " + intent.getAction());
        final SharedPreferences pref = SettingsHelper.getPreferences(context);
        // There is no default case; the receiver is registered only for these three actions.
        switch (intent.getAction()) {
            case "com.dalrolia.recentapp.REFRESH_AUTO_MIN": {
                final AutoHideFragment autoHideFragment = (AutoHideFragment) activity.getFragmentManager().findFragmentByTag("screen_autohide");
                if (autoHideFragment != null) {
                    // Fragments are looked up by tag on each broadcast and skipped when not
                    // attached. The defaults true and "0" are what the widgets show when the key
                    // was never stored.
                    final CheckBoxPreference autoHideCB = (CheckBoxPreference) autoHideFragment.findPreference("auto_minimize_on_blur");
                    autoHideCB.setChecked(pref.getBoolean("auto_minimize_on_blur", true));
                }
                break;
            }
            case "com.dalrolia.recentapp.REFRESH_FAV_ORDER": {
                final FavMenuFragment favFragment = (FavMenuFragment) activity.getFragmentManager().findFragmentByTag("screen_fav_apps");
                if (favFragment != null) {
                    final ListPreference favOrderPref = (ListPreference) favFragment.findPreference("order_fav_apps");
                    favOrderPref.setValue(pref.getString("order_fav_apps", "0"));
                }
                break;
            }
            case "com.dalrolia.recentapp.REFRESH_PURCHASE_STATE": {
                activity.refreshSettings();
                break;
            }
        }
    }
}
