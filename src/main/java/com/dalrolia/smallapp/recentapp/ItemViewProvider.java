/*
 * Tells the ItemTranslationAnimator which view of each list child to move. That happens only in
 * view mode "3", and then only for the icon view of unpinned items.
 */
package com.dalrolia.smallapp.recentapp;

import android.view.View;
import android.widget.AdapterView;

import com.dalrolia.smallapp.recentapp.adapter.RecentViewHolder;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.view.Alignment;
import com.dalrolia.view.ItemTranslationAnimator;
import com.dalrolia.view.Orientation;

class ItemViewProvider extends ItemTranslationAnimator {
    final ScrollListener owner;

    ItemViewProvider(ScrollListener s, Orientation orientation, Alignment alignment, float variationRule) {
        super(orientation, alignment, variationRule);
        owner = s;
    }

    @Override
    public View getItemView(AdapterView adapterView, View child,
                            int adapterPosition, int childIndex) {
        // The preference is read on every call, so a view-mode change takes effect on the next
        // call. With no stored value, the default "0" gives null for every child.
        if (SettingsHelper.getPreferences(owner.switcher.getApplicationContext())
                .getString("view_mode", "0")
                .equals("3")) {
            RecentViewHolder holder = (RecentViewHolder) child.getTag();
            // Pinned items and children without a holder tag get null. Other items give their
            // icon view.
            if (holder != null && !holder.pinned) {
                return holder.iconView;
            }
        }

        return null;
    }

}
