/*
 * Row contract the stores use: key name and value, id setter, positional columns and the values
 * written.
 */
package com.dalrolia.smallapp.recentapp.database;

import android.content.ContentValues;

public interface DbRecord {
    public String getKeyName();
    public Object getId();
    public void setId(long val);
    public Object getColumnValue(int col);
    public ContentValues getValues();
}
