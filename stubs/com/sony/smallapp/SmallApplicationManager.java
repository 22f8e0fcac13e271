/*
 * Stand-in for the Small App SDK host: starts a small app. A small app is a Service here, so
 * starting one is starting that service with the caller's intent.
 */
package com.sony.smallapp;

import android.content.Context;
import android.content.Intent;

public final class SmallApplicationManager {

    public static void startApplication(Context context, Intent intent) {
        context.startService(intent);
    }
}
