/*
 * Base model for one entry in the switcher list, built from a recent task, a component name or a
 * stored JSON object. It extends RecentTaskInfo, so the id, base intent and description travel
 * with it. Subclasses supply onClick and may change the type code that toJson writes and fromJson
 * reads. Shared behaviour covers the flip animation and its post-click follow-up, the long-press
 * context menu and dispatch of its items by id, and icon loading with an optional icon pack
 * override.
 */
package com.dalrolia.smallapp.recentapp.model;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dalrolia.debug.Logger;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.FastAppSwitcher;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.database.AppUsageDao;
import com.dalrolia.smallapp.recentapp.database.AppUsageEntry;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.activity.CustomIconActivity;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;
import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;
import org.lucasr.twowayview.TwoWayView;
import com.sony.smallapp.SmallAppWindow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RecentItem extends ActivityManager.RecentTaskInfo {

  public int position = -1;
  public String label;

  public boolean visible = true;

  /**
   * Spins the view a full turn: around Y in vertical mode (the default), around X otherwise. The
   * duration is twice anim_speed, so the default of 300 gives 600 ms. The view's context must be a
   * FastAppSwitcher. From API 16, endAction runs when the animation ends. Before that, it is
   * posted on a new Handler of the calling thread at 601 ms, so that thread needs a looper.
   */
  @SuppressLint("NewApi")
  protected static void animateFlip(View theView, Runnable endAction) {
    Context context = theView.getContext();
    FastAppSwitcher mainActivity = (FastAppSwitcher) context;
    Context appContext = mainActivity.getApplicationContext();
    SharedPreferences prefs = SettingsHelper.getPreferences(appContext);
    boolean verticalView = prefs.getBoolean("vertical_mode", true);

    theView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    int duration = prefs.getInt("anim_speed", 300) * 2;
    ViewPropertyAnimator animator = theView.animate().setDuration(duration);
    if (verticalView) {
      animator = animator.rotationYBy(360);
    } else {
      animator = animator.rotationXBy(360);
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      animator.withLayer().withEndAction(endAction);
    } else {
      // no end action before API 16, so run it just after the animation
      Handler handler = new Handler();
      handler.postDelayed(endAction, duration + 1);
    }
  }

  public abstract void onClick(View view);

  public boolean isPinned() {
    return false;
  }

  public String getTypeCode() {
    return "r";
  }

  /**
   * Keys: t is the type code, i the task id, c the flattened component and l the label. Requires
   * baseIntent to carry a component.
   */
  public String toJson() throws JSONException {
    JSONObject data = new JSONObject();
    data.put("t", getTypeCode());
    data.put("i", id);
    data.put("c", baseIntent.getComponent().flattenToString());
    data.put("l", label);

    return data.toString();
  }

  /**
   * Picks the subclass by the t field. The default label sits before case "r" and falls through,
   * so an unknown code such as "x" also yields a TaggedItem. A missing key throws JSONException.
   * Example: t "s" with i 7 gives a SmallAppItem with id 7.
   */
  public static RecentItem fromJson(String jsonString) throws JSONException {
    JSONObject data = new JSONObject(jsonString);
    switch (data.getString("t")) {
      default:
      case "r":
        return new TaggedItem(data.getInt("i"), ComponentName.unflattenFromString(data.getString("c")), data.getString("l"));
      case "t":
        return new WebAppItem(data.getInt("i"), ComponentName.unflattenFromString(data.getString("c")), data.getString("l"));
      case "s":
        return new SmallAppItem(data.getInt("i"), ComponentName.unflattenFromString(data.getString("c")), data.getString("l"));
    }
  }

  protected RecentItem(int id, ComponentName componentName, String name) {
    this.id = id;
    baseIntent = new Intent();
    baseIntent.setComponent(componentName);
    label = name;
  }

  public RecentItem(ActivityManager.RecentTaskInfo info, String name) {
    id = info.id;
    baseIntent = info.baseIntent;
    origActivity = info.origActivity;
    persistentId = info.persistentId;
    description = info.description;
    label = name;
  }

  /**
   * For items not tied to a running task. The id of -1 is what hides the kill item below Lollipop
   * in onCreateContextMenu.
   */
  public RecentItem(ComponentName cn, String name) {
    id = -1;
    baseIntent = new Intent();
    baseIntent.setComponent(cn);
    label = name;
  }

  public boolean handleLongPress(AdapterView parent, int position) {
    TwoWayView lv = (TwoWayView) parent;
    lv.setItemChecked(position, true);
    return parent.showContextMenu();
  }

  /**
   * Dispatches by item id on the group-20 items that onCreateContextMenu adds. Any item in group 5
   * instead just starts its attached intent. Always returns true, even for an unknown id.
   */
  public boolean onMenuItemSelected(FastAppSwitcher activity, MenuItem item) {

    if (item.getGroupId() == 5) {
      activity.startActivity(item.getIntent());
    } else {
      switch (item.getItemId()) {
        case 0:
          Intent intent = new Intent();
          intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          intent.setData(Uri.fromParts("package", baseIntent.getComponent().getPackageName(), null));
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.startActivity(intent);
          break;
        case 1:
          intent = new Intent(activity, CustomIconActivity.class);
          intent.putExtra("COM_EXT", baseIntent.getComponent());
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.startActivity(intent);
          break;
        case 2:
          PackageManager manager = activity.getPackageManager();

          // In recent mode the task's intent is replaced by the package's launch intent, so the
          // stored favourite is the launcher component rather than the task's activity.
          Intent toPin = baseIntent;
          if (activity.isRecentMode())
            toPin = manager.getLaunchIntentForPackage(baseIntent.getComponent().getPackageName());
          // A package that lost its launcher activity since the menu was built has nothing to pin.
          if (toPin == null)
            break;

          CharSequence pinLabel = label;
          String pinString = "";
          boolean addToFavs = false;
          try {
            // If the lookup throws, addToFavs stays false and the entry is removed rather than
            // added.
            addToFavs = !RecentAppsUtil.isFavoriteApp(activity, this, activity.isRecentMode());
          } catch (PackageManager.NameNotFoundException e) {
          }

          SharedPreferences spref = SettingsHelper.getPreferences(activity);
          // work on a copy, the returned set must not be modified in place
          Set<String> favApps = new HashSet<String>(spref.getStringSet("fav_apps", new HashSet<String>()));
          if (addToFavs) {
            pinString = activity.getResources().getString(R.string.txt_toast_app_set_as_fav, pinLabel.toString());
            favApps.add(toPin.getComponent().flattenToString());
          } else {
            pinString = activity.getResources().getString(R.string.txt_toast_app_unset_as_fav, pinLabel.toString());
            favApps.remove(toPin.getComponent().flattenToString());
          }

          // apply() updates the in-memory preferences at once and writes to disk in the
          // background, so the refresh below already sees the change.
          spref.edit().putStringSet("fav_apps", favApps).apply();

          activity.refreshAppList();
          LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("com.dalrolia.smallapp.recentapp.REFRESH_APP_SETTING"));

          ToastUtil.show(activity, pinString, Toast.LENGTH_SHORT);
          break;

        case 3:
          activity.killBackgroundTasks(new ActivityManager.RecentTaskInfo[]{this});
          break;
        case 4:
          AppUsageDao usageDao = AppUsageDao.create(activity.getApplicationContext());
          ArrayList<AppUsageEntry> usageEntries = usageDao.queryEntries("COMPONENT_NAME = ?",
                  new String[]{baseIntent.getComponent().flattenToString()});

          // Deletes only when exactly one usage row matches; with zero or several rows the table
          // is unchanged, but the list is still refreshed.
          if (usageEntries.size() == 1) {
            usageDao.delete(usageEntries.get(0));

            String toastMessage = activity.getResources().getString(R.string.txt_reset_fav_usage_toast, label);
            ToastUtil.show(activity, toastMessage, Toast.LENGTH_SHORT);
          }

          activity.refreshAppList();
          break;

      }
    }
    return true;
  }

  /**
   * Follows a click's flip animation and resets the Y rotation. It then switches back to recent
   * mode when return_to_recent is on, app_modes is "2" and the activity is not already in recent
   * mode. Otherwise it just refreshes the list.
   */
  protected void onPostClick(View view) {

    Logger.debug("Post Click: Running Outside");
    final FastAppSwitcher activity = (FastAppSwitcher) view.getContext();
    final SharedPreferences pref = SettingsHelper.getPreferences(activity.getApplicationContext());

    view.setRotationY(0);

    if (pref.getBoolean("return_to_recent", true) &&
            pref.getString("app_modes", "2").equals("2") &&
            !activity.isRecentMode()) {
      Logger.debug("Post Click: Return To Recent");
      activity.setRecentMode(true, true);
    } else {
      activity.refreshAppList();
    }

    // check if you can auto minimize
    SmallAppWindow window = activity.getWindow();
    // Minimizes at once only when auto-minimize is enabled with a delay of 0; any other delay does
    // nothing here.
    if (pref.getBoolean("auto_minimize_on_blur", true)
            && pref.getInt("auto_minimize_delay", 3) == 0
            && window != null) {
      window.setWindowState(SmallAppWindow.WindowState.MINIMIZED);
    }
  }

  /**
   * For a LayerDrawable, the bitmap comes from the layer with id icon_base; for a BitmapDrawable,
   * from the drawable itself. Any other drawable type gives null.
   */
  public Bitmap extractBitmap(CachedIcon cachedIcon) {
    Bitmap bm = null;
    if (cachedIcon.drawable instanceof LayerDrawable) {
      bm = ((BitmapDrawable) ((LayerDrawable) cachedIcon.drawable).findDrawableByLayerId(R.id.icon_base)).getBitmap();
    } else if (cachedIcon.drawable instanceof BitmapDrawable) {
      bm = ((BitmapDrawable) cachedIcon.drawable).getBitmap();
    }

    return bm;
  }

  /**
   * Starts from a default thumbnail object and replaces only its drawable. getActivityIcon throws
   * NameNotFoundException when the activity is gone. When an icon pack is chosen (cust_icon_pack
   * is not "0"), the pack's icon replaces the activity icon unless the pack returns null.
   */
  public CachedIcon loadIcon(FastAppSwitcherApp app)
          throws PackageManager.NameNotFoundException {
    CachedIcon icon = app.getIconCache().createDefaultThumbnail();
    icon.drawable = app.getPackageManager().getActivityIcon(baseIntent);

    SharedPreferences pref = SettingsHelper.getPreferences(app);
    String iconPack = pref.getString("cust_icon_pack", "0");
    Drawable customIcon;
    if (!iconPack.equals("0")) {
      customIcon = app.getIconPackManager().getIconForComponent(baseIntent.getComponent(), icon.drawable);
      if (customIcon != null)
        icon.drawable = customIcon;
    }

    return icon;
  }

  public String getSubtitle() {
    return "";
  }

  /**
   * Builds the menu whose ids 0 to 4 onMenuItemSelected dispatches on, all in group 20 with the
   * switcher as listener. App info is always present; the other items depend on preferences and
   * state.
   */
  public void onCreateContextMenu(FastAppSwitcher switcher, ContextMenu menu) {
    FastAppSwitcherApp app = (FastAppSwitcherApp) switcher.getApplicationContext();
    SharedPreferences pref = SettingsHelper.getPreferences(app);
    CachedIcon cachedIcon = app.getIconCache().loadIcon(this, true);

    menu.setHeaderTitle(label);
    menu.setHeaderIcon(cachedIcon.drawable);
    menu.add(20, 0, 0, switcher.getResources().getString(R.string.txt_app_info))
            .setOnMenuItemClickListener(switcher);

    if (!pref.getString("cust_icon_pack", "0").equals("0")) {
      menu.add(20, 1, 0, switcher.getResources().getString(R.string.txt_pick_custom_icon))
              .setOnMenuItemClickListener(switcher);
    }

    // The favourite toggle appears only when app_modes is not "0" and only_view_fav is on. Its
    // title shows whether a tap adds or removes, and a failed lookup omits the item.
    if (!pref.getString("app_modes", "2").equals("0")
            && pref.getBoolean("only_view_fav", false)) {
      try {
        boolean addToFavs = !RecentAppsUtil.isFavoriteApp(app, this, switcher.isRecentMode());

        int title;
        if (addToFavs)
          title = R.string.txt_app_set_as_fav;
        else
          title = R.string.txt_app_unset_as_fav;
        menu.add(20, 2, 0, app.getResources().getString(title))
                .setOnMenuItemClickListener(switcher);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }

    // From Lollipop, a task is killable only when its description equals the marker string.
    // Earlier, any item with a real task id (not -1) is killable.
    boolean canKill = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      if ("RUNLPRUN".equals(this.description)) {
        canKill = true;
      }
    } else {
      if (id != -1)
        canKill = true;
    }

    if (canKill) {
      menu.add(20, 3, 0, app.getResources().getString(R.string.txt_app_kill_background))
              .setOnMenuItemClickListener(switcher);
    }

    // The reset-usage item needs pro_license on, order_fav_apps not "0", and exactly one stored
    // usage row for this component.
    if (pref.getBoolean("pro_license", false) && !pref.getString("order_fav_apps", "0").equals("0")) {
      AppUsageDao manager = AppUsageDao.create(switcher.getApplicationContext());
      ArrayList<AppUsageEntry> cursor = manager.queryEntries("COMPONENT_NAME = ?",
              new String[]{baseIntent.getComponent().flattenToString()});

      if (cursor.size() == 1)
        menu.add(20, 4, 0, app.getResources().getString(R.string.txt_reset_fav_usage_item))
                .setOnMenuItemClickListener(switcher);
    }
  }
}
