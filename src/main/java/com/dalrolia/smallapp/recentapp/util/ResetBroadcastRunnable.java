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
        android.support.v4.b.o.a(service.getApplicationContext()).a(new Intent("com.example.smallapp.RES_W"));
    }
}
