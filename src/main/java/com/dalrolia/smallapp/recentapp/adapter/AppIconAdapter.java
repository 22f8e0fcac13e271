/*
 * Binds LabelHolder items to rows that show a single icon. Each row first shows the default
 * thumbnail. It then shows either an icon that the icon pack manager returns at once, or one
 * fetched by an IconLoadTask posted to loadHandler. A fetched icon comes back to the main thread
 * through IconPostRunnable and applyIcon. Each row's IconTag keeps weak references to its pending
 * loader and its animator, so a rebind of the row can cancel them.
 */
package com.dalrolia.smallapp.recentapp.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dalrolia.animation.ImageViewAnimator;
import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.model.LabelHolder;
import com.dalrolia.smallapp.recentapp.task.RowLoadTask;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;
import com.dalrolia.smallapp.recentapp.util.IconCache;

import java.lang.ref.WeakReference;
import java.util.List;

public class AppIconAdapter extends ArrayAdapter {

    /**
     * Supplied by the caller; its looper decides which thread runs the deferred IconLoadTask
     * lookups.
     */
    private final Handler loadHandler;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Must run on the main thread. Clearing loaderRef lets a later bind of this position schedule
     * a fresh load. The earlier animator is cancelled so it does not keep running over the new
     * icon.
     */
    public static void applyIcon(FastAppSwitcherApp app,
                                 IconTag holder,
                                 Drawable icon,
                                 boolean animate) {
        holder.loaderRef = null;

        if (holder.animatorRef != null) {
            ImageViewAnimator anim = (ImageViewAnimator) holder.animatorRef.get();
            if (anim != null) {
                anim.cancel();
                holder.animatorRef = null;
            }
        }

        // We are on the main thread - set the icon.
        Logger.debug("Loading Final Icon");

        if (animate) {
            ImageViewAnimator anim =
                    new ImageViewAnimator(app, holder.iconView, holder.position, icon);

            // A weak reference lets the tag cancel the animator later without keeping it alive.
            holder.animatorRef = new WeakReference(anim.start());
        } else {
            holder.iconView.setImageDrawable(icon);
        }
    }

    public AppIconAdapter(FastAppSwitcherApp app,
                          List<LabelHolder> list,
                          Handler loadHandler) {
        super(app, R.layout.row_custom_icon, list);
        this.loadHandler = loadHandler;
    }

    // To prevent more than one load task from running at once
    private boolean prepareTag(IconTag holder, int position) {
        // Returns false only when a still-reachable loader is already tied to this position, so no
        // duplicate load is scheduled. A loader for another position is removed from loadHandler
        // by its Runnable and view token. For example, a row rebound from 4 to 9 drops the pending
        // load for 4.
        boolean assignLoadTask = true;

        if (holder.loaderRef != null) {
            RowLoadTask loader = (RowLoadTask) holder.loaderRef.get();
            if (loader != null) {
                if (loader.positionTag != position) {
                    loadHandler.removeCallbacks(loader, holder.iconView);
                } else {
                    assignLoadTask = false; // don't try to assign if they match.
                }
            }
        }

        if (holder.animatorRef != null) {
            ImageViewAnimator anim = (ImageViewAnimator) holder.animatorRef.get();
            if (anim != null) {
                anim.cancelIfDifferent((long)position);
            }
        }

        holder.position = position;
        return assignLoadTask;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FastAppSwitcherApp app = (FastAppSwitcherApp)getContext().getApplicationContext();
        View rowView = convertView;

        // Make view if it not recycled
        if (null == rowView) {
            LayoutInflater inflater =
                    (LayoutInflater) app.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.row_custom_icon, parent, false);

            IconTag tag = new IconTag();
            tag.iconView = (ImageView) rowView.findViewById(R.id.appIconPlaceHolder);

            tag.loaderRef = null;
            tag.animatorRef = null;

            rowView.setTag(tag);
        }

        final IconTag tag = (IconTag) rowView.getTag();

        final IconCache cache = app.getIconCache();
        // Reset to the default thumbnail first, so a recycled row does not show the previous
        // item's icon.
        CachedIcon cachedIcor = cache.createDefaultThumbnail();
        tag.iconView.setImageDrawable(cachedIcor.drawable);

        if (tag.animatorRef != null) {
            ImageViewAnimator anim = (ImageViewAnimator) tag.animatorRef.get();
            if (anim != null) {
                anim.cancel();
                tag.animatorRef = null;
            }
        }

        LabelHolder labelHolder = (LabelHolder)this.getItem(position);
        String label = labelHolder.label;
        BitmapDrawable icon = app.getIconPackManager().getIconDrawable(label, false);

        tag.position = position;
        if (icon != null) {
            // The return value is ignored here; the call only drops a pending load or animator
            // left over from another position.
            prepareTag(tag, position); // stop any pending loads
            tag.iconView.setImageDrawable(icon);
        } else if (prepareTag(tag, position)) {
            // The load is deferred by 50 ms: posted at uptime 10000, it runs at 10050. A rebind
            // before then removes it, so rows scrolled past quickly are not loaded.
            long delayMillis = 50;
            long when = delayMillis + SystemClock.uptimeMillis();

            Runnable loadTask =
                    new IconLoadTask(this, position, app, label, tag);

            tag.loaderRef = new WeakReference(loadTask);
            loadHandler.postAtTime(loadTask, tag.iconView, when);
        }

        return rowView;
    }
}
