package com.dalrolia.smallapp.recentapp.setting;

import android.content.Context;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.R;
import com.sony.smallapp.SmallAppWindow;

/**
 * Posted by restoreLength once the stored length is applied. It resets only the minimum that
 * restoreLength pinned: minHeight in landscape, minWidth otherwise.
 */
class MinimumSizeRestorer implements Runnable {

        private final SmallAppWindow window;
        private final boolean landscape;
        private final Context context;

        MinimumSizeRestorer(SmallAppWindow window, boolean landscape, Context context) {
            this.window = window;
            this.landscape = landscape;
            this.context = context;
        }

        @Override
        public void run() {
            SmallAppWindow smallAppWindow = window;
            if (smallAppWindow != null) {
                Logger.log("Restoring Minimum From Preference");
                SmallAppWindow.Attributes attrs = smallAppWindow.getAttributes();
                if (attrs != null) {
                    if (landscape) {
                        // The new minimum comes from dimension resources, not from the stored
                        // preference.
                        attrs.minHeight = context.getResources().getDimensionPixelSize(R.dimen.default_height_portrait);
                    } else {
                        attrs.minWidth = context.getResources().getDimensionPixelSize(R.dimen.default_width_landscape);
                    }
                    smallAppWindow.setAttributes(attrs);
                }
            }
        }
}
