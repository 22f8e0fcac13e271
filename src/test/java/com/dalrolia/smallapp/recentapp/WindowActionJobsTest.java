/*
 * Robolectric tests for the window's item context menu, the switch item that heads the list, the
 * minimize, pin and settings buttons, BACK, and minimizing after focus loss. start() installs
 * three apps with fixed usage times, reports only Mail as running, commits the preferences, then
 * starts the window and gives it input focus. Touches are sent as real MotionEvents held past the
 * long-press timeout, and idle advances the main looper's clock so delayed work runs on time.
 * reloaded wraps any action that refreshes the list and waits for the adapter's change notice,
 * after which the tests check preferences, started intents, toasts and the drawables shown.
 */
package com.dalrolia.smallapp.recentapp;

import static com.dalrolia.smallapp.recentapp.TestSupport.app;
import static com.dalrolia.smallapp.recentapp.TestSupport.installApp;
import static com.dalrolia.smallapp.recentapp.TestSupport.texts;
import static com.dalrolia.smallapp.recentapp.TestSupport.useApp;
import static com.dalrolia.smallapp.recentapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.dalrolia.debug.BillingHelper;
import com.dalrolia.smallapp.recentapp.database.AppUsageDao;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.activity.CustomIconActivity;
import com.dalrolia.smallapp.recentapp.setting.activity.FastAppSettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The window's item menu, switch item, buttons, BACK and focus (J8, J9, J10). */
@RunWith(RobolectricTestRunner.class)
public class WindowActionJobsTest {

    /**
     * Every component in these tests is this package plus ".Main".
     */
    private static final String MAIL = "org.sample.mail";

    @After
    public void tearDown() {
        // Only statics are reset; the windows started here are not destroyed.
        TestSupport.resetStatics();
    }

    private static SharedPreferences prefs() {
        return SettingsHelper.getPreferences(app());
    }

    /** Three used apps (Mail oldest, Notes newest), Mail running; the top-app checker off. */
    private static FastAppSwitcher start(String appModes) {
        // One reference time for all three uses fixes the order: Mail 30 s ago, Maps 20 s ago,
        // Notes 10 s ago.
        long now = System.currentTimeMillis();
        installApp(MAIL, "Mail");
        installApp("org.sample.maps", "Maps");
        installApp("org.sample.notes", "Notes");
        useApp(MAIL, now - 30000);
        useApp("org.sample.maps", now - 20000);
        useApp("org.sample.notes", now - 10000);
        // Only Mail is running, which is why "Close background apps" is offered for Mail and not
        // for Maps.
        shadowOf(app().getSystemService(ActivityManager.class)).setProcesses(
                List.of(new ActivityManager.RunningAppProcessInfo(MAIL, 4242, new String[]{MAIL})));
        // Committed before the window starts, so it reads them at creation.
        prefs().edit().putString("app_modes", appModes).putInt("automatic_interval", 0)
                .putBoolean("lp_nvr_ac", false).commit();
        FastAppSwitcher switcher = TestSupport.startSmallApp();
        // child only scans attached children, so this also waits until Mail's view is laid out.
        waitFor(() -> child(list(switcher), "Mail") != null);
        // Tests begin from a focused window, so a later focus(false) is a real change from
        // focused.
        focus(switcher, true);
        return switcher;
    }

    /** The device gives the window input focus, or takes it away. */
    private static void focus(FastAppSwitcher switcher, boolean hasFocus) {
        ((ShadowViewRootImpl) Shadow.extract(switcher.getBaseViewer().getViewRootImpl())).callWindowFocusChanged(hasFocus);
        // Runs what the focus change posted without moving the clock.
        idle(0);
    }

    private static TwoWayView list(FastAppSwitcher switcher) {
        return (TwoWayView) switcher.findViewById(R.id.rec_app_view);
    }

    private static View child(TwoWayView list, String text) {
        // Returns null when no attached child shows the text, which the wait in start relies on.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Runs the action and waits until the list has been reloaded. */
    private static void reloaded(FastAppSwitcher switcher, Runnable action) {
        // A one-element array, so the anonymous observer can count changes.
        int[] changes = {0};
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        };
        // Registered before the action runs, so a change made during it is counted.
        list(switcher).getAdapter().registerDataSetObserver(observer);
        action.run();
        waitFor(() -> changes[0] > 0);
        // Unregistered at once, so later actions don't count toward this wait.
        list(switcher).getAdapter().unregisterDataSetObserver(observer);
        // Lets the work posted after the reload, such as toasts, run; it moves the clock on by one
        // second.
        idle(1000);
    }

