/*
 * Serves app icons with a derived background color and keeps loaded CachedIcon values in a
 * memory-bounded LRU keyed by the flattened component name. loadIcon checks the cache first. On a
 * miss it loads a pinned item's icon without caching it, or, when allowed, loads, colors and
 * caches a new icon, and otherwise returns null. A cache hit returns a copy, while a newly loaded
 * icon is the same object put in the cache. evict and clear drop entries so that later lookups
 * miss.
 */
package com.dalrolia.smallapp.recentapp.util;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

import com.dalrolia.debug.ColorUtils;
import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;

public class IconCache {
    private final FastAppSwitcherApp app;
    private final CachedIcon defaultIcon;
    /**
     * Keys are flattened component strings and values are CachedIcon; IconLruCache measures entry
     * sizes in KB.
     */
    private final LruCache cache;

    public void clear() {
        cache.evictAll();
    }

    public IconCache(FastAppSwitcherApp app) {
        this.app = app;
        this.defaultIcon = new CachedIcon((BitmapDrawable) app.getResources().getDrawable(R.drawable.ic_fav));

        // maxMemory is in bytes, so dividing by 1024 gives KB, the same unit IconLruCache reports.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/24th of the available memory (in KB) for this icon cache
        final int cacheSize = maxMemory / 24;
        Logger.debug("Allowed Cache for LRU: " + cacheSize);
        this.cache = new IconLruCache(this, cacheSize);
    }

    public void evict(ComponentName component) {
        String key = component.flattenToString();
        // Locks the cache while removing; the next loadIcon for this component misses and loads
        // again if allowed.
        synchronized (cache) {
            Logger.debug("Removing From LRU Cache: " + key);
            cache.remove(key);
        }
    }

    /**
     * Each call returns a new CachedIcon whose color is 0.
     */
    public CachedIcon createDefaultThumbnail() {
        return new CachedIcon((BitmapDrawable) app.getResources().getDrawable(R.drawable.ic_default_thumbnail));
    }

    public CachedIcon getDefaultIcon() {
        return defaultIcon;
    }


    public CachedIcon loadIcon(RecentItem item, boolean allowNewIconLoad) {
        final String key = item.baseIntent.getComponent().flattenToString();
        // Starts from the default thumbnail, so a NameNotFoundException below still leaves the
        // caller with the default image.
        CachedIcon icon = createDefaultThumbnail();
        CachedIcon cached = null;

        Logger.debug("LRU Cache Size Now: " + (float) cache.size() + "KB");
        cached = (CachedIcon) cache.get(key);
        if (cached != null) {
            Logger.debug("Getting " + key + " From LRU Cache");
            icon.copyFrom(cached);
        } else {
            // Pinned items are loaded on every miss and are never colored or stored here.
            if (item.isPinned()) {
                try {
                    icon.copyFrom(item.loadIcon(app));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (allowNewIconLoad) {
                Logger.debug("Getting " + key + " From Non LRU Cache");

                try {
                    icon.copyFrom(item.loadIcon(app));

                    SharedPreferences prefs = SettingsHelper.getPreferences(app.getApplicationContext());
                    // trans_level defaults to 128 and is passed as the transparency level to both
                    // color helpers.
                    final int transLevel = SettingsHelper.getPreferences(app).getInt("trans_level", 128);
                    // When true, the palette is computed against black with the third argument
                    // false; when false, it is computed against white with it true.
                    final boolean darkOrLight =
                            prefs.getBoolean("black_or_white", false);
                    icon.color =
                            ColorUtils.getPaletteColor(item.extractBitmap(icon), darkOrLight ? Color.BLACK : Color.WHITE,
                                    !darkOrLight, true, transLevel);

                    // Fall back to the averaged color when the palette yields black
                    if (Color.red(icon.color) == 0
                            && Color.green(icon.color) == 0
                            && Color.blue(icon.color) == 0) {
                        Logger.debug("COLOR: Flashback to old for " + item.baseIntent.getComponent());
                        icon.color =
                                ColorUtils.getAverageColor(item.extractBitmap(icon),
                                        16, transLevel);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Stored even when loading threw, so the default thumbnail stays under this key
                // until it is evicted.
                cache.put(key, icon);
            } else {
                // Null tells the caller the icon was not cached and no new load was allowed.
                icon = null;
            }
        }

        return icon;
    }

    /**
     * Cache lookup only: it never loads, and on a miss it returns the default thumbnail instead of
     * null.
     */
    public CachedIcon getCachedIcon(ComponentName component) {
        final String key = component.flattenToString();
        CachedIcon icon = createDefaultThumbnail();
        CachedIcon cached = null;

        Logger.debug("LRU Cache Size Now: " + (float) cache.size() + "KB");
        cached = (CachedIcon) cache.get(key);
        if (cached != null) {
            Logger.debug("Getting " + key + " From LRU Cache");
            icon.copyFrom(cached);
        }

        return icon;
    }
}
