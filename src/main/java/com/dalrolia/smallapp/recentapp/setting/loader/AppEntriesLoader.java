/*
 * Builds the choices for the icon pack ListPreference on a background loader thread. The first
 * choice is a fixed stock entry with value "0", followed by the theme activities sorted by label,
 * each stored under its flattened component name.
 */
package com.dalrolia.smallapp.recentapp.setting.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.setting.entries.PrefEntries;
import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

import java.util.Collections;
import java.util.List;

public class AppEntriesLoader extends AsyncTaskLoader {

    public AppEntriesLoader(final Context context) {
        super(context);
    }

    public PrefEntries loadEntries() {
        List<RecentItem> themes = RecentAppsUtil.getThemeActivities(getContext());
        // Each array has one extra slot for the stock entry at index 0, so two themes give arrays
        // of three.
        CharSequence entries[] = new CharSequence[themes.size() + 1];
        CharSequence entryValues[] = new CharSequence[themes.size() + 1];

        Collections.sort(themes, new LabelComparator(this));

        PrefEntries result = null;

        int i = 0;
        // First entry stands for the stock icon pack
        entries[0] = getContext().getResources().getString(R.string.txt_stock_iconpack);
        entryValues[0] = "0";
        i++;
        for (RecentItem ri : themes) {
            entries[i] = ri.label;
            // i is incremented after the store, so the themes fill indices 1 to themes.size().
            entryValues[i++] = ri.baseIntent.getComponent().flattenToString();
        }

        // Both arrays are sized alike, so the count check in PrefEntries passes; on any exception
        // the result stays null.
        try {
            result = new PrefEntries(entryValues, entries);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public Object loadInBackground() {
        return loadEntries();
    }

    /**
     * Starts a new load every time the loader is started rather than reusing an earlier result.
     */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }
}
