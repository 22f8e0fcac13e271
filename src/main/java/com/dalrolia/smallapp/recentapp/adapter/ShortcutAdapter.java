/*
 * Binds RecentItem shortcuts to text rows whose icon is a left compound drawable sized to
 * iconBounds. A row first gets the default thumbnail, then an icon the cache returns inline.
 * Failing that, a ShortcutLoadTask posted to loadHandler loads the icon later, and
 * ShortcutPostRunnable brings it back to the main thread. Each row's ShortcutTag keeps a weak
 * reference to its pending load, so a rebind can cancel it.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.task.RowLoadTask;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;
import com.dalrolia.smallapp.recentapp.util.IconCache;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class ShortcutAdapter extends ArrayAdapter {

    private final Handler loadHandler;
    /**
     * A square of the platform app icon size. Every drawable gets these bounds before
     * setCompoundDrawables, which draws with the bounds already set rather than the intrinsic
     * ones.
     */
    public final Rect iconBounds;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Main thread only. Clearing loadTaskRef lets a later bind of the same position schedule a new
     * load.
     */
    static void applyShortcutIcon(FastAppSwitcherApp app,
                                 ShortcutTag holder,
                                 CachedIcon icon,
                                 Rect iconBounds) {
        holder.loadTaskRef = null;

        // We are on the main thread - set the icon.
        Logger.debug("Loading Final Shortcut Icon");
        icon.drawable.setBounds(iconBounds);
        holder.labelView.setCompoundDrawables(icon.drawable, null, null, null);
    }

    public ShortcutAdapter(Context context,
                          Collection<RecentItem> shortcutItems,
                          Handler loadHandler) {
        // This constructor gives the adapter its own list, which addAll fills, so later changes to
        // shortcutItems do not reach the adapter.
        super(context, R.layout.row_shortcut);
        int iconSize = context.getResources().getDimensionPixelSize(
                android.R.dimen.app_icon_size);

        iconBounds = new Rect(0, 0, iconSize, iconSize);
        this.loadHandler = loadHandler;
        addAll(shortcutItems);
    }

    /**
     * Returns false only when a reachable load task already belongs to this position, whether or
     * not it has run yet. A task for another position is removed from loadHandler by its Runnable
     * and label-view token.
     */
    private boolean prepareShortcutTag(ShortcutTag shortcutTag, int position) {
        boolean assignLoadTask = true;

        if (shortcutTag.loadTaskRef != null) {
            RowLoadTask loadTask = (RowLoadTask) shortcutTag.loadTaskRef.get();
            if (loadTask != null) {
                if (loadTask.positionTag != position) {
                    loadHandler.removeCallbacks(loadTask, shortcutTag.labelView);
                } else {
                    assignLoadTask = false; // don't try to assign if they match.
                }
            }
        }

        shortcutTag.position = position;
        return assignLoadTask;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FastAppSwitcherApp app = (FastAppSwitcherApp)getContext().getApplicationContext();

        View rowView = convertView;

        // Make view if it not recycled
        if (null == rowView) {
            LayoutInflater inflater = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_shortcut, parent, false);

            ShortcutTag shortcutTag = new ShortcutTag();
            shortcutTag.labelView = (TextView) rowView.findViewById(R.id.shortcut_item);
            shortcutTag.position = -1;

            rowView.setTag(shortcutTag);

            Logger.debug("rowView pos " + position + "has tagged");
        }

        ShortcutTag shortcutTag = (ShortcutTag) rowView.getTag();

        RecentItem item = (RecentItem)this.getItem(position);

        String label = item.label;
        shortcutTag.labelView.setText(label);
        shortcutTag.position = position;

        // Set the generic icon:
        IconCache cache = app.getIconCache();
        // The default thumbnail is set first, so a recycled row does not keep the previous item's
        // icon.
        CachedIcon icon = cache.createDefaultThumbnail();
        icon.drawable.setBounds(iconBounds);
        shortcutTag.labelView.setCompoundDrawables(icon.drawable, null, null, null);

        // attempt to load the icon
        CachedIcon loaded = cache.loadIcon(item, false);
        if (loaded != null) {
            // The loaded icon is copied into the thumbnail object, and its bounds are set again
            // before display.
            icon.copyFrom(loaded);
            prepareShortcutTag(shortcutTag, position); // stop any pending loads
            icon.drawable.setBounds(iconBounds);
            shortcutTag.labelView.setCompoundDrawables(icon.drawable, null, null, null);
        } else if (prepareShortcutTag(shortcutTag, position)) {
            // Deferred by 50 ms: posted at uptime 5000, it runs at 5050 unless a rebind to another
            // position removes it first.
            long delayMillis = 50;
            long when = delayMillis + SystemClock.uptimeMillis();

            Runnable loadTask =
                    new ShortcutLoadTask(this, position, cache, item, shortcutTag, app);

            shortcutTag.loadTaskRef = new WeakReference(loadTask);
            loadHandler.postAtTime(loadTask, shortcutTag.labelView, when);
        }

        return rowView;
    }
}
