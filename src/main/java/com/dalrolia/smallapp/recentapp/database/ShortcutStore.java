/*
 * Reads and writes shortcut rows in the SHORTCUTS table on top of BaseStore. Each row is rebuilt
 * as a ShortcutEntry from an intent URI string, a text column and a blob, in the order of
 * ShortcutEntry.COLUMNS. upsert uses BaseStore.find to choose between insert and update.
 */
package com.dalrolia.smallapp.recentapp.database;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class ShortcutStore extends BaseStore {
    protected ShortcutStore(DatabaseHelper helper) {
        super(helper);
    }

    // Get instance
    public static ShortcutStore getInstance(Context context) {
        // Each call builds a new store around the helper that DatabaseHelper.create returns.
        DatabaseHelper helper = DatabaseHelper.create(context);
        return new ShortcutStore(helper);
    }

    @Override
    public String getTableName() {
        return "SHORTCUTS";
    }

    @Override
    // Implement base store method
    public List query(String selection, String[] parms) {
        return queryShortcuts(selection, parms);
    }

    public ArrayList queryShortcuts(String selection, String[] parms) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        ArrayList<ShortcutEntry> result = new ArrayList();
        Cursor cursor = db.query(getTableName(), ShortcutEntry.COLUMNS, selection, parms, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    // Column 0 is parsed as an intent URI. A row that fails to parse is printed
                    // and skipped, so the list can be shorter than the number of matching rows.
                    Intent intent = Intent.parseUri(cursor.getString(0), Intent.URI_INTENT_SCHEME);
                    result.add(new ShortcutEntry(intent, cursor.getString(1),
                            cursor.getBlob(2)));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return result;
    }

    public void upsert(ShortcutEntry entry) {
        // find matches on the key column only, so an entry with the same key but different other
        // values is updated rather than inserted.
        ShortcutEntry existed = (ShortcutEntry) find(entry);
        if (existed == null) {
            insert(entry);
        } else {
            update(entry);
        }
    }
}
