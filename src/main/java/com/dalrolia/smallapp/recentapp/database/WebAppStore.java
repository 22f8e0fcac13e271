/*
 * Stores WebAppEntry rows in the WEB_APPS table through BaseStore. Queries select all four columns
 * in columnNames order and rebuild entries from them. upsert looks an entry up by its URL key,
 * inserts it when absent and updates it otherwise.
 */
package com.dalrolia.smallapp.recentapp.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WebAppStore extends BaseStore {
    protected WebAppStore(DatabaseHelper helper) {
        super(helper);
    }

    // Get instance
    public static WebAppStore getInstance(Context context) {
        // Each call builds a new store around the helper that DatabaseHelper.create returns.
        DatabaseHelper helper = DatabaseHelper.create(context);
        return new WebAppStore(helper);
    }

    @Override
    public String getTableName() {
        return "WEB_APPS";
    }

    @Override
    // Implement base store method
    public List query(String selection, String[] parms)
    {
        return queryWebApps(selection, parms);
    }

    public void upsert(WebAppEntry entry) {
        // The lookup uses only the URL key, so a changed title or image for a known URL results in
        // an update.
        WebAppEntry existed = (WebAppEntry) find(entry);
        if (existed == null) {
            insert(entry);
        } else {
            update(entry);
        }
    }

    public ArrayList queryWebApps(String selection, String[] parms) {
        SQLiteDatabase db = getHelper().getReadableDatabase();
        ArrayList<WebAppEntry> result = new ArrayList();
        Cursor cursor = db.query(getTableName(), WebAppEntry.columnNames, selection, parms, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                try {
                    // The column order matches WebAppEntry's four-argument constructor. A row
                    // whose stored string is not a valid URL is printed and left out of the
                    // result.
                    result.add(new WebAppEntry(new URL(cursor.getString(0)), cursor.getString(1),
                            cursor.getBlob(2), cursor.getBlob(3)));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return result;
    }
}
