/*
 * Robolectric tests drive the FastAppSwitcher small app through its list modes: TestSupport
 * installs sample apps and records their use times, each test writes preferences, starts the
 * window and then waits until the list's labels reach an expected order. Preferences act only on
 * the next load of the list, so a test writes them before start() or before it triggers a refresh.
 * Refreshes come from the swipe listener, which is reached by reflection, from the landscape
 * refresh button, or from the main looper's clock being advanced. Launches are read back from the
 * shadow application's queue of started activities, which drainStartedActivities and launchedApp
 * consume.
 */
package com.dalrolia.smallapp.recentapp;

import static com.dalrolia.smallapp.recentapp.TestSupport.app;
import static com.dalrolia.smallapp.recentapp.TestSupport.installApp;
import static com.dalrolia.smallapp.recentapp.TestSupport.texts;
import static com.dalrolia.smallapp.recentapp.TestSupport.useApp;
import static com.dalrolia.smallapp.recentapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;

import com.dalrolia.debug.BillingHelper;
import com.dalrolia.smallapp.recentapp.adapter.RecentAppAdapter;
import com.dalrolia.smallapp.recentapp.database.AppUsageDao;
import com.dalrolia.smallapp.recentapp.database.AppUsageEntry;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.activity.FastAppSettingActivity;
import com.sony.smallapp.SmallAppWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The small-app window's lists: start (J4), recent (J5), favourites (J6), opening (J7), landscape (J25). */
@RunWith(RobolectricTestRunner.class)
public class WindowListJobsTest {
    /**
     * Labels of the sample apps; pkg() lowercases them into package names, so pkg(2) is
     * "org.sample.charlie". The index is also the order of use in installAndUse, so index 0 is the
     * oldest.
     */
    private static final String[] APPS = {"Alpha", "Bravo", "Charlie", "Delta"};

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, so static state that one test leaves
        // behind is reset before the next test runs.
        TestSupport.resetStatics();
    }

    @Test
    public void j4_floatingButtonStartsTheSmallAppShowingTheList() {
        installAndUse(3);
        // setup() takes the activity through create, start and resume, so the float button is
        // inflated and can handle a click.
        FastAppSettingActivity settings = Robolectric.buildActivity(FastAppSettingActivity.class).setup().get();
        settings.findViewById(R.id.float_button).performClick();

        // peek leaves the intent in the queue of started services, unlike getNextStartedService,
        // which would consume it.
        Intent started = shadowOf(app()).peekNextStartedService();
        assertEquals(FastAppSwitcher.class.getName(), started.getComponent().getClassName());
        FastAppSwitcher sw = TestSupport.startRequestedSmallApp();
        // More than three row views means the three apps plus at least one more item, the mode
        // switch, have been laid out.
        waitFor(() -> list(sw).getChildCount() > 3);
        // Being attached to a window shows that the root view was really added through the
        // WindowManager, not merely built.
        assertTrue(sw.getBaseViewer().isAttachedToWindow());
        assertTrue(texts(sw.getBaseViewer()).containsAll(List.of("Alpha", "Bravo", "Charlie")));
    }

    @Test
    public void j5_recentListIsNewestFirstLimitedWithTheSwitchItem() {
        installAndUse(4);
        // Four apps were used at now-60s, -50s, -40s and -30s, so a limit of three keeps Delta,
        // Charlie and Bravo and drops Alpha, the oldest.
        prefs().edit().putInt("how_much_recent", 3).commit();
        FastAppSwitcher sw = start();
        assertEquals(List.of(str(R.string.txt_switch_to_fav), "Delta", "Charlie", "Bravo"), labels(sw));
    }

    @Test
    public void j5_reverseListAndNavItems() {
        installAndUse(3);
        // The purchase is recorded before start(), so the billing inventory query that is posted
        // to the main looper already reports pro_version as owned.
        BillingHelper.recordPurchaseForTest("pro_version");
        prefs().edit().putBoolean("reverse_list", true).putBoolean("replace_navbar", true).commit();
        FastAppSwitcher sw = start();
        // With reverse_list on, the whole list is mirrored: the oldest app comes first and the
        // switch item and nav items come last. The second assertion below shows the same items in
        // the opposite order.
        assertEquals(List.of("Alpha", "Bravo", "Charlie", str(R.string.txt_switch_to_fav),
                str(R.string.home_nav), str(R.string.back_nav)), labels(sw));

        // Only reverse_list changes here, so the nav items must still be present after the reload,
        // now at the top.
        prefs().edit().putBoolean("reverse_list", false).commit();
        pullToRefresh(sw);
        // The back item appearing first shows that the reload has applied the new preference, and
        // only then is the full order compared.
        waitFor(() -> labels(sw).get(0).equals(str(R.string.back_nav)));
        assertEquals(List.of(str(R.string.back_nav), str(R.string.home_nav), str(R.string.txt_switch_to_fav),
                "Charlie", "Bravo", "Alpha"), labels(sw));
    }

    @Test
    public void j5_pullToRefreshAndTopAppCheckerReloadTheList() {
        installAndUse(2);
        FastAppSwitcher sw = start();
        // One timestamp is used for both later uses, so Foxtrot is certainly newer than Echo.
        long now = System.currentTimeMillis();
        installApp("org.sample.echo", "Echo");
        // Echo, used 2s ago, is newer than Alpha and Bravo (about 60s and 50s ago), so after a
        // refresh it follows the switch item at index 1.
        useApp("org.sample.echo", now - 2000);
        pullToRefresh(sw);
        waitFor(() -> labels(sw).contains("Echo"));
        assertEquals("Echo", labels(sw).get(1));

        installApp("org.sample.foxtrot", "Foxtrot");
        useApp("org.sample.foxtrot", now - 1000);
        // The checker looks at the foreground app every `automatic_interval` (3) seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // No pull happened this time, so only the periodic check, which ran once the looper clock
        // passed 3s, can have brought in Foxtrot.
        waitFor(() -> labels(sw).contains("Foxtrot"));
        assertEquals("Foxtrot", labels(sw).get(1));
    }

    /** The list shrinks between two steps of the icon cacher's walk, to the position it is at. */
    @Test
    public void j5_iconCacherEndsItsWalkWhenTheListShrinksToItsPosition() {
        installAndUse(3);
        FastAppSwitcher sw = start();
        // While the cache looper is paused, anything posted to cacheHandler waits in its queue, so
        // only the two direct run() calls move the walk forward.
        shadowOf(sw.cacheHandler.getLooper()).pause();
        RecentAppAdapter adapter = (RecentAppAdapter) list(sw).getAdapter();
        ItemCacher cacher = new ItemCacher(sw, adapter);
        // The first step of the walk runs over the full three-item adapter.
        cacher.run();
        // Holding the adapter's monitor keeps the clear and the re-add from interleaving with any
        // other code that synchronizes on the same adapter.
        synchronized (adapter) {
            RecentItem first = adapter.getItem(0);
            adapter.clear();
            adapter.add(first);
        }
        // There is no assertion here: the test passes if this second step returns without throwing
        // after the shrink.
        cacher.run();
        // Messages that were queued meanwhile now run against the one-item adapter.
        shadowOf(sw.cacheHandler.getLooper()).unPause();
    }

    @Test
    public void j6_favouritesSortedByEachOrder() throws Exception {
        installAndUse(4);
        Set<String> favs = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Favourites are stored as flattened "package/class" strings, so they must match
            // cmp()'s class name exactly.
            favs.add(cmp(i).flattenToString());
        }
        prefs().edit().putString("app_modes", "1").putBoolean("only_view_fav", true).putStringSet("fav_apps", favs).commit();
        AppUsageDao dao = AppUsageDao.create(app());
        // The 3 ms sleep gives each recorded use its own millisecond, so the last-click order is
        // strict: Bravo, then Alpha, then Charlie.
        for (int i : new int[]{2, 2, 2, 0, 0, 1}) { // uses: Charlie 3, Alpha 2, Bravo 1; Bravo clicked last
            dao.recordUse(cmp(i));
            Thread.sleep(3);
        }
        // Manual positions 0, 1 and 2 give the order Bravo, Charlie, Alpha.
        dao.setManualOrder(cmp(1), 0);
        dao.setManualOrder(cmp(2), 1);
        dao.setManualOrder(cmp(0), 2);

        FastAppSwitcher sw = start();
        assertFalse(sw.isRecentMode());
        // Before order_fav_apps is written, the list comes out in label order.
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), labels(sw));
        String[][] expected = {
                {"1", "Charlie", "Alpha", "Bravo"},  // use count
                {"2", "Bravo", "Alpha", "Charlie"},  // last click
                {"3", "Bravo", "Charlie", "Alpha"},  // manual
                {"0", "Alpha", "Bravo", "Charlie"}}; // label
        // Each expected order differs from the one before it, so waitFor cannot pass on the list
        // that was left over from the previous step.
        for (String[] order : expected) {
            prefs().edit().putString("order_fav_apps", order[0]).commit();
            pullToRefresh(sw);
            // This is copied into a local variable because the lambda below can capture only
            // effectively final values.
            List<String> want = List.of(order[1], order[2], order[3]);
            waitFor(() -> labels(sw).equals(want));
        }
    }

    @Test
    public void j7_tapLaunchesCountsUseAndRefreshesOrReturnsToRecent() {
        installAndUse(3);
        installApp("org.sample.echo", "Echo");
        FastAppSwitcher sw = start();
        // Echo is used only after start(), so the first load leaves it out and its appearance
        // proves the list was reloaded after the tap.
        useApp("org.sample.echo", System.currentTimeMillis());
        // Empties the queue of started activities, so launchedApp sees only the launches that the
        // taps cause.
        drainStartedActivities();

        tap(sw, "Bravo");
        String toFav = str(R.string.txt_switch_to_fav);
        List<String> recent = List.of(toFav, "Echo", "Charlie", "Bravo", "Alpha");
        String self = str(R.string.app_name); // this app's own launcher activity and small app are installed too
        List<String> favourites = List.of(str(R.string.txt_switch_to_recent), self, "Alpha", "Bravo", "Charlie", "Echo", self);
        waitFor(() -> labels(sw).equals(recent)); // refreshed: Echo was used since the last load
        assertEquals(cmp(1), launchedApp());
        // Exactly one row matches Bravo's flattened name, so the tap created one usage entry
        // rather than two.
        List<AppUsageEntry> rows = AppUsageDao.create(app()).queryEntries("COMPONENT_NAME = ?",
                new String[]{cmp(1).flattenToString()});
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getColumnValue(1));

        // In favourites a tap returns to recent mode (`return_to_recent`, on by default)...
        tap(sw, toFav);
        waitFor(() -> labels(sw).equals(favourites));
        tap(sw, "Alpha");
        // Both conditions must hold together, because the mode can flip before the reloaded list
        // arrives.
        waitFor(() -> sw.isRecentMode() && labels(sw).equals(recent));
        assertEquals(cmp(0), launchedApp());

        // ...and stays there when it is off.
        prefs().edit().putBoolean("return_to_recent", false).commit();
        tap(sw, toFav);
        waitFor(() -> labels(sw).equals(favourites));
        tap(sw, "Charlie");
        assertEquals(cmp(2), launchedApp());
        // This is checked right after tap(), which has already idled the looper for 1s, so any
        // return to recent mode would have happened by now.
        assertFalse(sw.isRecentMode());
    }

    @Test
    public void j25_landscapeLayoutHasHorizontalListAndRefreshButton() {
        installAndUse(2);
        prefs().edit().putBoolean("vertical_mode", false).commit();
        FastAppSwitcher sw = start();
        assertEquals(TwoWayView.Orientation.HORIZONTAL, list(sw).getOrientation());
        // The same id belongs to a SwipeRefreshLayout in the vertical layout (pullToRefresh casts
        // it so), but here it is a button, so a click replaces the swipe.
        View refresher = sw.findViewById(R.id.rec_app_refresher);
        assertTrue(refresher instanceof ImageButton);
        SmallAppWindow.Attributes attrs = sw.getWindow().getAttributes();
        // getDimensionPixelSize rounds the dimen to whole pixels, the unit in which the window
        // attributes are compared.
        assertEquals(px(R.dimen.default_height_landscape), attrs.height);
        assertEquals(px(R.dimen.default_width_landscape), attrs.minWidth);

        installApp("org.sample.echo", "Echo");
        useApp("org.sample.echo", System.currentTimeMillis());
        refresher.performClick();
        waitFor(() -> labels(sw).contains("Echo"));
        // With Echo used just now, it is newest and comes right after the switch item, ahead of
        // Bravo and Alpha.
        assertEquals(List.of(str(R.string.txt_switch_to_fav), "Echo", "Bravo", "Alpha"), labels(sw));
    }

    // ---- helpers ----

    /** Installs the first n APPS and uses them oldest first (Alpha oldest). */
    private static void installAndUse(int n) {
        // Each app is used 10s after the previous one, starting 60s back; with n=3, Alpha is used
        // at now-60000, Bravo at now-50000 and Charlie at now-40000, all in the past.
        long now = System.currentTimeMillis();
        for (int i = 0; i < n; i++) {
            installApp(pkg(i), APPS[i]);
            useApp(pkg(i), now - 60000 + i * 10000);
        }
    }

    private static String pkg(int i) {
        return "org.sample." + APPS[i].toLowerCase();
    }

    private static ComponentName cmp(int i) {
        // j7 compares this component with the one that launchedApp reads from a launch intent, so
        // the ".Main" class name has to agree.
        return new ComponentName(pkg(i), pkg(i) + ".Main");
    }

    private static SharedPreferences prefs() {
        // These are the preferences the app reads through SettingsHelper, so an edit here changes
        // what the next load shows.
        return SettingsHelper.getPreferences(app());
    }

    private static String str(int id) {
        return app().getString(id);
    }

    private static int px(int dimen) {
        return app().getResources().getDimensionPixelSize(dimen);
    }

    private static FastAppSwitcher start() {
        FastAppSwitcher sw = TestSupport.startSmallApp();
        // Waits out the first load: at least two items and no item labelled "!" before any test
        // reads the list.
        waitFor(() -> list(sw).getCount() > 1 && !labels(sw).contains("!"));
        return sw;
    }

    private static TwoWayView list(FastAppSwitcher sw) {
        return (TwoWayView) sw.findViewById(R.id.rec_app_view);
    }

    private static List<String> labels(FastAppSwitcher sw) {
        TwoWayView list = list(sw);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Labels come from the adapter's items rather than from row views, so items that are
            // scrolled out of view are still counted.
            out.add(((RecentItem) list.getItemAtPosition(i)).label);
        }
        return out;
    }

    private static void pullToRefresh(FastAppSwitcher sw) {
        try {
            // mListener is a private field of SwipeRefreshLayout; calling its onRefresh directly
            // skips the swipe gesture. If the field is missing, the lookup throws and the test
            // fails.
            java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            SwipeRefreshLayout layout = (SwipeRefreshLayout) sw.findViewById(R.id.rec_app_refresher);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // Wrapping the reflection failure in an AssertionError makes it a test failure instead
            // of a checked exception the tests would have to declare.
            throw new AssertionError(e);
        }
    }

    /** Taps the item labelled so, as the user's finger would: a click on its row view. */
    private static void tap(FastAppSwitcher sw, String label) {
        TwoWayView list = list(sw);
        waitFor(() -> labels(sw).contains(label));
        int pos = labels(sw).indexOf(label);
        // Selecting the position scrolls it into view, so that a row view exists for it.
        list.setSelection(pos);
        waitFor(() -> list.getChildAt(pos - list.getFirstVisiblePosition()) != null);
        // Children are indexed from the first visible position, so position 5 with first visible
        // position 2 is child 3.
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        // This goes through the list's item click listener with the real row view, position and
        // id, as a touch on the row would.
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        // Advances the main looper by 1s so the work that the click posts, such as a reload or a
        // mode change, runs before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void drainStartedActivities() {
        // Each call consumes one queued intent, and the loop stops at the first null, when the
        // queue is empty.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // the window's own start also opens this app's launcher activity
        }
    }

    private static ComponentName launchedApp() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            // Skips intents without a component and components outside the sample packages, such
            // as this app's own; the match it returns is consumed, and null means no sample app
            // was launched.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().startsWith("org.sample.")) {
                return intent.getComponent();
            }
        }
        return null;
    }
}
