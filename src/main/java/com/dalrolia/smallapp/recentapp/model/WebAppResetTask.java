/*
 * Restores normal rendering on the clicked view, then lets the item finish its click; onPostClick
 * therefore always runs after the layer has been dropped.
 */
package com.dalrolia.smallapp.recentapp.model;

import android.view.View;

/**
 * Runs when the click flip finishes. It drops the hardware layer before finishing the click.
 */
class WebAppResetTask implements Runnable {

    private final View view;
    final WebAppItem item;

    WebAppResetTask(WebAppItem item, View view) {
        this.item = item;
        this.view = view;
    }

    @Override
    public void run() {
        view.setLayerType(View.LAYER_TYPE_NONE, null);
        item.onPostClick(view);
    }
}
