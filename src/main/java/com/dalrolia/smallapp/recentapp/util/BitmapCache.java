/*
 * Bounds the icon cache by memory. LruCache adds up sizeOf for each entry against the maximum,
 * which is given in kilobytes, and each BitmapDrawable counts as its bitmap's byte count divided
 * by 1024.
 */
package com.dalrolia.smallapp.recentapp.util;

import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

class BitmapCache extends LruCache {

    final IconPackManager owner;

    BitmapCache(IconPackManager manager, int maxSizeKb) {
        super(maxSizeKb);
        owner = manager;
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        return sizeOfBitmap((String) key, (BitmapDrawable) value);
    }

    // size in kilobytes
    protected int sizeOfBitmap(String key, BitmapDrawable value) {
        return value.getBitmap().getByteCount() / 1024;
    }

}
