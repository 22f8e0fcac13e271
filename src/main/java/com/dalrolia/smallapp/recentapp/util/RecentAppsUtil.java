/*
 * Gathers and launches the apps the switcher shows: recent tasks, installed launcher apps and
 * Small Apps, saved web apps and shortcuts. On Lollipop and later, recent tasks come from
 * UsageStatsManager through getUsageTasks, which builds placeholder RecentTaskInfo objects with id
 * -1 whose baseIntent is the package's launch intent. Earlier releases use
 * ActivityManager.getRecentTasks instead. getInstalledApps keeps the installed list in the
 * application object and in a cache file holding one JSON line per item. loadSortedApps and
 * buildRecentAppList give each item a position taken from a list the caller supplies, mirrored
 * when "reverse_list" is set. The static synchronized methods share the class lock, so the cache
 * file is never read and written at the same time by them.
 */
package com.dalrolia.smallapp.recentapp.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.dalrolia.debug.Logger;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.FastAppSwitcher;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.model.ShortcutItem;
import com.dalrolia.smallapp.recentapp.model.SmallAppItem;
import com.dalrolia.smallapp.recentapp.model.TaggedItem;
import com.dalrolia.smallapp.recentapp.model.WebAppItem;
import com.dalrolia.smallapp.recentapp.database.AppUsageDao;
import com.dalrolia.smallapp.recentapp.database.DbRecord;
import com.dalrolia.smallapp.recentapp.database.ShortcutEntry;
import com.dalrolia.smallapp.recentapp.database.ShortcutStore;
import com.dalrolia.smallapp.recentapp.database.WebAppEntry;
import com.dalrolia.smallapp.recentapp.database.WebAppStore;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.sony.smallapp.SdkInfo;
import com.sony.smallapp.SmallApplicationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;

/**
 * Holds only static helpers and no fields; each call takes the Context it needs.
 */
public class RecentAppsUtil {
	/**
	 * Same as openTaskWithView with no source view, so the launch gets no scale-up animation.
	 */
	public static void openTask(Context ctx, RecentTaskInfo task) {
		openTaskWithView(ctx, task, null);
	}

