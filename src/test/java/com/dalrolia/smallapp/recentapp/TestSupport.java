/*
 * Provides static helpers shared by the job tests. installApp and useApp seed the shadow package
 * manager and usage stats. startSmallApp and startRequestedSmallApp turn a recorded service start
 * into a created and started FastAppSwitcher. waitFor advances the main looper while real time
 * passes for background threads, and texts, labels, clickPreference and contextMenu read and drive
 * views. Singletons kept in static fields live on across tests in the same process, so
 * resetStatics must run after each test.
 */
package com.dalrolia.smallapp.recentapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.dalrolia.debug.BillingHelper;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.util.ProLicenseManager;
import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Shared steps of the job tests: device input, the small app's start, waiting, and reading views. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets what outlives a test in statics: the store stand-in's recorded purchases, the
     * licence manager's billing helper, and the local broadcast manager with its receivers.
     */
    public static void resetStatics() {
        ((Set<?>) ReflectionHelpers.getStaticField(BillingHelper.class, "testPurchases")).clear();
        // Drops the licence manager's billing helper, so the next test builds its own.
        ProLicenseManager.dispose();
        // With the field nulled, the next getInstance builds a new manager, and the receivers from
        // the previous test are dropped.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Runs the main looper (and lets background loaders finish) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 s of wall time. Each round idles, checks the condition, sleeps 20 ms
        // of real time so background threads progress, then advances the looper clock 20 ms so
        // delayed posts come due. That gives at most about 500 rounds, and waitFor(() -> true)
        // amounts to a single idle pass.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        throw new AssertionError("condition not reached in time");
    }

    /** Installs a launchable app in the package manager, as the device would have it. */
    public static void installApp(String pkg, String label) {
        // The main activity is always named pkg + ".Main", and useApp and the trim test build the
        // same name.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        // The label goes into both name and nonLocalizedLabel.
        ai.name = label;
        ai.nonLocalizedLabel = label;
        ai.enabled = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app().getPackageManager()).installPackage(pi);
        ActivityInfo act = shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        act.nonLocalizedLabel = label;
        act.applicationInfo = ai;
        act.exported = true;
        android.graphics.Bitmap icon = android.graphics.Bitmap.createBitmap(48, 48, android.graphics.Bitmap.Config.ARGB_8888);
        // The red channel is 40 + 20 × label length. Mail and Maps (4 letters) both give rgb(120,
        // 120, 200), and Notes gives 140.
        icon.eraseColor(android.graphics.Color.rgb(40 + label.length() * 20, 120, 200));
        android.graphics.drawable.BitmapDrawable drawable = new android.graphics.drawable.BitmapDrawable(app().getResources(), icon);
        shadowOf(app().getPackageManager()).addActivityIcon(main, drawable);
        shadowOf(app().getPackageManager()).setApplicationIcon(pkg, drawable);
        // The MAIN and LAUNCHER filter makes the activity appear in launcher queries.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Records that the user moved the package's activity to the foreground at the given time. */
    public static void useApp(String pkg, long when) {
        UsageStatsManager usm = (UsageStatsManager) app().getSystemService(Context.USAGE_STATS_SERVICE);
        ShadowUsageStatsManager shadow = shadowOf(usm);
        // Two records are added: a foreground event at when, and a daily stats entry spanning the
        // second before when, with 1000 ms in the foreground.
        shadow.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setClass(pkg + ".Main").setTimeStamp(when)
                .setEventType(android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        shadow.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(when - 1000).setLastTimeStamp(when)
                .setLastTimeUsed(when).setTotalTimeInForeground(1000).build());
    }

    /**
     * Lets the Small App host (Robolectric's service host) create and start the service that
     * SmallApplicationManager.startApplication asked for, and waits for the list.
     */
    public static FastAppSwitcher startRequestedSmallApp() {
        // getNextStartedService consumes the oldest recorded start. Null means no start was
        // requested, which fails the test.
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            throw new AssertionError("no small app was started");
        }
        ServiceController<FastAppSwitcher> controller = Robolectric.buildService(FastAppSwitcher.class, intent);
        // startCommand runs with flags 0 and start id 1. The controller is not kept, so callers
        // cannot destroy the service themselves.
        FastAppSwitcher switcher = controller.create().startCommand(0, 1).get();
        return switcher;
    }

    /** Starts the small app the way the settings screen's floating button does. */
    public static FastAppSwitcher startSmallApp() {
        RecentAppsUtil.startFastAppSwitcher(app());
        return startRequestedSmallApp();
    }

    /** The first started activity that matches, skipping others (such as the launcher the window opens). */
    public static Intent nextStarted(Predicate<Intent> match) {
        // Non-matching intents are consumed and lost for later calls.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        while (intent != null && !match.test(intent)) {
            intent = shadowOf(app()).getNextStartedActivity();
        }
        assertNotNull("expected activity not started", intent);
        return intent;
    }

    public static Intent nextActivity(Class<?> type) {
        // Implicit intents have no component, so they never match.
        return nextStarted(i -> i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()));
    }

    public static PreferenceFragment prefFragment(Activity activity, String key) {
        // Returns null until base_content holds a PreferenceFragment that has the key and has
        // built its view. clickPreference polls on this.
        Fragment f = activity.getFragmentManager().findFragmentById(R.id.base_content);
        return f instanceof PreferenceFragment && ((PreferenceFragment) f).findPreference(key) != null
                && f.getView() != null ? (PreferenceFragment) f : null;
    }

    /** Clicks the preference's row in the shown settings screen. */
    public static Preference clickPreference(Activity activity, String key) {
        waitFor(() -> prefFragment(activity, key) != null);
        PreferenceFragment fragment = prefFragment(activity, key);
        Preference pref = fragment.findPreference(key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // The row is found by the identity of the Preference object. getView with a null
        // convertView builds a fresh row to pass to the click.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                // A single idle pass, so work posted by the click runs before the preference is
                // returned.
                waitFor(() -> true);
                return pref;
            }
        }
        throw new AssertionError(key + " not shown");
    }

    /** The labels of the list's items, in its order. */
    public static List<String> labels(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each item is cast to RecentItem, so every item in the list must be one.
            out.add(((RecentItem) list.getItemAtPosition(i)).label);
        }
        return out;
    }

    /** Long-presses the item and picks the entry of the context menu the window shows. */
    public static void contextMenu(TwoWayView list, String label, String entry) {
        int pos = labels(list).indexOf(label);
        // getChildAt counts only views on screen, hence the offset. For example, position 7 with
        // first visible position 5 is child 2.
        list.getChildAt(pos - list.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // The first entry whose title matches as a string is clicked.
            if (entry.equals(String.valueOf(((MenuItem) items.getItemAtPosition(i)).getTitle()))) {
                shadowOf(menu).clickOnItem(i);
                waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError(entry + " not in menu");
    }

    /** The texts of every TextView below the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so a minimized
        // window yields no texts.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Null and empty texts are left out, so blank views do not add entries.
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        // Depth-first: a view's own text comes before its children's texts, in child order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
