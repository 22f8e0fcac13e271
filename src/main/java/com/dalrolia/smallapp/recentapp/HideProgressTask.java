/*
 * Reaches the switcher's progressBar field directly; GONE also frees the layout space that the bar
 * took.
 */
package com.dalrolia.smallapp.recentapp;

import android.view.View;

/**
 * Hides the progress bar. It touches a view, so post it to the UI thread.
 */
class HideProgressTask implements Runnable {
    final FastAppSwitcher switcher;

    HideProgressTask(FastAppSwitcher f) {
        switcher = f;
    }

    @Override
    public void run() {
        switcher.progressBar.setVisibility(View.GONE);
    }
}
