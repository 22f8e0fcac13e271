/*
 * Holds matching arrays of stored values and display labels for a ListPreference and copies both
 * into a preference through applyTo.
 */
package com.dalrolia.smallapp.recentapp.setting.entries;

import android.preference.ListPreference;

public class PrefEntries {
    private CharSequence[] entryValues;
    private CharSequence[] entries;

    public PrefEntries(final CharSequence[] entryValues,
                       final CharSequence[] entries) throws Exception {
        super();

        // Index i of each array must describe the same choice, so arrays of unequal length are
        // rejected here, before either field is set.
        if (entryValues.length != entries.length) {
            throw new Exception("Values must be in the same count");
        }

        this.entryValues = entryValues;
        this.entries = entries;
    }

    public void applyTo(ListPreference pref) {
        pref.setEntryValues(entryValues);
        pref.setEntries(entries);
    }

    public int size() {
        return entryValues.length;
    }
}
