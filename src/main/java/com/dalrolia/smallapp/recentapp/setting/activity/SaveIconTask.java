/*
 * Stores the user's chosen pack icon for a component in the background. It then evicts that
 * component's cached icon, broadcasts the refresh intent it was given and finishes the owning
 * CustomIconActivity. CustomIconActivity starts it only when drawableKey is non-null.
 */
package com.dalrolia.smallapp.recentapp.setting.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrolia.debug.BackgroundTask;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;

class SaveIconTask extends BackgroundTask {

    final CustomIconActivity owner;
    private final Intent intent;

    SaveIconTask(final CustomIconActivity aOwner, final Context aContext, final Intent aIntent) {
        super(aContext);
        owner = aOwner;
        intent = aIntent;
    }

    @Override
    public void onResult(final Object result) {
        onIconSaved((Void) result);
    }

    @Override
    public Object doInBackground(final Context aContext) {
        return saveIcon(aContext);
    }

    public Void saveIcon(final Context aContext) {
        final FastAppSwitcherApp app = (FastAppSwitcherApp) aContext.getApplicationContext();


        // The component and drawableKey are read from the owner at run time, so a picker tap
        // between OK and this line changes the saved key. The eviction follows the write, and the
        // broadcast comes after both.
        app.getIconPackManager().saveRecord(owner.component, owner.drawableKey, false, true, true);
        app.getIconCache().evict(owner.component);

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(app);
        localBroadcastManager.sendBroadcast(intent);

        return null;
    }

    public void onIconSaved(final Void aVoid) {
        owner.finish();
    }
}
