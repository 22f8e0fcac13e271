/*
 * Maps the content description of an accessibility event's source view to a system action.
 * "back_menu" and "home_menu" act at once. Any other description first sends the local broadcast
 * com.dalrolia.smallapp.MIN_W, and run follows 100 ms later on the handler. run performs the
 * action for the stored description, clears it, and then always schedules a RestoreWindowRunnable
 * 100 ms later. Both methods lock on the service while they touch the description.
 */
package com.dalrolia.smallapp.recentapp.util;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;

import com.dalrolia.debug.Logger;

public class NavBarAccessibilityService extends AccessibilityService implements Runnable {

    /**
     * Last description seen; onAccessibilityEvent sets it, and run reads it and resets it to null.
     */
    private CharSequence contentDescription = null;
    /**
     * Bound to the looper of the thread that creates the service; it runs the delayed actions and
     * the window restore.
     */
    private Handler handler = new Handler();

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accEvent) {
        Logger.debug("Accesibility Message");
        // getSource needs API 16, so older versions and events without a source are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                && accEvent.getSource() != null) {
            synchronized (this) {
                contentDescription = accEvent.getSource().getContentDescription();
                Logger.debug("Accesibility Message received " + contentDescription);
                if (contentDescription != null) {
                    switch (contentDescription.toString()) {
                        case "back_menu":
                            run();
                            break;

                        case "home_menu":
                            run();
                            break;

                        default:
                            // Notify locally first, then perform the action after a short delay
                            LocalBroadcastManager.getInstance(getApplicationContext())
                                    .sendBroadcast(new Intent("com.dalrolia.smallapp.MIN_W"));
                            // Passing this schedules run, which reads contentDescription only when
                            // it fires, so a newer event within the 100 ms replaces the value
                            // first.
                            handler.postDelayed(this, 100);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    @SuppressLint("NewApi")
    @Override
    public void run() {
        synchronized (this) {
            if (contentDescription != null) {
                switch (contentDescription.toString()) {
                    case "home_nav":
                        performGlobalAction(GLOBAL_ACTION_HOME);
                        break;

                    case "back_menu":
                        // back_menu opens the notification shade.
                        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                        break;

                    case "home_menu":
                        Intent i = new Intent(Intent.ACTION_ASSIST);
                        // NEW_TASK is required because the activity is started from the
                        // application context, not an activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getApplicationContext().startActivity(i);
                        break;

                    case "back_nav":
                        performGlobalAction(GLOBAL_ACTION_BACK);
                        break;
                    default:
                        break;
                }
                // After clearing, another run with no new event only schedules the restore.
                contentDescription = null;
            }
        }

        // Scheduled after every run, even when no action was taken.
        handler.postDelayed(new RestoreWindowRunnable(this), 100);

    }
}
