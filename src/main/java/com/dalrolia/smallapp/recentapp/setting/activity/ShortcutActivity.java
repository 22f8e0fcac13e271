/*
 * Serves two roles depending on the intent action, and finishes right away in both. Launched with
 * the SHORTCUT action, it starts the app switcher. Launched any other way, it returns a shortcut
 * result whose intent points back at this activity with that action, named after the app and using
 * its launcher icon, so tapping the shortcut later takes the first path.
 */
package com.dalrolia.smallapp.recentapp.setting.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

public class ShortcutActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        if (getIntent().getAction().equals("com.appmaker.smallapp.recentapp.SHORTCUT")) {
            RecentAppsUtil.startFastAppSwitcher(getApplicationContext());
        } else {
            final Intent shortcutIntent = new Intent("com.appmaker.smallapp.recentapp.SHORTCUT");
            shortcutIntent.setComponent(new ComponentName(getApplicationContext(),
                    ShortcutActivity.class));
            final Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(
                    getApplicationContext(), R.drawable.ic_launcher);
            final String name = getResources().getString(R.string.app_name);
            final Intent newShortcut = new Intent();
            newShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            newShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            newShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            // Setting the result before finish is what hands the shortcut description to the
            // caller.
            setResult(RESULT_OK, newShortcut);
        }
        finish();
    }
}
