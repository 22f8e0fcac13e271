/*
 * Holds one web app row as ContentValues keyed by the four column names, with the URL string as
 * the primary key. columnNames and columnTypes describe the table's columns and their SQL type
 * strings. The values map is handed directly to BaseStore for insert and update. Images are stored
 * as PNG bytes and decoded back into Bitmaps on request.
 */
package com.dalrolia.smallapp.recentapp.database;

import android.content.ComponentName;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.ArrayMap;

import com.dalrolia.debug.Logger;

import java.io.ByteArrayOutputStream;
import java.net.URL;

public class WebAppEntry implements DbRecord {
    public static final String columnNames[] = {
            "WEB_URL",
            "WEB_TITLE",
            "FAV_ICON",
            "THUMBNAIL"
    };

    public static final ArrayMap columnTypes = new ArrayMap();

    static
    {
        // Order matters: index 0 is the key used by getKeyName and getId, and indexes 2 and 3 are
        // the image columns used by setImage and getImage.
        columnTypes.put(columnNames[0], "STRING PRIMARY KEY");
        columnTypes.put(columnNames[1], "STRING");
        columnTypes.put(columnNames[2], "BLOB");
        columnTypes.put(columnNames[3], "BLOB");
    }

    private final ContentValues values = new ContentValues();

    public WebAppEntry(URL url, String title) {
        // Both image columns get zero-length arrays rather than null, so getImage passes these
        // arrays to the decoder instead of skipping them.
        this(url, title, new byte[0], new byte[0]);
    }

    public WebAppEntry(URL url, String title, byte[] favicon, byte[] thumbnail) {
        // The key is stored as the URL's external string form, and queries rebuild the URL from
        // that same string.
        values.put(columnNames[0], url.toExternalForm());
        values.put(columnNames[1], title);
        values.put(columnNames[2], favicon);
        values.put(columnNames[3], thumbnail);
    }

    public ComponentName getComponentName() {
        // The URL string is used as the package part of the ComponentName and "web" as the class
        // part.
        return new ComponentName((String)(getValue(columnNames[0])), "web");
    }

    public Object getValue(String key)
    {
        return values.get(key);
    }

    @Override
    public String getKeyName()
    {
        return columnNames[0];
    }

    @Override
    public Object getId()
    {
        return values.get(columnNames[0]);
    }

    /**
     * The key is the URL held in values, so the row id passed in after an insert is not kept.
     */
    @Override
    public void setId(long id)
    {

    }

    @Override
    public ContentValues getValues()
    {
        return values;
    }

    @Override
    public Object getColumnValue(int columnIndex)
    {
        // columnIndex must be 0 to 3, since it indexes columnNames directly.
        return values.get(columnNames[columnIndex]);
    }

    public void setTitle(String title) {
        values.put(columnNames[1], title);
    }

    private static byte[] encodePng(Bitmap bitmap)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 50 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);
        return stream.toByteArray();
    }

    public void setImage(int column, Bitmap image)
    {
        // column is an index into columnNames: 2 writes the favicon, 3 the thumbnail.
        values.put(columnNames[column], encodePng(image));
    }

    public Bitmap getImage(int column)
    {
        // The result is null only when the column holds no byte array, and then no decoding is
        // tried.
        byte[] bcontent = values.getAsByteArray(columnNames[column]);
        Bitmap ret = null;
        if (bcontent != null)
        {
            Logger.log("Bitmap for column " + column + " of " + values.getAsString(columnNames[0]) + " is not null");
            ret = BitmapFactory.decodeByteArray(bcontent, 0, bcontent.length);
        }
        return ret;
    }
}
