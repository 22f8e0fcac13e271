/*
 * Handles the outcome of a purchase flow for the activity it was built with. A failure shows a
 * toast and disposes ProLicenseManager. A success for the product id "pro_version" stores the
 * pro_license preference, broadcasts a refresh of the purchase state and sets first_run;
 * ThumbnailChromeClient and WebRetrieveActivity check pro_license to lift their three web-app
 * limit. Any other product is only logged.
 */
package com.dalrolia.smallapp.recentapp.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dalrolia.debug.ErrorDetail;
import com.dalrolia.debug.Logger;
import com.dalrolia.debug.Purchase;
import com.dalrolia.debug.PurchaseFinishedListener;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;

class PurchaseListener implements PurchaseFinishedListener {

    private final Activity activity;

    PurchaseListener(Activity act) {
        this.activity = act;
    }

    @Override
    public void onPurchaseFinished(ErrorDetail result, Purchase info) {
        Logger.log("Purchase finished: " + result + ", purchase: " + info);
        // The failure branch returns early, so info is only read after a successful result.
        if (result.isFailure()) {
            ToastUtil.show(activity, R.string.txt_purchase_pro_fail, Toast.LENGTH_LONG);

            ProLicenseManager.dispose();
            return;
        }

        Logger.log("Purchase successful.");

        if (info.getSku().equals("pro_version")) {
            Logger.log("Purchase is Pro. Unlocking All.");
            ToastUtil.show(activity, R.string.txt_purchase_pro_success, Toast.LENGTH_LONG);
            // Written with apply, so the disk write is asynchronous, but readers in the same
            // process see the new value at once.
            SettingsHelper.getPreferences(activity.getApplicationContext()).edit().putBoolean("pro_license", true).apply();

            LocalBroadcastManager local = LocalBroadcastManager.getInstance(activity.getApplicationContext());
            local.sendBroadcast(new Intent("com.dalrolia.recentapp.REFRESH_PURCHASE_STATE"));

            SettingsHelper.getPreferences(activity.getApplicationContext()).edit().putBoolean("first_run", true).apply();

        }

    }

}
