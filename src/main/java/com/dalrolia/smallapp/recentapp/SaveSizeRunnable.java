/*
 * Stores the switcher window's size through SettingsHelper.saveLength, with a flag for whether the
 * window is taller than it is wide. With no window, nothing is saved.
 */
package com.dalrolia.smallapp.recentapp;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.sony.smallapp.SmallAppWindow;

class SaveSizeRunnable implements Runnable {
    final FastAppSwitcher switcher;

    SaveSizeRunnable(FastAppSwitcher f) {
        switcher = f;
    }

    @Override
    public void run() {
        Logger.debug("Size is saved");
        SmallAppWindow window = switcher.getWindow();
        if (window != null) {
            SmallAppWindow.Attributes attributes = window.getAttributes();
            // Example: a window 300 wide by 500 high passes true, and a square window passes
            // false.
            SettingsHelper.saveLength(window, switcher.getApplicationContext(),
                    attributes.height > attributes.width);
        }
    }
}
