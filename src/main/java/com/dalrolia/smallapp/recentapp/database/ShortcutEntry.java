/*
 * A shortcut row keyed by its intent in URI form, with a label and PNG icon bytes. Every
 * constructor ends in the byte-array one. getComponent turns the stored intent back into a
 * ComponentName that tells shortcuts apart by label, and getIconBitmap decodes the stored bytes.
 */
package com.dalrolia.smallapp.recentapp.database;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.ArrayMap;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;

public class ShortcutEntry implements DbRecord {

    public static final String[] COLUMNS = new String[3];
    public static final ArrayMap<String,String> COLUMN_TYPES;
    static {
        COLUMNS[0] = "INTENT";
        COLUMNS[1] = "LABEL";
        COLUMNS[2] = "ICON";

        COLUMN_TYPES = new ArrayMap<>();
        COLUMN_TYPES.put(COLUMNS[0], "STRING PRIMARY KEY");
        COLUMN_TYPES.put(COLUMNS[1], "STRING");
        COLUMN_TYPES.put(COLUMNS[2], "BLOB");
    }

    private final ContentValues values = new ContentValues();

    private static byte[] toPngBytes(Bitmap source) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 50 has no effect.
        source.compress(Bitmap.CompressFormat.PNG, 50, bs);
        return bs.toByteArray();
    }

    public ShortcutEntry(Intent i, String label) {
        // An empty array is stored, which getIconBitmap decodes to null.
        this(i, label, new byte[0]);
    }

    public ShortcutEntry(Intent i, String label, Bitmap bitmap) {
        this(i, label, toPngBytes(bitmap));
    }

    public ShortcutEntry(Intent i, String label, byte[] data) {
        values.put(COLUMNS[0], i.toUri(Intent.URI_INTENT_SCHEME));
        values.put(COLUMNS[1], label);
        values.put(COLUMNS[2], data);
    }

    /**
     * With an explicit component, the label is appended to the class name after '#', so
     * com.ex.Main with label Inbox becomes com.ex.Main#Inbox. Without one, the action becomes the
     * package and the label the class. An unparsable URI falls back to the raw string as the
     * package.
     */
    public ComponentName getComponent() {
        final String intentDesc = (String)values.get(COLUMNS[0]);

        ComponentName cmp;
        try {
            Intent forShortcut = Intent.parseUri(intentDesc, Intent.URI_INTENT_SCHEME);
            if (forShortcut.getComponent() != null) {
                cmp = new ComponentName(forShortcut.getComponent().getPackageName(),
                        forShortcut.getComponent().getClassName() + "#" + values.get(COLUMNS[1]));
            } else {
                cmp = new ComponentName(forShortcut.getAction(), (String)values.get(COLUMNS[1]));
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
            cmp = new ComponentName(intentDesc, (String)values.get(COLUMNS[1]));
        }

        return cmp;
    }

    public Bitmap getIconBitmap() {
        final byte[] imageBytes = values.getAsByteArray(COLUMNS[2]);
        return imageBytes != null ? BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length) : null;
    }

    @Override
    public String getKeyName() {
        return COLUMNS[0];
    }

    @Override
    public Object getColumnValue(int col) {
        return values.get(COLUMNS[col]);
    }

    @Override
    public Object getId() {
        return values.get(COLUMNS[0]);
    }

    /**
     * Does nothing, because the intent URI is the key and there is no generated id.
     */
    @Override
    public void setId(long val) {

    }

    @Override
    public ContentValues getValues() {
        return values;
    }
}
