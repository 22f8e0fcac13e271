/*
 * Button listener that finishes the DialogActivity; DialogActivity uses it as the negative button
 * of the restart prompt.
 */
package com.dalrolia.smallapp.recentapp;

import android.annotation.SuppressLint;
import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnClickListener {
    final DialogActivity activity;

    CancelListener(DialogActivity a) {
        activity = a;
    }

    @SuppressLint("NewApi")
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.finish();
    }
}
