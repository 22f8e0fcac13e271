/*
 * Mutable pair of an icon drawable and a background color; color starts at 0, and copyFrom
 * overwrites both fields from another instance.
 */
package com.dalrolia.smallapp.recentapp.util;

import android.graphics.drawable.Drawable;

public class CachedIcon {
    public Drawable drawable;
    public int color;

    CachedIcon(Drawable drawable) {
        this.drawable = drawable;
        this.color = 0;
    }

    public void copyFrom(CachedIcon that) {
        drawable = that.drawable;
        color = that.color;
    }
}
