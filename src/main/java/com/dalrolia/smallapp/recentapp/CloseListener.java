/*
 * Button listener that finishes the DialogActivity; DialogActivity uses it as the negative button
 * of the usage-access dialog.
 */
package com.dalrolia.smallapp.recentapp;

import android.annotation.SuppressLint;
import android.content.DialogInterface;

class CloseListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;

    CloseListener(DialogActivity a) {
        activity = a;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(DialogInterface dialog, int i) {
        activity.finish();
    }
}
