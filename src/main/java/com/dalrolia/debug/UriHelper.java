/*
 * Two static lookups on a URI: a file path queried through the content resolver, and a MIME type
 * guessed from the URI text alone.
 */
package com.dalrolia.debug;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

public final class UriHelper {

    private UriHelper() {
    }

    /**
     * The file path behind a content URI, read from its data column; null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        // Only the DATA column is requested, so index 0 in the cursor is that column.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The MIME type guessed from the URI's file extension; null when it is unknown.
     */
    public static String getMimeType(Uri uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        // Lower-casing makes "PHOTO.JPG" and "photo.jpg" map to the same type.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
