/*
 * A custom icon row kept as ContentValues: the generated id as key, the app and icon pack
 * components as flattened strings, a drawable name and a 0/1 flag. toStorageString and parse
 * convert it to and from a semicolon-separated line with the five fields in COLUMNS order, so the
 * two must stay in step.
 */
package com.dalrolia.smallapp.recentapp.database;

import android.content.ComponentName;
import android.content.ContentValues;
import android.support.v4.util.ArrayMap;

public class CustomIconEntry implements DbRecord {

    public static final String[] COLUMNS = new String[5];
    public static final ArrayMap<String,String> COLUMN_TYPES;
    static {
        COLUMNS[0] = "CUSTOM_ICON_ID";
        COLUMNS[1] = "APP_COMPONENT";
        COLUMNS[2] = "IP_COMPONENT";
        COLUMNS[3] = "DRAWABLE_ID";
        COLUMNS[4] = "ONLY_BACK";

        COLUMN_TYPES = new ArrayMap<>();
        COLUMN_TYPES.put(COLUMNS[0], "INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
        COLUMN_TYPES.put(COLUMNS[1], "STRING");
        COLUMN_TYPES.put(COLUMNS[2], "STRING");
        COLUMN_TYPES.put(COLUMNS[3], "STRING");
        COLUMN_TYPES.put(COLUMNS[4], "INTEGER");
    }


    private final ContentValues values = new ContentValues();

    public CustomIconEntry(int id, ComponentName app, ComponentName ip, String drawableName, boolean onlyBack) {
        values.put(COLUMNS[0], id);
        values.put(COLUMNS[1], app.flattenToString());
        values.put(COLUMNS[2], ip.flattenToString());
        values.put(COLUMNS[3], drawableName);
        values.put(COLUMNS[4], onlyBack ? 1 : 0);
    }

    /**
     * Exactly five fields are required, otherwise null is returned; for example
     * "7;a.b/.C;x.y/.Z;ic_c;1" gives id 7 and a flag of true. A non-numeric id or flag throws
     * NumberFormatException, and a field containing ';' changes the field count.
     */
    public static CustomIconEntry parse(String line) {
        String[] splitVals = line.split(";");

        if (splitVals.length == 5) {
            int id = Integer.parseInt(splitVals[0]);
            ComponentName appCmp = ComponentName.unflattenFromString(splitVals[1]);
            ComponentName ipCmp = ComponentName.unflattenFromString(splitVals[2]);
            String drawableName = splitVals[3];
            boolean onlyBack = Integer.parseInt(splitVals[4]) == 1;

            return new CustomIconEntry(id, appCmp, ipCmp, drawableName, onlyBack);
        }

        return null;
    }

    /**
     * After setId the id is stored as a long; getAsInteger converts it back for writing.
     */
    public String toStorageString() {
        StringBuilder sb = new StringBuilder();
        sb.append(values.getAsInteger(COLUMNS[0])).append(";");
        sb.append(values.getAsString(COLUMNS[1])).append(";");
        sb.append(values.getAsString(COLUMNS[2])).append(";");
        sb.append(values.getAsString(COLUMNS[3])).append(";");
        sb.append(values.getAsInteger(COLUMNS[4]));
        return sb.toString();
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
     * Called by CustomIconDao.insert with the new row id.
     */
    @Override
    public void setId(long val) {
        values.put(COLUMNS[0], val);
    }

    @Override
    public Object getColumnValue(int col) {
        return values.get(COLUMNS[col]);
    }

    @Override
    public ContentValues getValues() {
        return values;
    }

    /**
     * Returns null if the stored string does not unflatten.
     */
    public ComponentName getAppComponent() {
        return ComponentName.unflattenFromString((String)values.get(COLUMNS[1]));
    }
}
