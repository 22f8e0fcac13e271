/*
 * Wraps switcher.minimize so it can be posted or delayed as a Runnable.
 */
package com.dalrolia.smallapp.recentapp;

class MinimizeRunnable implements Runnable {

    final FastAppSwitcher switcher;

    MinimizeRunnable(FastAppSwitcher f) {
        switcher = f;
    }

    @Override
    public void run() {
        switcher.minimize();
    }
}
