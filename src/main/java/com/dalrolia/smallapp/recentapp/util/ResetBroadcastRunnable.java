package com.dalrolia.smallapp.recentapp.util;

import android.content.Intent;

/**
 * When run, sends the RES_W intent using the service's application context.
 */
class ResetBroadcastRunnable implements Runnable {

    final NavBarAccessibilityService service;

    ResetBroadcastRunnable(NavBarAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void run() {
        android.support.v4.content.LocalBroadcastManager.getInstance(service.getApplicationContext()).sendBroadcast(new Intent("com.dalrolia.smallapp.RES_W"));
    }
}