	@SuppressLint("NewApi")
	public static void openTaskWithView(Context ctx, RecentTaskInfo task,
			View v) {
		// Resolved once, up front: its component, or the task's own component when the package has
		// no launch intent, is what gets recorded as used at the end, whichever launch path runs.
		Intent launchActivity = ctx.getPackageManager()
				.getLaunchIntentForPackage(
						task.baseIntent.getComponent().getPackageName());
		ComponentName component = launchActivity == null ? task.baseIntent
				.getComponent() : launchActivity.getComponent();

		int iconSize = ctx.getResources().getDimensionPixelSize(
				android.R.dimen.app_icon_size);
		Bundle opts = null;
		if (v != null) {
			// The animation scales up from the view's top-left corner to a launcher-icon-sized
			// rectangle; with no view the bundle stays null, which gives a plain launch.
			opts = ActivityOptionsCompat
					.makeScaleUpAnimation(v, 0, 0, iconSize, iconSize).toBundle();
		}

		try {
			// Tasks built by getUsageTasks carry id -1, so they skip the base-intent start and go
			// straight to the fallbacks.
			if (task.id == -1) {
				throw new Exception();
			}
			// The startActivity overload that takes an options Bundle exists only from API 16,
			// hence this branch here and in each fallback.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				ctx.startActivity(task.baseIntent);
			} else {
				ctx.startActivity(task.baseIntent, opts);
			}
		} catch (Throwable e) {
			// Fall back to launching the task's component directly.
			if (launchActivity != null) {
				try {
					// Reuses the launch intent but points it at the task's base component with the
					// MAIN action; NEW_TASK lets this start from a non-activity context.
					launchActivity.setAction(Intent.ACTION_MAIN);
					launchActivity
							.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
									| Intent.FLAG_ACTIVITY_NEW_TASK);
					launchActivity
							.setComponent(task.baseIntent.getComponent());
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						ctx.startActivity(launchActivity);
					} else {
						ctx.startActivity(launchActivity, opts);
					}
				} catch (Throwable e2) {
					// Fall back to the package's default launch intent.
					try {
						// Reached only when launchActivity was non-null but starting the
						// retargeted intent threw, so this starts the package's default launch
						// activity as is.
						Intent launchIntent = ctx.getPackageManager()
								.getLaunchIntentForPackage(
										task.baseIntent.getComponent()
												.getPackageName());

						if (launchIntent == null) {
							throw new Exception();
						}

						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							ctx.startActivity(launchIntent);
						} else {
							ctx.startActivity(launchIntent, opts);
						}

					} catch (Throwable e3) {
						// Shown only when all three attempts failed.
						ToastUtil.show(ctx.getApplicationContext(),
								R.string.fail_open_app, Toast.LENGTH_LONG);
					}

				}
			} else {
				ToastUtil.show(ctx.getApplicationContext(),
						R.string.fail_open_app, Toast.LENGTH_LONG);
			}
		}

		// Runs even when every launch attempt failed, so each call records one use of the
		// component.
		AppUsageDao.create(ctx.getApplicationContext()).recordUse(component);
	}

	/**
	 * Accepts both a flattened name such as "com.a/.Main" and the toString() form
	 * "ComponentInfo{com.a/.Main}"; the wrapper is stripped and the rest parsed, and
	 * unflattenFromString returns null when no slash is present.
	 */
	public static ComponentName parseComponentName(String taggedComponent) {
		if (taggedComponent.startsWith("ComponentInfo{")
				&& taggedComponent.endsWith("}")) {
			taggedComponent = taggedComponent.replace("ComponentInfo{", "")
					.replace("}", "");
			return ComponentName.unflattenFromString(taggedComponent);
		}
		return ComponentName.unflattenFromString(taggedComponent);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public synchronized static String getTopAppClassName(Context ctx) {
		// Get the top most activity.
		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RecentTaskInfo> recentTasks;

		// On Lollipop and later this is the launch activity of the first package getUsageTasks
		// picks for TOP, not necessarily the activity on screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			recentTasks = RecentAppsUtil.getUsageTasks(ctx, RecentScope.TOP);
		} else {
			recentTasks = activityManager.getRecentTasks(1,
					ActivityManager.RECENT_IGNORE_UNAVAILABLE);
		}

		// Returns on the first element; the loop only covers the empty case, which falls through
		// to null.
		for (RecentTaskInfo recentTaskInfo : recentTasks) {
			return recentTaskInfo.baseIntent.getComponent().getClassName();
		}

		return null;
	}

	/**
	 * Builds the full app grid: web apps, then shortcuts, then installed apps, sorted by
	 * AppSortComparator with one key per component from the usage table, with each item's position
	 * taken from appList.
	 */
	public synchronized static List loadSortedApps(Context context,
			boolean forceRevOrder, List appList) {
		if (appList == null)
			appList = new ArrayList();
		
		SharedPreferences pref = SettingsHelper.getPreferences(context
				.getApplicationContext());
		List allList = new ArrayList();

		boolean revlist = pref.getBoolean("reverse_list", false);
		// Favorites are stored as ComponentName.flattenToString() values.
		Set<String> fav_set = pref.getStringSet("fav_apps", new HashSet<String>());

		// Get app position.
		int pos = 0;
		// Keys are String.valueOf(component), the "ComponentInfo{...}" text. Items without a
		// component get no index, so pos counts only those with one: appList [A, no-component, B]
		// gives A to 0 and B to 1.
		ArrayMap position = new ArrayMap();
		for (Object item : appList) {
			if (((RecentItem) item).baseIntent.getComponent() != null) {
				position.put(
						String.valueOf(((RecentItem) item).baseIntent
								.getComponent()), pos);
				pos++;
			}
		}

		ArrayList<WebAppEntry> webAppEntries = WebAppStore
				.getInstance(context.getApplicationContext()).queryWebApps(null,
						null);
		for (WebAppEntry webAppEntry : webAppEntries) {
			allList.add(new WebAppItem(webAppEntry));
		}

		ArrayList<ShortcutEntry> shortcutEntries = ShortcutStore
				.getInstance(context.getApplicationContext())
				.queryShortcuts(null, null);
		for (ShortcutEntry shortcutEntry : shortcutEntries) {
			allList.add(new ShortcutItem(shortcutEntry));
		}

		List installedList = getInstalledApps(context, false);
		for (Object item : installedList) {
			// The favorites filter applies only to installed apps; web apps and shortcuts are
			// always kept.
			if (pref.getBoolean("only_view_fav", false)) {
				if (fav_set.contains(((RecentItem) item).baseIntent
						.getComponent().flattenToString())) {
					allList.add(item);
				}
			} else {
				allList.add(item);
			}
		}

		String sortOrder;
		if (forceRevOrder) {
			// forceRevOrder overrides the stored order setting with "3".
			sortOrder = "3";
		} else {
			sortOrder = pref.getString("order_fav_apps", "0");
		}

		ArrayList<? extends DbRecord> entries;
		entries = AppUsageDao.create(context.getApplicationContext())
				.queryEntries(null, null);

		// Sort key per component.
		ArrayMap orderHash = new ArrayMap();
		long value = 0;
		for (DbRecord entry : entries ) {
			// Column 0 is the key. Orders "1" and "2" use columns 1 and 2 as they are, "3" negates
			// column 3 so larger values give smaller keys (42 becomes -42), and any other order
			// gives every entry 0. A non-numeric value throws NumberFormatException out of the
			// method.
			switch (sortOrder) {
			case "1":
				value = Long
						.parseLong(String.valueOf(entry
								.getColumnValue(1)));
				break;
			case "2":
				value = Long
						.parseLong(String.valueOf(entry
								.getColumnValue(2)));
				break;
			case "3":
				value = -1
						* Long.parseLong(String.valueOf(entry
								.getColumnValue(3)));
				break;
			default:
				value = 0;
				break;
			}

			// A later entry with the same key overwrites an earlier one.
			orderHash.put(
					(String) entry.getColumnValue(0),
					value);
			Logger.debug("ORDERFAV: "
					+ (String) entry
							.getColumnValue(0) + " = " + value);
		}
		
		// Sort.
		Collections.sort(allList, new AppSortComparator(sortOrder, orderHash));

		for (Object obj : allList) {
			// With reverse_list on, a match's index is mirrored: an appList of 5 items and pval 1
			// give position 3. Items not in appList keep their existing position; only an empty
			// appList sets -1 on every item.
			if (appList.size() > 0) {
				Integer pval = null;
				if (((RecentItem) obj).baseIntent.getComponent() != null) {
					pval = (Integer) position.get(String
							.valueOf(((RecentItem) obj).baseIntent
									.getComponent()));
				}
				if (pval != null) {
					((RecentItem) obj).position = revlist ? appList.size() - 1
							- pval : pval;
				}
			} else {
				((RecentItem) obj).position = -1;
			}
		}

		// Reversal comes after positions are set, so positions refer to appList, not to the order
		// of the returned list.
		if (revlist) {
			Collections.reverse(allList);
		}

		return allList;
	}
	
	/**
	 * Resolves the default handler of the HOME intent; when nothing resolves, the fixed fallback
	 * name is returned, so callers never get null.
	 */
	public synchronized static String getHomePackageName(Context ctx) {
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo res = ctx.getPackageManager().resolveActivity(startMain,
				PackageManager.MATCH_DEFAULT_ONLY);
		String curHome = "com.android.home";
		if (res != null) {
			curHome = res.activityInfo.packageName;
		}

		return curHome;
	}
	
	public synchronized static List getThemeActivities(Context ctx) {
		String goThemeAction = "com.gau.go.launcherex.theme";
		// The same intent is reused for both theme actions with only its action swapped, keeping
		// the DEFAULT category; an activity that answers both actions appears twice in the result.
		Intent startMain = new Intent(goThemeAction, null);
		startMain.addCategory(Intent.CATEGORY_DEFAULT);
		PackageManager pm = ctx.getPackageManager();
		List<ResolveInfo> thmList = pm.queryIntentActivities(startMain, 0);

		List list = new ArrayList();
		for (ResolveInfo resolveInfo : thmList) {
			ComponentName componentName = new ComponentName(
					resolveInfo.activityInfo.packageName,
					resolveInfo.activityInfo.name);

			ActivityInfo activityInfo;
			try {
				activityInfo = pm.getActivityInfo(componentName,
						PackageManager.GET_ACTIVITIES);
				list.add(new TaggedItem(componentName, activityInfo.loadLabel(pm)
						.toString()));
			} catch (NameNotFoundException e) {
				// An activity whose info lookup throws is logged and left out.
				e.printStackTrace();
			}
		}
           
		startMain.setAction("org.adw.launcher.THEMES");
		for (ResolveInfo resolveInfo : pm.queryIntentActivities(startMain, 0)) {
			ComponentName componentName = new ComponentName(
					resolveInfo.activityInfo.packageName,
					resolveInfo.activityInfo.name);

			ActivityInfo activityInfo;
			try {
				activityInfo = pm.getActivityInfo(componentName,
						PackageManager.GET_ACTIVITIES);
				list.add(new TaggedItem(componentName, activityInfo.loadLabel(pm)
						.toString()));
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	/**
	 * Three tiers: the in-memory list on the application object, then the cache file, then a
	 * PackageManager scan. refresh=true skips both caches and always rescans. When the application
	 * context is not FastAppSwitcherApp, the memory tier is skipped and the scan result is not
	 * kept in memory.
	 */
	public synchronized static List getInstalledApps(Context context,
			boolean refresh) {
		List list = null;
		FastAppSwitcherApp app = null;

		if (context.getApplicationContext() instanceof FastAppSwitcherApp) {
			app = (FastAppSwitcherApp) context.getApplicationContext();
			if (!refresh) {
				list = app.getRecentApps();
			}
		}

		// Fall back to the cache file, then to a full package scan.
		if (list == null || (list != null && list.size() == 0)) {
			if (!refresh) {
				try {
					// readCachedApps returns null for a file with no parsable lines, and an
					// IOException, such as a missing file, also yields null, so both fall through
					// to the scan.
					list = readCachedApps(context);
				} catch (IOException e) {
					e.printStackTrace();
					list = null;
				}
			}

			if (list == null) {
				Logger.debug("INSTAPP: Read All over again");
				list = new ArrayList();

				// Build a list of all installed apps.
				Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
				// Launcher activities become TaggedItem entries labelled with the activity's
				// label.
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

				PackageManager pm = context.getPackageManager();
				List<ResolveInfo> packageList = pm.queryIntentActivities(
						mainIntent, 0);

				for (ResolveInfo resolveInfo : packageList) {
					ComponentName componentName = new ComponentName(
							resolveInfo.activityInfo.packageName,
							resolveInfo.activityInfo.name);

					ActivityInfo activityInfo;
					try {
						activityInfo = pm.getActivityInfo(componentName,
								PackageManager.GET_ACTIVITIES);
						list.add(new TaggedItem(componentName, activityInfo
								.loadLabel(pm).toString()));
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}

				// Build a list of all installed Small Apps.
				if (SdkInfo.VERSION.API_LEVEL > 1) {
					Intent mainServiceIntent = new Intent(
							"com.sony.smallapp.intent.action.MAIN");
					mainServiceIntent.addCategory("com.sony.smallapp.intent.category.LAUNCHER");
           
					List<ResolveInfo> serviceList = pm.queryIntentServices(
							mainServiceIntent, 0);

					for (ResolveInfo resolveInfo : serviceList) {
						ComponentName componentName = new ComponentName(
								resolveInfo.serviceInfo.packageName,
								resolveInfo.serviceInfo.name);

						ServiceInfo serviceInfo;
						try {
							serviceInfo = pm.getServiceInfo(componentName,
									PackageManager.GET_SERVICES);
							list.add(new SmallAppItem(componentName, serviceInfo
									.loadLabel(pm).toString()));
							Logger.debug("Small App added: "
									+ resolveInfo.loadLabel(pm).toString());
						} catch (NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				}

				// A forced refresh drops the in-memory list first (lists handed out before keep
				// their items), so later calls see the rescan.
				if (app != null) {
					if (refresh) {
						app.dropRecentApps();
					}
					app.addRecentApps(list);
				}
				
				// Write cache.
				try {
					// Rewritten after every scan, so a later call whose in-memory list is empty
					// reads the file instead of rescanning; write errors are only logged.
					writeCachedApps(context, list);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return list;
	}

	/**
	 * getShortcutActivities method
	 * 
	 * @param ctx
	 * @return list of items for the activities handling the create shortcut action
	 */
	public static List getShortcutActivities(Context ctx) {
		List list;
		// Build a list of all shortcut-creating activities.
		Intent mainIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT, null);

		PackageManager pm = ctx.getPackageManager();
		// No category is added, so every activity whose filter lists ACTION_CREATE_SHORTCUT
		// matches; lookups that throw are skipped.
		List<ResolveInfo> packageList = pm.queryIntentActivities(mainIntent, 0);
		list = new ArrayList();

		for (ResolveInfo resolveInfo : packageList) {
			ComponentName componentName = new ComponentName(
					resolveInfo.activityInfo.packageName,
					resolveInfo.activityInfo.name);

			ActivityInfo activityInfo;
			try {
				activityInfo = pm.getActivityInfo(componentName,
						PackageManager.GET_ACTIVITIES);
				list.add(new TaggedItem(componentName, activityInfo.loadLabel(pm)
						.toString()));
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return list;
	}

	private static File getCacheFile(Context context) {
		// Lives in the app's cache directory, which the system may clear; readCachedApps then
		// fails and getInstalledApps rescans.
		return new File(context.getCacheDir(), "inst.d");
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public synchronized static RecentTaskInfo getPreviousTask(Context ctx) {
		// Get the top three tasks.
		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RecentTaskInfo> recentTasks;

		// Three tasks cover the current app, possibly the home screen, and the previous app; on
		// Lollipop and later getUsageTasks caps PREVIOUS at three too.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			recentTasks = RecentAppsUtil.getUsageTasks(ctx, RecentScope.PREVIOUS);
		} else {
			recentTasks = activityManager.getRecentTasks(3,
					ActivityManager.RECENT_IGNORE_UNAVAILABLE);
		}
		
		// Checked before remove(0), which would throw on an empty list.
		if (recentTasks == null || recentTasks.isEmpty())
			return null;

		String homePackage = RecentAppsUtil.getHomePackageName(ctx);

		// Remove current app.
		recentTasks.remove(0);

		// Return the first remaining task that isn't the home screen.
		for (RecentTaskInfo task : recentTasks) {
			// Example: tasks [current, home, mail] leave [home, mail] after the removal, and mail
			// is returned.
			if (!homePackage.equals(task.baseIntent.getComponent()
					.getPackageName())) {
				return task;
			}
		}

		return null;
	}

	/**
	 * Packages without a launch intent are skipped. TOP yields at most one task; PREVIOUS yields
	 * at most three, and none when fewer than two stats exist; ALL yields up to "how_much_recent"
	 * (default 7), leaves out this app and marks each task as running or not.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public synchronized static List getUsageTasks(Context context,
			RecentScope scope) {
		// Get the usage stats manager.
		UsageStatsManager statsMgr = (UsageStatsManager) context
				.getSystemService(Context.USAGE_STATS_SERVICE);
		Calendar now = Calendar.getInstance();
		Calendar start = Calendar.getInstance();
		// The Calendar is lenient, so an hour of -1 rolls back into the previous period. "start"
		// ends up one hour before "now" and is passed as the start of the query window.
		start.set(Calendar.HOUR, now.get(Calendar.HOUR) - 1);

		List<UsageStats> usageStatsList = statsMgr.queryUsageStats(
				UsageStatsManager.INTERVAL_DAILY, start.getTimeInMillis(),
				now.getTimeInMillis());

		// Every scope takes its tasks from the head of this sorted list.
		Collections.sort(usageStatsList, new LastUsedComparator());
		List<RecentTaskInfo> recentTasks = new ArrayList<RecentTaskInfo>();
		PackageManager pm = context.getPackageManager();
		int count = 0;

		switch (scope) {
		case TOP:
			Intent foregroundIntent;
			if (usageStatsList.size() >= 1) {
				for (UsageStats usageStats : usageStatsList) {
					foregroundIntent = pm.getLaunchIntentForPackage(usageStats
							.getPackageName());

					if (foregroundIntent != null) {
						RecentTaskInfo task = new RecentTaskInfo();
						task.id = -1;
						task.baseIntent = foregroundIntent;
						recentTasks.add(task);
						break;
					}
				}
			}
			break;
		case PREVIOUS:
			Intent previousIntent;
			// The count check after each stat stops the loop once three tasks have been added.
			if (usageStatsList.size() >= 2) {
				for (UsageStats usageStats : usageStatsList) {
					previousIntent = pm.getLaunchIntentForPackage(usageStats
							.getPackageName());

					if (previousIntent != null) {
						RecentTaskInfo task = new RecentTaskInfo();
						task.id = -1;
						task.baseIntent = previousIntent;
						recentTasks.add(task);
						count++;
					}

					if (count >= 3) {
						break;
					}
				}
			}
			break;
		case ALL:
			count = 0;
			// Only tasks that are actually added count toward this limit, so skipped packages
			// don't use it up.
			int limit = SettingsHelper.getPreferences(context).getInt("how_much_recent",
					7);

			// Get running apps.
			TreeSet<String> running = new TreeSet<String>();
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			// Gathers package names from every running process; a task's description is then set
			// to one of two marker strings, and buildRecentAppList treats "STAYLPSTAY" as not
			// running.
			for (RunningAppProcessInfo info : activityManager.getRunningAppProcesses()) {
				for (String pkgName : info.pkgList) {
					running.add(pkgName);
				}
			}
      
			for (UsageStats usageStats : usageStatsList) {
				// This app is left out of ALL only; TOP and PREVIOUS may still return it.
				if (usageStats.getPackageName().equals(context.getPackageName())) {
					continue;
				}
           
				Intent usageIntent = pm.getLaunchIntentForPackage(usageStats
						.getPackageName());

				if (usageIntent != null) {
					RecentTaskInfo task = new RecentTaskInfo();
					task.id = -1;
					task.baseIntent = usageIntent;
					task.description = running.contains(task.baseIntent
							.getComponent().getPackageName()) ? "RUNLPRUN"
							: "STAYLPSTAY";
					recentTasks.add(task);
					count++;
				}

				if (count >= limit) {
					break;
				}
			}
			break;
		}

		return recentTasks;
	}

	/**
	 * Fetches tasks, drops uninstalled, home and (with show_only_running) non-running ones,
	 * optionally reorders them to follow curAppsList, then wraps each in a TaggedItem with its
	 * label, alternative components and position.
	 */
	@SuppressLint("NewApi")
	public synchronized static List buildRecentAppList(Context context,
			List curAppsList) {
		if (curAppsList == null)
			curAppsList = new ArrayList();
		
		SharedPreferences pref = SettingsHelper.getPreferences(context.getApplicationContext());
		boolean showOnlyRunning = pref.getBoolean("show_only_running", false);
		boolean doOrderRecent = pref.getBoolean("do_order_recent", false);
		boolean revlist = pref.getBoolean("reverse_list", false);
		boolean includeHome = pref.getBoolean("include_home", false);
		boolean replaceNavbar = pref.getBoolean("replace_navbar", false);

		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		int itemsToQuery = 7;
		List<RecentTaskInfo> recentTasks;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			recentTasks = RecentAppsUtil.getUsageTasks(context, RecentScope.ALL);
		} else {
			// Before Lollipop, one more task than "how_much_recent" is requested.
			itemsToQuery = pref.getInt("how_much_recent", 7) + 1;
			recentTasks = activityManager.getRecentTasks(itemsToQuery,
					ActivityManager.RECENT_IGNORE_UNAVAILABLE);
		}

		List tasksToRemove = new ArrayList();
		List tmpList = new ArrayList();

		// Positions of the recent tasks.
		ArrayMap recentAppsPosition = new ArrayMap();

		String curHome = getHomePackageName(context);

		for (RecentTaskInfo task : recentTasks) {
			// Skip tasks without a base intent.
			if (task.baseIntent == null) {
				continue;
			}

			String packageName = task.baseIntent.getComponent().getPackageName();

			// Remove apps not available.
			if (!RecentAppsUtil.isPackageInstalled(context,
					task.baseIntent.getComponent())) {
				// Removals are collected and applied after the loop, because removing from
				// recentTasks while iterating it would throw ConcurrentModificationException.
				tasksToRemove.add(task);
			}

			// Remove stay tasks if option is on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
					&& "STAYLPSTAY".equals(task.description)) {
				if (showOnlyRunning) {
					tasksToRemove.add(task);
					continue;
				}
			} else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH
					&& task.id == -1) {
				if (showOnlyRunning) {
					tasksToRemove.add(task);
					continue;
				}
			}

			// Home is dropped unless include_home is on, and always when replace_navbar is on.
			if (!includeHome || replaceNavbar) {
				// Also check for home.
				if (curHome != null && curHome.equals(packageName)) {
					tasksToRemove.add(task);
					continue;
				}
			}
		}

		for (RecentTaskInfo task : (List<RecentTaskInfo>) tasksToRemove) {
			recentTasks.remove(task);
		}

		tasksToRemove.clear();

		// Build position comparison.
		ArrayMap curPosition = new ArrayMap();
		int pos = 0;
		for (Object ai : curAppsList) {
			// Uses the same "ComponentInfo{...}" key format as recentAppsPosition, so the two maps
			// can be matched.
			curPosition.put(((RecentItem) ai).baseIntent.getComponent()
					.toString(), pos);
			pos++;
		}

		// Reordering needs at least two current items to have an order worth following.
		if (doOrderRecent && curAppsList.size() > 1) {
			pos = 0;
			// Built after the removals, and recentTasks isn't changed again until after the
			// lookups below, so each stored index is valid for recentTasks.get.
			for (RecentTaskInfo task : recentTasks) {
				recentAppsPosition.put(task.baseIntent.getComponent()
						.toString(), pos);
				pos++;
			}

			// Look for recently used items in order from top of list to bottom
			// and fetch them from recent tasks list.
			pos = 0;
			for (Object ai : curAppsList) {
				Logger.debug("SORTREC: OLD ORDER " + pos + ": "
						+ ((RecentItem) ai).baseIntent.getComponent()
								.toString());
				Integer pval = (Integer) recentAppsPosition.get(((RecentItem) ai).baseIntent
						.getComponent().toString());
				if (pval != null) {
					RecentTaskInfo tmp = recentTasks.get(pval);
					if (tmp != null) {
						// Add to final tmpList here.
						tmpList.add(new TaggedItem(tmp, ""));
						tasksToRemove.add(tmp);
					}
				}
				pos++;
			}

			// Remove added items and put the remaining ones at the start.
			for (RecentTaskInfo removeTask2 : (List<RecentTaskInfo>) tasksToRemove) {
				recentTasks.remove(removeTask2);
			}

			for (RecentTaskInfo task : recentTasks) {
				tmpList.add(0, new TaggedItem(task, ""));
			}
		} else {
			for (RecentTaskInfo tmp : recentTasks) {
				tmpList.add(new TaggedItem(tmp, ""));
			}
		}

		ArrayMap componentsByPackage = null;
		// Only on Lollipop and later, where tasks hold a launch intent: installed TaggedItems are
		// grouped by package, and a task whose package has more than one launcher component gets
		// that list through setTagged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			componentsByPackage = new ArrayMap();
			List instApps = getInstalledApps(context, false);
			if (instApps != null) {
				for (Object instApp : instApps) {
					if (!(instApp instanceof TaggedItem)) {
						continue;
					}

					String pack = ((RecentItem) instApp).baseIntent.getComponent()
							.getPackageName();

					ArrayList<ComponentName> comps = (ArrayList<ComponentName>) componentsByPackage
							.get(pack);
					if (comps == null) {
						comps = new ArrayList<ComponentName>();
					}

					comps.add(((RecentItem) instApp).baseIntent.getComponent());
					componentsByPackage.put(pack, comps);
				}
			}
		}

		PackageManager pm = context.getPackageManager();
		for (Object tmp : tmpList) {
			if (componentsByPackage != null && tmp instanceof TaggedItem) {
				ArrayList<ComponentName> comps = (ArrayList<ComponentName>) componentsByPackage
						.get(((RecentItem) tmp).baseIntent.getComponent()
								.getPackageName());
				if (comps != null && comps.size() > 1) {
					((TaggedItem) tmp).setTagged(comps);
				}
			}

			// If the lookup throws, the item keeps whatever label it already had.
			try {
				((RecentItem) tmp).label = (pm
						.getActivityInfo(((RecentItem) tmp).baseIntent
								.getComponent(), PackageManager.GET_ACTIVITIES))
						.loadLabel(pm).toString();
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

			// Positions follow the same rule as in loadSortedApps, mirrored under reverse_list,
			// and -1 for every item when curAppsList is empty.
			if (curAppsList.size() > 0) {
				Integer pval = null;
				if (((RecentItem) tmp).baseIntent.getComponent() != null) {
					pval = (Integer) curPosition.get(((RecentItem) tmp).baseIntent
							.getComponent().toString());
				}
				if (pval != null) {
					((RecentItem) tmp).position = revlist ? curAppsList.size() - 1
							- pval : pval;
				}
			} else {
				((RecentItem) tmp).position = -1;
			}
		}

		// Reverse if flagged.
		if (revlist) {
			Collections.reverse(tmpList);
		}

		return tmpList;
	}

	/**
	 * isAccessibilityServiceEnabled method
	 *
	 * @param String
	 *            serviceId
	 * @return boolean Service Id in list of enabled accessibility services.
	 */
	public static boolean isAccessibilityServiceEnabled(final Context context,
			final String serviceId) {
		// serviceId must equal an enabled service's getId() exactly; all feedback types are
		// included.
		AccessibilityManager am = (AccessibilityManager) context
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		List<AccessibilityServiceInfo> serviceList = am
				.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

		for (AccessibilityServiceInfo info : serviceList) {
			if (serviceId.equals(info.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * checks whether an app is in favorites.
	 *
	 * @param RecentItem
	 *            ai
	 * @param boolean useAppLaunch
	 * @return boolean isinfavorites
	 * @throws NameNotFoundException
	 */
	public static boolean isFavoriteApp(Context context, RecentItem ai,
			boolean useAppLaunch) throws NameNotFoundException {
		// With useAppLaunch the check uses the package's launch activity instead of the item's own
		// component, so an item matches when its package's launch activity is a favorite; with no
		// intent to check, NameNotFoundException is thrown.
		PackageManager pm = context.getPackageManager();
		Set<String> favorites = SettingsHelper.getPreferences(context).getStringSet(
				"fav_apps", new HashSet<String>());
		Intent intentApps;
		if (useAppLaunch) {
			intentApps = pm.getLaunchIntentForPackage(ai.baseIntent
					.getComponent().getPackageName());
		} else {
			intentApps = ai.baseIntent;
		}

		if (intentApps == null) {
			throw new NameNotFoundException(ai.baseIntent.getComponent()
					.toString());
		}

		if (favorites.contains(intentApps.getComponent().flattenToString())) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isPackageInstalled(Context context,
			ComponentName component) {
		PackageManager pm = context.getPackageManager();
		boolean installed = false;
		try {
			// getPackageInfo throws NameNotFoundException when the package isn't installed; the
			// flag only adds metadata and doesn't affect the check.
			pm.getPackageInfo(component.getPackageName(), PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;
	}

	public synchronized static void killApps(Context ctx,
			RecentTaskInfo... infoList) {
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		int num = 0;

		// killBackgroundProcesses acts per package, so each task ends every background process of
		// its package, not just that task.
		for (RecentTaskInfo info : infoList) {
			am.killBackgroundProcesses(info.baseIntent.getComponent()
					.getPackageName());
			num++;
		}

		// One task shows its label, so it must be a RecentItem or the cast throws; otherwise the
		// count is shown, such as "3 Apps", or "0 Apps" for no arguments.
		ToastUtil.show(ctx, ctx.getResources().getString(
				R.string.txt_app_kill_background_complete,
				num == 1 ? ((RecentItem) infoList[0]).label : num + " Apps"), Toast.LENGTH_SHORT);
	}

	public static void startFastAppSwitcher(Context context) {
		// Does nothing when the Small App SDK level is 1 or lower.
		if (SdkInfo.VERSION.API_LEVEL > 1) {
			SmallApplicationManager.startApplication(context, new Intent(
					context, FastAppSwitcher.class));
		}
	}

	private synchronized static List readCachedApps(Context context)
			throws IOException {
		List list = new ArrayList();
		// A missing file makes this constructor throw FileNotFoundException, an IOException, which
		// the caller treats as no cache.
		BufferedReader br = new BufferedReader(new FileReader(
				getCacheFile(context)));

		Logger.debug("INSCACHE: Read cache started");

		String line;
		// Each line holds one item as JSON; lines that fail to parse are logged and skipped.
		while ((line = br.readLine()) != null) {
			try {
				list.add(RecentItem.fromJson(line));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		br.close();

		// An empty cache counts as missing.
		if (list.size() < 1) {
			return null;
		}

		return list;
	}

	private synchronized static void writeCachedApps(Context context,
			List list) throws IOException {
		File inst = getCacheFile(context);
		FileWriter fw;

		// FileWriter truncates any existing file, so the cache always holds only this list.
		fw = new FileWriter(inst);

		// A null list leaves an empty file, which readCachedApps then treats as missing; items
		// that fail to serialize are left out.
		if (list != null) {
			Iterator itList = list.iterator();
			while (itList.hasNext()) {
				try {
					fw.write((((RecentItem) itList.next())).toJson() + "\n");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		fw.close();
	}
}
