/*
 * Its only effect is a priority change on the calling thread; if this were posted to another
 * thread's handler, that thread would be lowered instead.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.os.Process;

/**
 * This changes only the thread that executes run, so it must run on the worker itself.
 */
class PickerPriorityRunnable implements Runnable
{
    final IconPickerFragment owner;

    PickerPriorityRunnable(IconPickerFragment fragment)
    {
        this.owner = fragment;
    }

    public void run()
    {
        // Run the worker thread just below background priority.
        Process.setThreadPriority(11);
    }
}
