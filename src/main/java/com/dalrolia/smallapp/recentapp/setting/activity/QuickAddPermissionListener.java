/*
 * Sends the same details-settings intent as the contacts listener, but is bound to
 * QuickAddActivity, which it also finishes once the settings screen has been started.
 */
package com.dalrolia.smallapp.recentapp.setting.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Positive button of the dialog shown when the contacts permission was refused for good: it opens
 * this app's details screen in the system settings, then closes the QuickAddActivity.
 */
class QuickAddPermissionListener implements DialogInterface.OnClickListener {

    final QuickAddActivity activity;

    QuickAddPermissionListener(final QuickAddActivity aActivity) {
        activity = aActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
        // Finishing right after startActivity removes this activity from the back stack, so
        // leaving the settings screen does not return to it.
        activity.finish();
    }
}
