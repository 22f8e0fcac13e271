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

/**
 * Icon and tint-colour cache keyed by flattened component name, bounded in KB by IconLruCache.
 */
public class IconCache {
    private final FastAppSwitcherApp app;
    private final CachedIcon defaultIcon;
    private final LruCache cache;

    public void clear() {
        cache.evictAll();
    }

    public IconCache(FastAppSwitcherApp app) {
        this.app = app;
        this.defaultIcon = new CachedIcon((BitmapDrawable) app.getResources().getDrawable(R.drawable.ic_fav));

        // E.g. a 256 MB heap gives 262144 KB, and 262144 / 24 = 10922 KB of cache.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/24th of the available memory (in KB) for this icon cache
        final int cacheSize = maxMemory / 24;
        Logger.debug("Allowed Cache for LRU: " + cacheSize);
        this.cache = new IconLruCache(this, cacheSize);
    }

    public void evict(ComponentName component) {
        String key = component.flattenToString();
        synchronized (cache) {
            Logger.debug("Removing From LRU Cache: " + key);
            cache.remove(key);
        }
    }

    public CachedIcon createDefaultThumbnail() {
        return new CachedIcon((BitmapDrawable) app.getResources().getDrawable(R.drawable.ic_default_thumbnail));
    }

    public CachedIcon getDefaultIcon() {
        return defaultIcon;
    }


    /**
     * Returns a copy on a cache hit, else a newly loaded icon; null only when uncached, not pinned
     * and new loads are not allowed.
     */
    public CachedIcon loadIcon(RecentItem item, boolean allowNewIconLoad) {
        final String key = item.baseIntent.getComponent().flattenToString();
        // Starting from the default thumbnail means a failed load still returns a drawable with
        // colour 0.
        CachedIcon recycle = createDefaultThumbnail();
        CachedIcon thumb = null;

        Logger.debug("LRU Cache Size Now: " + (float) cache.size() + "KB");
        thumb = (CachedIcon) cache.get(key);
        if (thumb != null) {
            Logger.debug("Getting " + key + " From LRU Cache");
            recycle.copyFrom(thumb);
        } else {
            // Pinned items always load their icon but are neither tinted nor cached.
            if (item.isPinned()) {
                try {
                    recycle.copyFrom(item.loadIcon(app));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else if (allowNewIconLoad) {
                Logger.debug("Getting " + key + " From Non LRU Cache");

                try {
                    recycle.copyFrom(item.loadIcon(app));

                    SharedPreferences prefs = SettingsHelper.getPreferences(app.getApplicationContext());
                    // trans_level defaults to 128 and feeds both colour computations below.
                    final int transLevel = SettingsHelper.getPreferences(app).getInt("trans_level", 128);
                    final boolean darkOrLight =
                            prefs.getBoolean("black_or_white", false);
                    recycle.color =
                            ColorUtils.getPaletteColor(item.extractBitmap(recycle), darkOrLight ? Color.BLACK : Color.WHITE,
                                    !darkOrLight, true, transLevel);

                    // Fall back to the averaged color when the palette yields black
                    if (Color.red(recycle.color) == 0
                            && Color.green(recycle.color) == 0
                            && Color.blue(recycle.color) == 0) {
                        Logger.debug("COLOR: Flashback to old for " + item.baseIntent.getComponent());
                        recycle.color =
                                ColorUtils.getAverageColor(item.extractBitmap(recycle),
                                        16, transLevel);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                // Stored even after a failed load, so the default thumbnail then sits under this
                // key. The returned object is this same stored instance, so callers changing it
                // change the cache entry.
                cache.put(key, recycle);
            } else {
                recycle = null;
            }
        }

        return recycle;
    }

    /**
     * Never null and never loads: a miss yields the default thumbnail.
     */
    public CachedIcon getCachedIcon(ComponentName component) {
        final String key = component.flattenToString();
        CachedIcon recycle = createDefaultThumbnail();
        CachedIcon thumb = null;

        Logger.debug("LRU Cache Size Now: " + (float) cache.size() + "KB");
        thumb = (CachedIcon) cache.get(key);
        if (thumb != null) {
            Logger.debug("Getting " + key + " From LRU Cache");
            recycle.copyFrom(thumb);
        }

        return recycle;
    }
}
