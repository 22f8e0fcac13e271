/*
 * Runs on the Handler that restoreLength posts to and writes a resource dimension back into the
 * window's minimum size. The current height and width are left untouched, so the restored length
 * stays while the window can shrink again.
 */
package com.dalrolia.smallapp.recentapp.setting;

import android.content.Context;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.R;
import com.sony.smallapp.SmallAppWindow;

/**
 * Posted by restoreLength once the stored length is applied. It resets only the minimum that
 * restoreLength pinned: minHeight in portrait, minWidth otherwise.
 */
class MinimumSizeRestorer implements Runnable {

        private final SmallAppWindow window;
        private final boolean portrait;
        private final Context context;

        MinimumSizeRestorer(SmallAppWindow window, boolean portrait, Context context) {
            this.window = window;
            this.portrait = portrait;
            this.context = context;
        }

        @Override
        public void run() {
            // When the window or its attributes are null, nothing changes.
            if (window != null) {
                Logger.log("Restoring Minimum From Preference");
                SmallAppWindow.Attributes attrs = window.getAttributes();
                if (attrs != null) {
                    if (portrait) {
                        // Portrait resets the minimum height to default_height_portrait; otherwise
                        // the minimum width goes back to default_width_landscape.
                        attrs.minHeight = context.getResources().getDimensionPixelSize(R.dimen.default_height_portrait);
                    } else {
                        attrs.minWidth = context.getResources().getDimensionPixelSize(R.dimen.default_width_landscape);
                    }
                    window.setAttributes(attrs);
                }
            }
        }
}
