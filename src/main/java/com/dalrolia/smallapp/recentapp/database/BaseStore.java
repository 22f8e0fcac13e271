/*
 * Provides generic SQLite table access for record types. Subclasses name the table and turn query
 * rows into records, while insert, update, delete, clear, count and find work on any DbRecord
 * through the shared DatabaseHelper. Each method opens its own database handle and closes it
 * before returning, so the calls need no fixed order. find builds a key-equality selection and
 * hands it to the subclass's query.
 */
package com.dalrolia.smallapp.recentapp.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public abstract class BaseStore {

    public abstract String getTableName();

    private DatabaseHelper helper;

    public BaseStore(DatabaseHelper helper) {
        this.helper = helper;
    }

    protected DatabaseHelper getHelper() {
        return helper;
    }

    public void insert(DbRecord entry) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The row id that SQLite returns is passed back through setId, so each record type decides
        // whether to keep it.
        long id = db.insert(getTableName(), null, entry.getValues());
        entry.setId(id);
        db.close();
    }

    public void update(DbRecord entry) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The record's key column is matched against its id's string form, so only rows with that
        // key change.
        db.update(getTableName(), entry.getValues(), entry.getKeyName() + "= ?", new String[] { entry.getId().toString() });
        db.close();
    }

    public void delete(DbRecord entry) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(getTableName(), entry.getKeyName() + "= ?", new String[] { entry.getId().toString() });
        db.close();
    }

    public void clear() {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(getTableName(), null, null);
        db.close();
    }

    public int count() {
        // Counts by reading every row of the table into a cursor, so the cost grows with table
        // size.
        String query = "SELECT * FROM " + getTableName();
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        int cnt = cursor.getCount();
        cursor.close();
        db.close();
        return cnt;
    }

    public Object find(DbRecord entry)
    {
        List result = query(entry.getKeyName() + "=?", new String[] { entry.getId().toString() });
        // Several matching rows are possible in principle; only the first one is returned, and
        // null means no match.
        if (result.size() >= 1)
        {
            return result.get(0);
        }
        else
        {
            return null;
        }
    }

    public abstract List query(String selection, String[] parms);

}
