/*
 * Runnable that FavAppsFragment posts to its worker Handler, so the priority call applies to that
 * worker thread.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

class FavPriorityRunnable implements Runnable {
    final FavAppsFragment fragment;

    FavPriorityRunnable(FavAppsFragment favAppsFragment) {
        this.fragment = favAppsFragment;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(11);
    }
}
