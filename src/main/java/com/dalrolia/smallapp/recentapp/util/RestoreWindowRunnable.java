/*
 * Broadcasts RES_W through LocalBroadcastManager, so only receivers registered with it in this
 * process see the intent; a system-wide receiver would not.
 */
package com.dalrolia.smallapp.recentapp.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * When run, sends the RES_W intent, which restores the window, using the service's application
 * context.
 */
class RestoreWindowRunnable implements Runnable {

    final NavBarAccessibilityService service;

    RestoreWindowRunnable(NavBarAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void run() {
        LocalBroadcastManager.getInstance(service.getApplicationContext()).sendBroadcast(new Intent("com.dalrolia.smallapp.RES_W"));
    }
}
