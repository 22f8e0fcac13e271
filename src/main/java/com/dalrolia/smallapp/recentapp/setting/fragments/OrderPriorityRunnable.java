/*
 * Runnable that OrderFragment posts to its worker Handler, so the priority call applies to that
 * worker thread.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

class OrderPriorityRunnable implements Runnable {
    final OrderFragment fragment;

    OrderPriorityRunnable(OrderFragment order) {
        this.fragment = order;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(11);
    }
}
