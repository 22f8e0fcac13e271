/*
 * Dismiss listener that finishes the DialogActivity, so the activity ends whenever its two-button
 * dialog is dismissed.
 */
package com.dalrolia.smallapp.recentapp;

import android.annotation.SuppressLint;
import android.content.DialogInterface;

class DismissFinishListener implements DialogInterface.OnDismissListener {
    final DialogActivity activity;

    DismissFinishListener(DialogActivity a) {
        activity = a;
    }

    @SuppressLint("NewApi")
    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
