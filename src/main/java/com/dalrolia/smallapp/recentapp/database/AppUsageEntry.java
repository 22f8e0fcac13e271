/*
 * One usage row held as ContentValues keyed by the column names below, with the flattened
 * component string as primary key. COLUMNS fixes the positions that getColumnValue and the DAO's
 * cursor reads use, and COLUMN_TYPES supplies the CREATE TABLE definitions.
 */
package com.dalrolia.smallapp.recentapp.database;

import android.content.ComponentName;
import android.content.ContentValues;
import android.support.v4.util.ArrayMap;

public class AppUsageEntry implements DbRecord {
    public static final String[] COLUMNS = new String[4];
    public static final ArrayMap<String,String> COLUMN_TYPES;
    static {
        COLUMNS[0] = "COMPONENT_NAME";
        COLUMNS[1] = "USE_COUNT";
        COLUMNS[2] = "LAST_CLICK";
        COLUMNS[3] = "MANUAL_ORDER";

        COLUMN_TYPES = new ArrayMap<>();
        COLUMN_TYPES.put(COLUMNS[0], "STRING PRIMARY KEY");
        COLUMN_TYPES.put(COLUMNS[1], "INTEGER");
        COLUMN_TYPES.put(COLUMNS[2], "DATETIME");
        COLUMN_TYPES.put(COLUMNS[3], "INTEGER");
    }

    final ContentValues values = new ContentValues();

    public AppUsageEntry(ComponentName cmp) {
        this(cmp, 0, 0, 0);
    }

    /**
     * cmp must be non-null because it is flattened at once.
     */
    public AppUsageEntry(ComponentName cmp, int uses, long ts, int order) {
        values.put(COLUMNS[0], cmp.flattenToString());
        values.put(COLUMNS[1], uses);
        values.put(COLUMNS[2], ts);
        values.put(COLUMNS[3], order);
    }

    @Override
    public String getKeyName() {
        return COLUMNS[0];
    }

    @Override
    public Object getId() {
        return values.get(COLUMNS[0]);
    }

    /**
     * Does nothing, since the key is the component string and not a generated row id.
     */
    @Override
    public void setId(long val) {

    }

    @Override
    public ContentValues getValues() {
        return values;
    }

    @Override
    public Object getColumnValue(int col) {
        return values.get(COLUMNS[col]);
    }
}
