/*
 * Gives central access to the default SharedPreferences, plus helpers that save and restore the
 * window's length, seed default values and reset chosen settings. saveLength and restoreLength
 * share two keys: prefered_length_h in landscape and prefered_length_v otherwise, picked from the
 * current configuration. A length saved in one orientation is therefore restored in that same
 * orientation. restoreLength creates a Handler, so it must run on a thread with a Looper.
 */
package com.dalrolia.smallapp.recentapp.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.R;
import com.sony.smallapp.SmallAppWindow;

public class SettingsHelper {

    public static SharedPreferences getPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Applies the stored length as height when portrait is true, and as width otherwise. The
     * minimum is set to the same value so the length holds; MinimumSizeRestorer lowers it again
     * after 200 ms.
     */
    public static void restoreLength(SmallAppWindow window, Context context, boolean portrait) {
        // The preference key follows the device's actual orientation, while the portrait argument
        // picks the dimension. The two are independent.
        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // If nothing is stored, default_height_portrait is used for both keys. For example, a
        // first restore in landscape with portrait false sets the width to that height value.
        int storedLength = SettingsHelper.getPreferences(context).getInt(isLandscape ? "prefered_length_h" : "prefered_length_v", context.getResources().getDimensionPixelSize(R.dimen.default_height_portrait));
        Logger.log("Last Length restored as " + storedLength + "px");
        SmallAppWindow.Attributes attrs = window.getAttributes();
        if (portrait) {
            attrs.height = storedLength;
            // Pinning the minimum to the same value keeps the window from being laid out smaller
            // than the stored length before the restorer runs.
            attrs.minHeight = storedLength;
        } else {
            attrs.width = storedLength;
            attrs.minWidth = storedLength;
        }
        window.setAttributes(attrs);
        new Handler().postDelayed(new MinimumSizeRestorer(window, portrait, context), 200);
    }

    public static void saveLength(SmallAppWindow window, Context context, boolean portrait) {
        // A null window or null attributes means nothing is saved.
        if (window != null) {
            SmallAppWindow.Attributes attrs = window.getAttributes();
            if (attrs != null) {
                boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                int lengthToStore;
                if (portrait) {
                    lengthToStore = attrs.height;
                } else {
                    lengthToStore = attrs.width;
                }
                Logger.log("Last Length stored as " + lengthToStore + "px");
                // apply writes asynchronously, so the new value is visible to later reads at once
                // but may not yet be on disk.
                getPreferences(context).edit().putInt(isLandscape ? "prefered_length_h" : "prefered_length_v", lengthToStore).apply();
            }
        }
    }

    public static void initDefaults(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // This is read before the defaults are applied, because setDefaultValues may add the key
        // and hide whether the user had set it.
        boolean hasautominimize = prefs.contains("auto_minimize_on_blur");
        // readAgain is true because the "defaults set" flag is one for all files: with false only
        // the first file would apply. Values already set are kept.
        PreferenceManager.setDefaultValues(context, R.xml.setting_pref, true);
        PreferenceManager.setDefaultValues(context, R.xml.startup_pref, true);
        PreferenceManager.setDefaultValues(context, R.xml.collapse_pref, true);
        PreferenceManager.setDefaultValues(context, R.xml.fav_pref, true);
        PreferenceManager.setDefaultValues(context, R.xml.recent_pref, true);
        PreferenceManager.setDefaultValues(context, R.xml.icon_pref, true);
        PreferenceManager.setDefaultValues(context, R.xml.orient_pref, true);
        // Masking screenLayout gives the size class. Large and xlarge screens with no earlier
        // value get false, overriding the XML default.
        if (!hasautominimize && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            prefs.edit().putBoolean("auto_minimize_on_blur", false).apply();
        }
        // The flag is written only once, as true on Lollipop (API 21) and newer and false below,
        // so later changes by the user are kept.
        if (!prefs.contains("lp_nvr_ac")) {
            boolean isGreaterOrEqualsToLP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            Logger.log("NA: Put Pref Here to 2 " + isGreaterOrEqualsToLP);
            prefs.edit().putBoolean("lp_nvr_ac", isGreaterOrEqualsToLP).apply();
        }
    }

    public static void resetAll(Context ctx) {
        // Only these four keys are reset; every other preference keeps its value.
        getPreferences(ctx).edit().putBoolean("startup_at_boot", false).putBoolean("persist_on_exit", false).putString("cust_icon_pack", "0").putBoolean("replace_navbar", false).apply();
    }

    public static void resetIconPack(Context ctx) {
        // "0" is the value SetupLoader treats as no icon pack, which makes it clear the cache and
        // id map on its next run.
        getPreferences(ctx).edit().putString("cust_icon_pack", "0").apply();
    }
}
