/*
 * Finishes the given WebRetrieveActivity when run; finishDelayed posts it half a second ahead.
 */
package com.dalrolia.smallapp.recentapp.web;

class FinishActivityTask implements Runnable {
    final WebRetrieveActivity activity;

    FinishActivityTask(WebRetrieveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
