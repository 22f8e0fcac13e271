/*
 * Stores custom icon choices in the ICON_PACK_CUSTOM table, one row per app component and icon
 * pack pair, each with a generated id. Lookups go through queryEntries, which findEntry narrows to
 * one pair and loadIntoMap to one icon pack. insert is overridden so that SQLite assigns the id.
 */
package com.dalrolia.smallapp.recentapp.database;

import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.ArrayMap;

import com.dalrolia.debug.Logger;

import java.util.ArrayList;
import java.util.List;

public class CustomIconDao extends BaseStore {

    protected CustomIconDao(DatabaseHelper helper) {
        super(helper);
    }

    public static CustomIconDao create(Context context) {
        return new CustomIconDao(DatabaseHelper.create(context));
    }

    public ArrayList<CustomIconEntry> queryEntries(String selection, String[] selectionArgs) {
        final SQLiteDatabase db = getHelper().getReadableDatabase();
        final ArrayList<CustomIconEntry> entries = new ArrayList<>();
        final Cursor curs = db.query(getTableName(), CustomIconEntry.COLUMNS, selection, selectionArgs, null, null, null);
        if (curs.moveToFirst()) {
            do {
                // The last column is read as a flag: any value of 1 or more means true.
                entries.add(new CustomIconEntry(
                    curs.getInt(0), ComponentName.unflattenFromString(curs.getString(1)),
                    ComponentName.unflattenFromString(curs.getString(2)), curs.getString(3),
                    curs.getInt(4) >= 1
                ));
            } while (curs.moveToNext());
        }
        curs.close();
        db.close();

        return entries;
    }

    @Override
    public String getTableName() {
        return "ICON_PACK_CUSTOM";
    }

    @Override
    public List query(String selection, String[] selectionArgs) {
        return queryEntries(selection, selectionArgs);
    }

    /**
     * The key column is removed before inserting so that the AUTOINCREMENT id is generated. The
     * row id returned by insert, or -1 on failure, is then written back into the entry.
     */
    @Override
    public void insert(DbRecord entry) {
        final SQLiteDatabase db = getHelper().getWritableDatabase();
        entry.getValues().remove(entry.getKeyName());
        entry.setId(db.insert(getTableName(), null, entry.getValues()));
        db.close();
    }

    public CustomIconEntry findEntry(ComponentName appCmp, ComponentName iconPackCmp) {

        ArrayList<CustomIconEntry> entries = queryEntries(CustomIconEntry.COLUMNS[1] + "= ? AND " +
                CustomIconEntry.COLUMNS[2] + "= ? ", new String[] {
                appCmp.flattenToString(), iconPackCmp.flattenToString()
        });

        // If several rows match the same pair, only the first returned is used; no match gives
        // null.
        return entries.size() >= 1 ? entries.get(0) : null;
    }

    /**
     * Entries are keyed by their flattened app component string, so a later row for the same app
     * replaces an earlier one in the map. Entries already in the map for other apps are kept.
     */
    public void loadIntoMap(ComponentName iconPackCmp, ArrayMap<String,CustomIconEntry> map) {
        Logger.debug("ICPACK: Retrieving for ComponentName " + iconPackCmp);
        for (CustomIconEntry entry :
                queryEntries(CustomIconEntry.COLUMNS[2] + "= ?",
                new String[] {
                        iconPackCmp.flattenToString()
                })) {
            Logger.debug("ICPACK: " + entry.getColumnValue(1) + " uses " + entry.getColumnValue(3) + " back " + entry.getColumnValue(4));
            map.put((String) entry.getColumnValue(1), entry);
        }
    }
}
