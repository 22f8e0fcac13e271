/*
 * Represents a saved web page in the recent-items list, with its address carried as the package
 * name of the item's component. loadIcon builds the icon from the stored WebAppEntry row for that
 * address, and onClick flips the icon while opening the address in a viewer and recording the use.
 * The context menu offers unset and refresh entries, plus custom icon and usage reset entries
 * depending on preferences; ids 2 and 3 are handled here and other ids go to RecentItem.
 */
package com.dalrolia.smallapp.recentapp.model;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dalrolia.debug.ColorUtils;
import com.dalrolia.debug.Logger;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.FastAppSwitcher;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.adapter.RecentViewHolder;
import com.dalrolia.smallapp.recentapp.database.AppUsageDao;
import com.dalrolia.smallapp.recentapp.database.AppUsageEntry;
import com.dalrolia.smallapp.recentapp.database.WebAppEntry;
import com.dalrolia.smallapp.recentapp.database.WebAppStore;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;
import com.dalrolia.smallapp.recentapp.util.IconCache;
import com.dalrolia.smallapp.recentapp.web.WebRetrieveActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WebAppItem extends RecentItem {

    protected WebAppItem(int type, ComponentName target, String label) {
        super(type, target, label);
    }

    /**
     * Takes the component from the entry and column 1 as the label.
     */
    public WebAppItem(WebAppEntry entry) {
        super(entry.getComponentName(), (String)entry.getColumnValue(1));
    }

    @Override
    public String getSubtitle() {
        return "(Net) ";
    }

    @Override
    public String getTypeCode() {
        return "t";
    }

    /**
     * Starts from the default thumbnail and returns it unchanged when no row matches the address
     * or the row has neither image. Otherwise image 3 becomes a tinted square page thumbnail and
     * image 2 a favicon in the bottom end corner of the web_icon layers, each falling back to a
     * default bitmap when missing. When an icon pack is chosen, its icon replaces the composed one
     * if the pack has one; the pack is not consulted for rows without images.
     */
    @Override
    public CachedIcon loadIcon(FastAppSwitcherApp context) {

        IconCache cache = context.getIconCache();
        CachedIcon defaultIcon = cache.createDefaultThumbnail();

        // Only the first matching row is used.
        final ArrayList<WebAppEntry> rows = WebAppStore.getInstance(context).queryWebApps(
                WebAppEntry.columnNames[0] + " = ?",
                new String[] { baseIntent.getComponent().getPackageName() }
        );

        Logger.debug("SQL " + WebAppEntry.columnNames[0] + " = ? Bind " + baseIntent.getComponent().getPackageName());

        if (rows.size() >= 1) {

            WebAppEntry entry = rows.get(0);

            // Either image is enough; a row with only a favicon still gets the default thumbnail
            // underneath it.
            if (entry.getImage(3) != null || entry.getImage(2) != null) {
                // Layered icon: tinted page thumbnail with the favicon in the bottom corner.
                LayerDrawable drawable = (LayerDrawable)context.getResources().getDrawable(R.drawable.web_icon);
                Bitmap thumbnailBitmap = entry.getImage(3) != null ?
                        entry.getImage(3) : ((BitmapDrawable)cache.createDefaultThumbnail().drawable).getBitmap();
                BitmapDrawable thumbnail;

                int pxDimen = context.getResources().getDimensionPixelSize(R.dimen.thumb_icon_dimen);

                // Scaled to a square of thumb_icon_dimen pixels without filtering, ignoring the
                // source aspect ratio.
                thumbnail = new BitmapDrawable(context.getResources(),
                        Bitmap.createScaledBitmap(thumbnailBitmap, pxDimen, pxDimen, false));

                drawable.setDrawableByLayerId(R.id.icon_base, thumbnail);
                thumbnail.setColorFilter(ColorUtils.getCompatColor(context.getResources(), R.color.white_mask), PorterDuff.Mode.MULTIPLY);
                thumbnail.setGravity(Gravity.CENTER);

                Bitmap faviconBitmap = entry.getImage(2) != null ?
                        entry.getImage(2) : ((BitmapDrawable)cache.getDefaultIcon().drawable).getBitmap();


                pxDimen = context.getResources().getDimensionPixelSize(R.dimen.fav_icon_dimen);

                BitmapDrawable favIcon = new BitmapDrawable(context.getResources(),
                        Bitmap.createScaledBitmap(faviconBitmap, pxDimen, pxDimen, false));

                drawable.setDrawableByLayerId(R.id.favicon_web, favIcon);
                favIcon.setGravity(Gravity.END | Gravity.BOTTOM);

                defaultIcon.drawable = drawable;

                // The value "0" means no icon pack is selected.
                String iconPackPref = SettingsHelper.getPreferences(context).getString("cust_icon_pack", "0");

                if (!iconPackPref.equals("0")) {
                    // The composed drawable is passed along with the component, and a null result
                    // keeps it.
                    Drawable customDrawable = context.getIconPackManager().getIconForComponent(entry.getComponentName(), drawable);
                    if (customDrawable != null) {
                        defaultIcon.drawable = customDrawable;
                    }
                }

            }


        }

        return defaultIcon;
    }

    @Override
    public void onClick(View view) {
        final FastAppSwitcher context = (FastAppSwitcher)view.getContext();
        // The view's tag must be its RecentViewHolder, whose icon view is flipped.
        RecentViewHolder vh = (RecentViewHolder) view.getTag();

        // The flip runs alongside the launch. WebAppResetTask drops the hardware layer and calls
        // onPostClick when it completes.
        animateFlip(vh.iconView, new WebAppResetTask(this, view));

        launchWebApp(this, context, view);
    }

    /**
     * Static and given the item explicitly. It opens the address with ACTION_VIEW, using a
     * scale-up transition from the clicked view's top-left corner at launcher icon size on Jelly
     * Bean and later, and records a use for the item's component after the activity is started.
     */
    @SuppressLint("NewApi")
    private static void launchWebApp(final WebAppItem app, final FastAppSwitcher context, View view) {

        Intent launchWeb = new Intent(Intent.ACTION_VIEW);
        // The stored package name is the page address and is parsed as the URI.
        launchWeb.setData(Uri.parse(app.baseIntent.getComponent().getPackageName()));
        launchWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int iconSize = context.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
            ActivityOptionsCompat opts = ActivityOptionsCompat.makeScaleUpAnimation(
                    view, 0, 0, iconSize, iconSize
            );
            context.startActivity(launchWeb, opts.toBundle());
        } else {
            context.startActivity(launchWeb);
        }

        // Record the use of this application
        AppUsageDao dao = AppUsageDao.create(context.getApplicationContext());
        // A new DAO on the application context is created for each launch, and the usage row is
        // keyed by the flattened component.
        dao.recordUse(app.baseIntent.getComponent());

    }

    /**
     * Builds menu group 20 under a header of "(Net) " plus the label. Id 2 unsets the item, id 1
     * picks a custom icon only when an icon pack is set, id 3 refreshes the page, and id 4 resets
     * usage only with a pro license, a non-default order and exactly one usage row. Every item
     * reports to the FastAppSwitcher activity as its click listener.
     */
    @Override
    public void onCreateContextMenu(FastAppSwitcher context, ContextMenu menu) {

        final FastAppSwitcherApp appContext = (FastAppSwitcherApp)context.getApplicationContext();
        final SharedPreferences prefs = SettingsHelper.getPreferences(appContext);

        final CachedIcon icon = appContext.getIconCache().loadIcon(this, true);

        menu.setHeaderTitle(getSubtitle() + label);
        menu.setHeaderIcon(icon.drawable);

        MenuItem unsetItem = menu.add(20, 2, 0,
                appContext.getResources().getString(R.string.txt_app_unset_as_fav));

        unsetItem.setOnMenuItemClickListener(context);

        String iconPackPref = prefs.getString("cust_icon_pack", "0");
        if (!iconPackPref.equals("0")) {
            // Create Entry for the custom icon pack.
            MenuItem selCustomIconMenu = menu.add(20, 1, 0,
                    context.getResources().getString(R.string.txt_pick_custom_icon));
            selCustomIconMenu.setOnMenuItemClickListener(context);
        }

        menu.add(20, 3, 0,
                appContext.getResources().getString(R.string.txt_refresh_web))
                .setOnMenuItemClickListener(context);

        // Both default to the off state: no license and order "0".
        final boolean isPro = prefs.getBoolean("pro_license", false);
        final String curOrder = prefs.getString("order_fav_apps", "0");

        if (isPro && !curOrder.equals("0")) {
            // Only offer a reset when a usage record exists for this item.
            final AppUsageDao dao = AppUsageDao.create(context.getApplicationContext());

            final List<AppUsageEntry> curUsage = dao.queryEntries(AppUsageEntry.COLUMNS[0] + " = ?",
                    new String[] { baseIntent.getComponent().flattenToString() });
            if (curUsage.size() == 1) {
                MenuItem item = menu.add(20, 4, 0,
                        appContext.getResources().getString(R.string.txt_reset_fav_usage_item));
                item.setOnMenuItemClickListener(context);
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(FastAppSwitcher context, MenuItem item) {

        switch (item.getItemId()) {
            // Unsetting deletes the stored row through a WebAppEntry rebuilt from the address with
            // an empty second argument, then refreshes the list, shows a toast and evicts the
            // cached icon. A malformed address skips all of that after printing the stack trace,
            // yet still returns true.
            case 2: {
                try {
                    WebAppEntry entry = new WebAppEntry(new URL(baseIntent.getComponent().getPackageName()), "");
                    WebAppStore store = WebAppStore.getInstance(context.getApplicationContext());
                    store.delete(entry);

                    context.refreshAppList();

                    ToastUtil.show(context, context.getResources().getString(R.string.txt_toast_app_unset_as_fav,
                            baseIntent.getComponent().getPackageName()),
                            Toast.LENGTH_SHORT);


                    FastAppSwitcherApp myApp = (FastAppSwitcherApp) context.getApplicationContext();
                    myApp.getIconCache().evict(baseIntent.getComponent());

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                return true;
            }
            // Refreshing reopens WebRetrieveActivity as a share of the address with the refresh
            // extra set, in a new task kept out of recents.
            case 3: {

                String address = baseIntent.getComponent().getPackageName();

                Intent retrieveIntent = new Intent(context, WebRetrieveActivity.class);
                retrieveIntent.setAction(Intent.ACTION_SEND);
                retrieveIntent.putExtra(Intent.EXTRA_TEXT, address);
                retrieveIntent.putExtra("com.dalrolia.recentapp.smallapp.refresh", true);
                retrieveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                retrieveIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(retrieveIntent);

                return true;
            }
        }

        // Ids 1 and 4, and any others, fall through to RecentItem.
        return super.onMenuItemSelected(context, item);
    }

}
