package com.dalrolia.smallapp.recentapp.setting.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Positive button of the dialog shown when the permission was refused for good: it opens this
 * app's details screen in the system settings, where the permission can be granted.
 */
class PhonePermissionListener implements DialogInterface.OnClickListener {

    final FastAppSettingActivity activity;

    PhonePermissionListener(final FastAppSettingActivity aActivity) {
        activity = aActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }
}
