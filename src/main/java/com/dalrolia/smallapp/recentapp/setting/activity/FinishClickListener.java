/*
 * Dialog button handler that closes the owning QuickAddActivity on any button press, ignoring
 * which button was chosen.
 */
package com.dalrolia.smallapp.recentapp.setting.activity;

import android.content.DialogInterface;

class FinishClickListener implements
        DialogInterface.OnClickListener {
	final QuickAddActivity activity;

	FinishClickListener(QuickAddActivity parent) {
		activity = parent;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
