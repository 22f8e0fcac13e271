/*
 * LruCache whose entry size is the bitmap memory of a CachedIcon in KB, so the limit that
 * IconCache passes is a KB budget.
 */
package com.dalrolia.smallapp.recentapp.util;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.LruCache;

import com.dalrolia.smallapp.recentapp.R;

class IconLruCache extends LruCache {
    final IconCache owner;

    IconLruCache(IconCache owner, int cacheSize) {
        super(cacheSize);
        this.owner = owner;
    }

    /**
     * LruCache calls this to weigh each entry against the limit.
     */
    protected int sizeOf(Object key, Object object) {
        return measureIcon((String) key, (CachedIcon) object);
    }

    // Size of the icon's bitmaps in KB
    protected int measureIcon(String key, CachedIcon icon) {
        int size = 0;
        if (icon.drawable instanceof LayerDrawable) {
            LayerDrawable layers = (LayerDrawable) icon.drawable;

            // Only these three layers are counted; any other layer of a LayerDrawable adds
            // nothing.
            int ids[] = {R.id.favicon_web, R.id.icon_base, R.id.icon_pack_back};
            for (int id : ids) {
                BitmapDrawable layer = (BitmapDrawable) layers.findDrawableByLayerId(id);
                if (layer != null) {
                    size += layer.getBitmap().getByteCount();
                }
            }
        } else if (icon.drawable instanceof BitmapDrawable) {
            size += icon.drawable != null ? ((BitmapDrawable) icon.drawable).getBitmap().getByteCount()
                    : 0;
        }

        // Integer division drops the remainder, so an icon under 1024 bytes weighs 0; a 48x48
        // ARGB_8888 bitmap is 9216 bytes and weighs 9.
        return size / 1024;
    }
}
