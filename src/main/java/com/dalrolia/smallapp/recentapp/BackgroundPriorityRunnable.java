/*
 * Process.setThreadPriority with one argument changes the calling thread, so this lowers whichever
 * thread executes run.
 */
package com.dalrolia.smallapp.recentapp;

class BackgroundPriorityRunnable implements Runnable {
    final FastAppSwitcher switcher;

    BackgroundPriorityRunnable(FastAppSwitcher f) {
        switcher = f;
    }

    @Override
    public void run() {
        // Slightly below the standard background priority.
        android.os.Process.setThreadPriority(11);
    }
}
