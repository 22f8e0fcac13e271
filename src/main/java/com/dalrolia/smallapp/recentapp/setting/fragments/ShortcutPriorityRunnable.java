/*
 * Changes the priority of the calling thread and nothing else; handed to a handler on another
 * thread, it would lower that thread instead.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.os.Process;

/**
 * This changes only the thread that executes run, so it must run on the worker itself.
 */
class ShortcutPriorityRunnable implements Runnable
{
    final ShortcutFragment owner;

    ShortcutPriorityRunnable(ShortcutFragment owner)
    {
        this.owner = owner;
    }

    public void run()
    {
        // Run the worker thread just below background priority.
        Process.setThreadPriority(11);
    }
}
