/*
 * Gives the settings screen's usage-access prompt a button that does nothing, so lp_nvr_ac stays
 * true and the prompt shows again on the next onStart.
 */
package com.dalrolia.smallapp.recentapp.setting.activity;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {

    final FastAppSettingActivity activity;

    DismissListener(final FastAppSettingActivity aActivity) {
        activity = aActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Nothing to do; the dialog just closes.
    }
}
