/*
 * Dialog click listener that cancels the dialog and then finishes the activity it was built with,
 * ending that screen.
 */
package com.dalrolia.debug;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Simple listener that finish the activity
 * 
 */
class FinishOnClickListener implements DialogInterface.OnClickListener {
	private final Activity activity;
    FinishOnClickListener(Activity activty) {
    	this.activity = activty;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        activity.finish();
    }
}