    /** A finger held on the item past the long-press timeout. */
    private static void longPress(TwoWayView list, View item) {
        // The midpoint of the item's visible part; clipping by the list size keeps a partly hidden
        // item's touch inside the list, e.g. left 300, right 500, width 400 gives x 350.
        float x = (item.getLeft() + Math.min(item.getRight(), list.getWidth())) / 2f;
        float y = (item.getTop() + Math.min(item.getBottom(), list.getHeight())) / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger stays down past the tap and long-press timeouts, plus 100 ms, so the long
        // press fires before the ACTION_UP.
        idle(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        // The UP reuses the DOWN time, so both events belong to one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    /** Long-presses the item, taps the entry in the context menu shown (null: closes it); returns its entries. */
    private static List<String> menu(FastAppSwitcher switcher, String label, String entry) {
        // Cleared first, so the latest dialog can only be the menu this press opened.
        ShadowAlertDialog.reset();
        longPress(list(switcher), child(list(switcher), label));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no context menu", menu);
        List<String> titles = new ArrayList<>();
        Adapter adapter = shadowOf(menu).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The entries are read back from the menu adapter's MenuItems, in the order shown.
            titles.add(String.valueOf(((MenuItem) adapter.getItem(i)).getTitle()));
        }
        if (entry == null) {
            menu.dismiss();
        } else {
            // Clicks the entry by its position among the titles read above.
            shadowOf(menu).clickOnItem(titles.indexOf(entry));
        }
        idle(0);
        return titles;
    }

    /** The switch item leads the list (not reversed); each of its actions reloads it. */
    private static void tapSwitch(FastAppSwitcher switcher) {
        // Child 0 is the switch item because the list is not reversed.
        reloaded(switcher, () -> tap(list(switcher), list(switcher).getChildAt(0)));
    }

    private static void longPressSwitch(FastAppSwitcher switcher) {
        reloaded(switcher, () -> longPress(list(switcher), list(switcher).getChildAt(0)));
    }

    /** The latest toast, once one starting with the prefix has shown. */
    private static String toast(String prefix) {
        // String.valueOf turns a missing toast into "null"; with a prefix such as "Closed" the
        // wait lasts until that toast has shown.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void itemMenuEntriesEachAct() {
        // Recorded before the window starts; the wait below holds until the app has written
        // pro_license.
        BillingHelper.recordPurchaseForTest("pro_version");
        prefs().edit().putBoolean("only_view_fav", true).putString("order_fav_apps", "1").commit();
        FastAppSwitcher switcher = start("2");
        waitFor(() -> prefs().getBoolean("pro_license", false));
        // an icon pack chosen while the window runs (a pack's own appfilter is J16's)
        installApp("org.sample.iconpack", "Pack");
        prefs().edit().putString("cust_icon_pack", "org.sample.iconpack/org.sample.iconpack.Main").commit();
        // a tap counts Mail's use, so "reset usage" is offered
        reloaded(switcher, () -> tap(list(switcher), child(list(switcher), "Mail")));
        // The tap launched Mail; clearing that means the next started activity is the one a menu
        // entry asks for.
        shadowOf(app()).clearNextStartedActivities();
        // With a null entry the menu is only read and dismissed.
        assertEquals(List.of("App info", "Pick a custom icon", "Add to favorites", "Close background apps",
                "Reset usage count"), menu(switcher, "Mail", null));

        menu(switcher, "Mail", "App info");
        Intent info = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        // App info opens the system details screen for Mail's package URI.
        assertEquals("package:" + MAIL, info.getDataString());

        menu(switcher, "Mail", "Pick a custom icon");
        Intent icon = shadowOf(app()).getNextStartedActivity();
        assertEquals(CustomIconActivity.class.getName(), icon.getComponent().getClassName());
        // The custom icon screen receives Mail's launcher component in the COM_EXT extra.
        assertEquals(new ComponentName(MAIL, MAIL + ".Main"), icon.getParcelableExtra("COM_EXT"));

        reloaded(switcher, () -> menu(switcher, "Mail", "Add to favorites"));
        assertEquals("Mail added to favorites", toast(""));
        assertEquals(Set.of(MAIL + "/" + MAIL + ".Main"), prefs().getStringSet("fav_apps", null));
        // Once added, the same menu position reads "Remove from favorites", and using it toggles
        // Mail back out.
        reloaded(switcher, () -> menu(switcher, "Mail", "Remove from favorites"));
        assertEquals("Mail removed from favorites", toast(""));
        // Removing the last favourite leaves an empty set, not a missing key.
        assertEquals(Set.of(), prefs().getStringSet("fav_apps", null));

        menu(switcher, "Mail", "Close background apps");
        // Mail is the only running process, so the toast names only Mail.
        assertEquals("Closed in the background: Mail", toast("Closed"));

        reloaded(switcher, () -> menu(switcher, "Mail", "Reset usage count"));
        assertEquals("Usage count of Mail reset", toast(""));
        // After the reset no usage row may remain in AppUsageDao.
        assertTrue(AppUsageDao.create(app()).queryEntries(null, null).isEmpty());
    }

    /** Recent-only mode has no favourite entry; "kill" is offered for a running app only. */
    @Test
    public void itemMenuOffersOnlyTheEntriesThatApply() {
        prefs().edit().putBoolean("only_view_fav", true).commit();
        FastAppSwitcher switcher = start("0");
        // Mode "0" has no favourite entry; running Mail gets the close entry, while Maps, not
        // running, gets only App info.
        assertEquals(List.of("App info", "Close background apps"), menu(switcher, "Mail", null));
        assertEquals(List.of("App info"), menu(switcher, "Maps", null));
    }

    /** Mail loses its launcher activity while its menu is open: its favourite entry then changes nothing. */
    @Test
    public void favouriteEntryOfAnAppNoLongerLaunchableChangesNothing() {
        prefs().edit().putBoolean("only_view_fav", true).commit();
        FastAppSwitcher switcher = start("2");
        // The menu is opened by hand so the launcher activity can be removed while it is still
        // showing.
        ShadowAlertDialog.reset();
        longPress(list(switcher), child(list(switcher), "Mail"));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Index 1 must be the favourite entry before it is clicked by position.
        assertEquals("Add to favorites", String.valueOf(((MenuItem) shadowOf(menu).getAdapter().getItem(1)).getTitle()));
        shadowOf(app().getPackageManager()).removeActivity(new ComponentName(MAIL, MAIL + ".Main"));
        shadowOf(menu).clickOnItem(1);
        idle(0);
        // The Set.of() default makes a missing key read as empty too, so either way nothing was
        // added.
        assertEquals(Set.of(), prefs().getStringSet("fav_apps", Set.of()));
    }

    @Test
    public void switchItemFlipsModesAndLongPressActs() {
        FastAppSwitcher switcher = start("2");
        // A tap on the switch item leaves recent mode for favourites and names the new mode in a
        // toast.
        tapSwitch(switcher);
        assertFalse(switcher.isRecentMode());
        assertEquals("Favorite apps", toast(""));

        // favourites: each long-press steps the order and names it
        longPressSwitch(switcher);
        // The long press moved order_fav_apps to "1", named "By use count".
        assertEquals("1", prefs().getString("order_fav_apps", null));
        assertEquals("By use count", toast(""));

        tapSwitch(switcher);
        assertTrue(switcher.isRecentMode());
        assertEquals("Recent apps", toast(""));

        // recent, lc_rec_lclick "2" (default): the app used before the newest one opens
        shadowOf(app()).clearNextStartedActivities();
        longPressSwitch(switcher);
        assertEquals("Opening the previous app", toast(""));
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // Notes is newest, so the previous app is Maps, used 20 s ago.
        assertEquals(new ComponentName("org.sample.maps", "org.sample.maps.Main"),
                shadowOf(app()).getNextStartedActivity().getComponent());
    }

    /** "1" closes every unpinned app; the order steps wrap from the last value to the first. */
    @Test
    public void switchItemLongPressKillsAllAndOrderWraps() {
        prefs().edit().putString("lc_rec_lclick", "1").putString("order_fav_apps", "3").commit();
        FastAppSwitcher switcher = start("2");
        // With lc_rec_lclick "1" the long press closes every unpinned app; the toast counts three.
        longPressSwitch(switcher);
        assertEquals("Closed in the background: 3 Apps", toast("Closed"));

        // The tap moves to favourites first, so the next long press steps the order, from "3" back
        // to "0".
        tapSwitch(switcher);
        longPressSwitch(switcher);
        assertEquals("0", prefs().getString("order_fav_apps", null));
        assertEquals("By name", toast(""));
    }

    @Test
    public void windowButtonsBackAndFocus() {
        // Two seconds, as the focus-loss timing below uses.
        prefs().edit().putInt("auto_minimize_delay", 2).commit();
        FastAppSwitcher switcher = start("0");
        View minimize = switcher.findViewById(R.id.minimize_btn);
        View pin = switcher.findViewById(R.id.pin_up_btn);

        // A long click on the button shows its name as a toast.
        minimize.performLongClick();
        idle(0);
        assertEquals("Minimize", toast(""));

        // Each pin click flips auto_minimize_on_blur and swaps the pin icon; the opposite defaults
        // make an unwritten key fail.
        pin.performClick();
        assertFalse(prefs().getBoolean("auto_minimize_on_blur", true));
        assertEquals(R.drawable.ic_pin_down, shownRes(switcher, R.id.pin_up_btn));
        pin.performClick();
        assertTrue(prefs().getBoolean("auto_minimize_on_blur", false));
        assertEquals(R.drawable.ic_pin_up, shownRes(switcher, R.id.pin_up_btn));

        // In mode "0" the settings button starts FastAppSettingActivity directly, with no popup.
        switcher.findViewById(R.id.manage_setting).performClick();
        assertEquals(FastAppSettingActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        minimize.performClick();
        assertTrue(minimized(switcher));
        // In recent mode the minimized thumbnail shows the launcher icon; in favourites it shows
        // the fav icon.
        assertEquals(R.drawable.ic_launcher, shownRes(switcher, R.id.mini_thumb_fast));
        // Restored after each minimize, so the next step starts from a shown window.
        switcher.restore();

        View root = switcher.getBaseViewer().getRootView();
        // A full BACK press, DOWN then UP, at the window root minimizes it.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(minimized(switcher));
        switcher.restore();

        // focus lost: minimized once auto_minimize_delay (2 s) has passed
        focus(switcher, false);
        // At 1900 ms the 2 s delay has not passed; 200 ms later, at 2100 ms, it has.
        idle(1900);
        assertFalse(minimized(switcher));
        idle(200);
        assertTrue(minimized(switcher));
        switcher.restore();

        // focus back in time: no minimize
        focus(switcher, true);
        focus(switcher, false);
        idle(1000);
        focus(switcher, true);
        idle(3000);
        assertFalse(minimized(switcher));
    }

    /** Landscape (refresh button), mode "2": settings gives the quick-add popup; favourites' thumbnail. */
    @Test
    public void refreshQuickAddAndFavouritesThumbnail() {
        // Landscape places the refresh button; Clock is used only after the window has loaded, so
        // it shows only after a refresh.
        prefs().edit().putBoolean("vertical_mode", false).commit();
        FastAppSwitcher switcher = start("2");
        installApp("org.sample.clock", "Clock");
        useApp("org.sample.clock", System.currentTimeMillis() - 5000);
        reloaded(switcher, () -> switcher.findViewById(R.id.rec_app_refresher).performClick());
        assertTrue(texts(list(switcher)).contains("Clock"));

        switcher.findViewById(R.id.manage_setting).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // In mode "2" the settings button shows a popup whose first item is in the quick_add
        // group, and nothing is started.
        assertEquals(R.id.quick_add, popup.getMenu().getItem(0).getGroupId());
        assertNull(shadowOf(app()).getNextStartedActivity());
        popup.dismiss();

        tapSwitch(switcher);
        switcher.findViewById(R.id.minimize_btn).performClick();
        assertTrue(minimized(switcher));
        // After the switch to favourites the minimized thumbnail shows the fav icon.
        assertEquals(R.drawable.ic_fav, shownRes(switcher, R.id.mini_thumb_fast));
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due by then; idle(0) runs
        // only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static int shownRes(FastAppSwitcher switcher, int id) {
        // The resource id the shown drawable was created from.
        return shadowOf(((ImageView) switcher.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean minimized(FastAppSwitcher switcher) {
        // Minimized means both: the main view hidden and the small thumbnail shown.
        return !switcher.getBaseViewer().isShown() && switcher.findViewById(R.id.mini_thumb_fast).isShown();
    }

    /** A tap on the item, as the list reports it. */
    private static void tap(TwoWayView list, View item) {
        // Finds the item's adapter position and reports the click as the list itself would.
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }
}
