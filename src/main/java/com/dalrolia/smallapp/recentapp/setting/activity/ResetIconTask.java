/*
 * Removes a component's custom icon in the background. It deletes the icon pack record for the
 * owner's component, evicts that component from the icon cache and sends the refresh intent it was
 * given. It then finishes the owning CustomIconActivity.
 */
package com.dalrolia.smallapp.recentapp.setting.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrolia.debug.BackgroundTask;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;

class ResetIconTask extends BackgroundTask {

    final CustomIconActivity owner;
    private final Intent intent;

    ResetIconTask(final CustomIconActivity aOwner, final Context aContext, final Intent aIntent) {
        super(aContext);
        owner = aOwner;
        intent = aIntent;
    }

    @Override
    public void onResult(final Object result) {
        // resetIcon returns null on its only path, so this cast always succeeds.
        onIconReset((Void) result);
    }

    @Override
    public Object doInBackground(final Context aContext) {
        return resetIcon(aContext);
    }

    public Void resetIcon(final Context aContext) {
        final FastAppSwitcherApp app = (FastAppSwitcherApp) aContext.getApplicationContext();

        // owner.component is read when the task runs, not when it was built. The cache entry is
        // evicted after the record is deleted, and the broadcast goes out only after both.
        app.getIconPackManager().deleteRecord(owner.component);
        app.getIconCache().evict(owner.component);

        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(app);
        localBroadcastManager.sendBroadcast(intent);

        return null;
    }

    public void onIconReset(final Void aVoid) {
        owner.finish();
    }
}
