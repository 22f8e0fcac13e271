/*
 * Reads and writes per-component usage rows in the FAV_APPS_USAGE table, whose columns
 * AppUsageEntry defines. queryEntries builds entries from cursor rows. recordUse and
 * setManualOrder look up a component's row with find, then update it or insert a new one, so each
 * change touches only the columns it owns.
 */
package com.dalrolia.smallapp.recentapp.database;

import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AppUsageDao extends BaseStore {

    protected AppUsageDao(DatabaseHelper helper) {
        super(helper);
    }

    public static AppUsageDao create(Context context) {
        return new AppUsageDao(DatabaseHelper.create(context));
    }

    /**
     * Cursor indices follow the AppUsageEntry.COLUMNS order passed as the projection: component
     * string, use count, last click time, manual order. An empty result gives an empty list.
     */
    public ArrayList<AppUsageEntry> queryEntries(String selection, String[] selectionArgs) {
        final SQLiteDatabase db = getHelper().getReadableDatabase();
        final ArrayList<AppUsageEntry> entries = new ArrayList<>();
        final Cursor curs = db.query(getTableName(), AppUsageEntry.COLUMNS, selection, selectionArgs, null, null, null);
        if (curs.moveToFirst()) {
            do {
                entries.add(new AppUsageEntry(
                    ComponentName.unflattenFromString(curs.getString(0)),
                    curs.getInt(1), curs.getLong(2), curs.getInt(3)
                ));
            } while (curs.moveToNext());
        }
        curs.close();
        db.close();

        return entries;
    }

    @Override
    public List query(String selection, String[] selectionArgs) {
        return queryEntries(selection, selectionArgs);
    }

    @Override
    public String getTableName() {
        return "FAV_APPS_USAGE";
    }
    
    /**
     * A repeat use raises the count by one, for example 4 to 5, and stamps the current time. A
     * first use is inserted with count 1, the current time and the constructor's manual order of
     * 0.
     */
    public void recordUse(ComponentName cmp) {
        AppUsageEntry entry = new AppUsageEntry(cmp);

        AppUsageEntry existing = (AppUsageEntry)find(entry);
        if (existing != null) {
            existing.values.put(AppUsageEntry.COLUMNS[1],
                    existing.values.getAsInteger(AppUsageEntry.COLUMNS[1]) + 1);
            existing.values.put(AppUsageEntry.COLUMNS[2],
                    System.currentTimeMillis());

            update(existing);
        } else {
            entry.values.put(AppUsageEntry.COLUMNS[2],
                    System.currentTimeMillis());
            entry.values.put(AppUsageEntry.COLUMNS[1],
                    1);
            insert(entry);
        }
    }

    /**
     * For an existing row only the manual order column changes; a new row keeps the constructor's
     * count 0 and timestamp 0.
     */
    public void setManualOrder(final ComponentName cmp, int ordinal) {
        AppUsageEntry entry = new AppUsageEntry(cmp);

        AppUsageEntry existing = (AppUsageEntry)find(entry);
        if (existing != null) {

            existing.values.put(AppUsageEntry.COLUMNS[3],
                    ordinal);

            update(existing);
        } else {
            entry.values.put(AppUsageEntry.COLUMNS[3],
                    ordinal);
            insert(entry);
        }
    }
}
