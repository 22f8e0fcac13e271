/*
 * Opens the shared database at version 10 and creates its four tables from each entry class's
 * column type map. An upgrade or downgrade reruns the creation, which skips existing tables, and
 * for old versions 1 to 8 also adds the manual order column to the usage table.
 */
package com.dalrolia.smallapp.recentapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.util.ArrayMap;

import java.util.Map;

public class DatabaseHelper extends SQLiteOpenHelper {
    public static DatabaseHelper create(Context context) {
        return new DatabaseHelper(context);
    };

    protected DatabaseHelper(Context c) {
        super(c, "appdevdb", null, 10);
    }

    /**
     * Turns a map into a comma-separated list such as "A INTEGER,B STRING" by appending a comma
     * after each column and removing the last one. An empty map makes lastIndexOf return -1, and
     * deleteCharAt then throws. Column order may differ from COLUMNS, which does not matter
     * because the queries name their columns.
     */
    private String buildColumnDefs(ArrayMap<String,String> cols, boolean includeType) {
        final StringBuilder sb = new StringBuilder();
        for (Map.Entry<String,String> t : cols.entrySet()) {
            sb.append(t.getKey());
            if (includeType) {
                sb.append(" ").append(t.getValue());
            }
            sb.append(",");
        }

        sb.deleteCharAt(sb.lastIndexOf(","));
        return sb.toString();
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        ArrayMap<String,String> tableMap = new ArrayMap<String,String>();
        tableMap.put("FAV_APPS_USAGE", buildColumnDefs(AppUsageEntry.COLUMN_TYPES, true));
        tableMap.put("WEB_APPS", buildColumnDefs(WebAppEntry.columnTypes, true));
        tableMap.put("ICON_PACK_CUSTOM", buildColumnDefs(CustomIconEntry.COLUMN_TYPES, true));
        tableMap.put("SHORTCUTS", buildColumnDefs(ShortcutEntry.COLUMN_TYPES, true));

        for (Map.Entry<String,String> t : tableMap.entrySet()) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + t.getKey() + "(" + t.getValue() + ")");
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        onCreate(db);

        switch (oldVersion) {
            // Versions 9 and later already have the column. Any other old version, including one
            // above 10 on downgrade, gets only the create step.
            case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
                db.execSQL("ALTER TABLE " + "FAV_APPS_USAGE" + " ADD COLUMN " + AppUsageEntry.COLUMNS[3] +
                        " " + AppUsageEntry.COLUMN_TYPES.get(AppUsageEntry.COLUMNS[3]));
                break;
        }
    }
}
