/*
 * Robolectric tests that drive the settings activity as a user does, by tapping preference rows.
 * They check that each change reaches a running small app window through local broadcasts, and
 * that each reset dialog empties its store. setUp installs two apps with staggered usage times,
 * starts the settings activity, and records every action listed in ACTIONS into sent. The helpers
 * depend on call order: open taps a sub-screen row and waits until that screen is resumed with a
 * list adapter, click then finds a row by key, and press answers the latest dialog.
 */
package com.dalrolia.smallapp.recentapp;

import static com.dalrolia.smallapp.recentapp.TestSupport.app;
import static com.dalrolia.smallapp.recentapp.TestSupport.installApp;
import static com.dalrolia.smallapp.recentapp.TestSupport.startSmallApp;
import static com.dalrolia.smallapp.recentapp.TestSupport.texts;
import static com.dalrolia.smallapp.recentapp.TestSupport.useApp;
import static com.dalrolia.smallapp.recentapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalrolia.smallapp.recentapp.database.AppUsageDao;
import com.dalrolia.smallapp.recentapp.database.BaseStore;
import com.dalrolia.smallapp.recentapp.database.CustomIconDao;
import com.dalrolia.smallapp.recentapp.database.CustomIconEntry;
import com.dalrolia.smallapp.recentapp.database.ShortcutEntry;
import com.dalrolia.smallapp.recentapp.database.ShortcutStore;
import com.dalrolia.smallapp.recentapp.database.WebAppEntry;
import com.dalrolia.smallapp.recentapp.database.WebAppStore;
import com.dalrolia.smallapp.recentapp.model.SwitchItem;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.activity.FastAppSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** J3 (preference changes reach the running window) and J15 (the four resets). */
@RunWith(RobolectricTestRunner.class)
public class PreferenceJobsTest {
    /**
     * The recorder listens only for these six actions, so a test that asserts on any other action
     * has to add it here first.
     */
    private static final String[] ACTIONS = {
            "com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST", "com.dalrolia.smallapp.recentapp.REFRESH_INSTALLED",
            "com.dalrolia.smallapp.recentapp.REFRESH_PIN", "com.dalrolia.smallapp.REFRESH_BG",
            "com.dalrolia.smallapp.ADJUST_SIZE", "com.dalrolia.smallapp.RESTART_APP"};
    /**
     * Filled by the recorder on the main thread; reset clears it before each tap, so only that
     * reset's broadcasts are checked.
     */
    private final List<String> sent = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent.getAction());
        }
    };
    /**
     * Each started switcher is kept here so that tearDown calls onDestroy on it, including the one
     * restarted in the vertical mode test.
     */
    private final List<FastAppSwitcher> switchers = new ArrayList<>();
    private FastAppSettingActivity settings;

    @Before
    public void setUp() {
        // Mail was used 20 s ago and Maps 10 s ago, so Maps is the more recent of the two.
        long now = System.currentTimeMillis();
        installApp("org.sample.mail", "Mail");
        installApp("org.sample.maps", "Maps");
        useApp("org.sample.mail", now - 20000);
        useApp("org.sample.maps", now - 10000);
        // Committed before buildActivity, so the settings activity is created with this value
        // already stored.
        SettingsHelper.getPreferences(app()).edit().putBoolean("lp_nvr_ac", false).commit();
        settings = Robolectric.buildActivity(FastAppSettingActivity.class).setup().get();
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        // The receiver goes on the application's LocalBroadcastManager, the same singleton the
        // app's senders get from any of their contexts.
        LocalBroadcastManager.getInstance(app()).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() throws Exception {
        for (FastAppSwitcher switcher : switchers) {
            switcher.onDestroy();
        }
        TestSupport.resetStatics();
    }

    // ---- J3 ----

    @Test
    public void compactModeResizesTheWindow() {
        FastAppSwitcher switcher = smallApp();
        // The window starts at the default portrait width; the compact width is then waited for,
        // because the resize follows delivery of the broadcast.
        assertEquals(px(R.dimen.default_width_portrait), switcher.getWindow().getAttributes().width);
        click(open("screen_orient"), "compact_mode");
        waitFor(() -> switcher.getWindow().getAttributes().width == px(R.dimen.compact_width_portrait));
        assertTrue(sent.contains("com.dalrolia.smallapp.ADJUST_SIZE"));
    }

    @Test
    public void blackOrWhiteRecoloursTheBackground() {
        FastAppSwitcher switcher = smallApp();
        // Colours are ARGB, so 0x80FFFFFF is half-transparent white and 0x80000000 is
        // half-transparent black once black_or_white is turned on.
        assertEquals(0x80FFFFFF, backgroundColour(switcher));
        click(open("screen_orient"), "black_or_white");
        waitFor(() -> backgroundColour(switcher) == 0x80000000);
    }

    @Test
    public void autoHideCheckboxAndPinButtonFollowEachOther() {
        FastAppSwitcher switcher = smallApp();
        ImageButton pin = (ImageButton) switcher.findViewById(R.id.pin_up_btn);
        PreferenceFragment autoHide = open("screen_autohide");
        CheckBoxPreference box = (CheckBoxPreference) autoHide.findPreference("auto_minimize_on_blur");
        // Auto-hide starts checked while the pin shows its pin-down description; each side is then
        // flipped from the other, and the test checks that the other follows.
        assertTrue(box.isChecked());
        assertEquals(str(R.string.txt_pin_down), pin.getContentDescription());

        click(autoHide, "auto_minimize_on_blur");
        waitFor(() -> str(R.string.txt_pin_up).equals(pin.getContentDescription()));

        pin.performClick();
        waitFor(box::isChecked);
        assertEquals(str(R.string.txt_pin_down), pin.getContentDescription());
    }

    @Test
    public void iconOnLauncherHidesTheLauncherAndRescansInstalledApps() {
        // Stored before startSmallApp, so the window is created in this mode.
        SettingsHelper.getPreferences(app()).edit().putString("app_modes", "1").commit();
        FastAppSwitcher switcher = smallApp();
        waitFor(() -> texts(switcher.getBaseViewer()).contains("Maps"));
        // Notes is installed after the first list has been built, so seeing it appear later proves
        // the list was scanned again.
        installApp("org.sample.notes", "Notes");
        click(open("screen_icon"), "icon_on_launcher");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app(), LauncherActivity.class)));
        waitFor(() -> texts(switcher.getBaseViewer()).contains("Notes"));
        assertTrue(sent.contains("com.dalrolia.smallapp.recentapp.REFRESH_INSTALLED"));
    }

    @Test
    public void verticalModeRestartsTheSmallAppInLandscape() {
        FastAppSwitcher switcher = smallApp();
        click(open("screen_orient"), "vertical_mode");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(switcher).isStoppedBySelf());
        // Advancing the clock by 600 ms lets delayed work fire; since no activity is started, the
        // restart must go directly to a new small app.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertNull("no restart prompt", shadowOf(app()).getNextStartedActivity());
        FastAppSwitcher restarted = TestSupport.startRequestedSmallApp();
        switchers.add(restarted);
        assertTrue(restarted.findViewById(R.id.rec_app_refresher) instanceof ImageButton);
    }

    @Test
    public void otherKeysRefreshTheList() {
        FastAppSwitcher switcher = smallApp();
        TwoWayView list = (TwoWayView) switcher.findViewById(R.id.rec_app_view);
        // Waits for more than two items with a SwitchItem first; after reverse_list, a SwitchItem
        // at the end shows that the order flipped.
        waitFor(() -> list.getCount() > 2 && list.getItemAtPosition(0) instanceof SwitchItem);
        click(open("screen_recent_apps"), "reverse_list");
        waitFor(() -> list.getItemAtPosition(list.getCount() - 1) instanceof SwitchItem);
        assertTrue(sent.contains("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST"));
    }

    @Test
    public void favouritesOrderFollowsTheSwitchItemLongPress() {
        FastAppSwitcher switcher = smallApp();
        TwoWayView list = (TwoWayView) switcher.findViewById(R.id.rec_app_view);
        waitFor(() -> list.getChildCount() > 2 && list.getItemAtPosition(0) instanceof SwitchItem);
        // Clicking the leading SwitchItem leaves recent mode; the favourites order preference then
        // reads "0".
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitFor(() -> !switcher.isRecentMode() && list.getChildCount() > 0);
        ListPreference order = (ListPreference) open("screen_fav_apps").findPreference("order_fav_apps");
        assertEquals("0", order.getValue());

        // A long press on the first item changes the order to "1" and shows a toast with the label
        // at index 1 of fav_order_method_label.
        list.getChildAt(0).performLongClick();
        waitFor(() -> "1".equals(order.getValue()));
        assertEquals(app().getResources().getStringArray(R.array.fav_order_method_label)[1],
                ShadowToast.getTextOfLatestToast());
    }

    // ---- J15 ----

    @Test
    public void eachResetAsksThenEmptiesItsStoreRefreshesAndToasts() throws Exception {
        ComponentName mail = new ComponentName("org.sample.mail", "org.sample.mail.Main");
        CustomIconDao icons = CustomIconDao.create(app());
        // Each of the four stores gets exactly one row, which matches the count of 1 that reset
        // checks before it taps.
        icons.insert(new CustomIconEntry(0, mail, new ComponentName("org.pack", "org.pack.Main"), "mail", false));
        WebAppStore webs = WebAppStore.getInstance(app());
        webs.insert(new WebAppEntry(new URL("file:///sdcard/page.html"), "Page"));
        ShortcutStore shortcuts = ShortcutStore.getInstance(app());
        shortcuts.insert(new ShortcutEntry(new Intent(Intent.ACTION_VIEW), "Shortcut"));
        AppUsageDao usage = AppUsageDao.create(app());
        usage.setManualOrder(mail, 2);

        // "no" leaves the store as it is.
        click(open("screen_fav_apps"), "reset_order_fav");
        // The negative button must close the dialog, leave usage at one row, and show no toast at
        // all.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, usage.count());
        assertNull(ShadowToast.getTextOfLatestToast());

        // These three resets act on screen_fav_apps, which is still shown, so they pass no screen
        // and reset uses current().
        reset("reset_order_fav", usage, R.string.txt_order_fav_apps_reset_success, "DO_REFRESH_APP_LIST");
        reset("reset_web_fav", webs, R.string.txt_web_app_reset_data_finish, "DO_REFRESH_APP_LIST");
        reset("reset_shortcut", shortcuts, R.string.txt_shortcut_reset_data_finish, "DO_REFRESH_APP_LIST");
        // open taps a row on the screen that is shown, so the test goes back to MAIN before it
        // opens screen_icon.
        settings.onBackPressed();
        waitFor(() -> "MAIN".equals(current().getTag()) && current().isResumed());
        // The icon reset sends REFRESH_INSTALLED, while the other three send DO_REFRESH_APP_LIST.
        reset("reset_custom_icon", icons, R.string.txt_reset_all_icon_success, "REFRESH_INSTALLED", "screen_icon");
    }

    private void reset(String key, BaseStore store, int toast, String action, String... screen) {
        PreferenceFragment shown = screen.length > 0 ? open(screen[0]) : current();
        assertEquals(1, store.count());
        // Cleared here so the broadcast check covers only this reset, not earlier resets or
        // preference changes.
        sent.clear();
        click(shown, key);
        press(DialogInterface.BUTTON_POSITIVE);
        // Waiting on the toast text covers asynchronous resets such as ResetAllIconsTask, whose
        // toast is posted to the main looper after its background work.
        waitFor(() -> str(toast).equals(ShadowToast.getTextOfLatestToast()));
        // The key is the failure message, so a wrong count names the reset that failed.
        assertEquals(key, 0, store.count());
        // The message joins the key with the recorded actions, showing what did arrive when the
        // expected one is missing.
        assertTrue(key + " " + sent, sent.contains("com.dalrolia.smallapp.recentapp." + action));
    }

    // ---- helpers ----

    private FastAppSwitcher smallApp() {
        FastAppSwitcher switcher = startSmallApp();
        switchers.add(switcher);
        return switcher;
    }

    private static void press(int button) {
        // Takes whichever alert dialog was shown last, so each press has to follow the click that
        // opened its dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("confirm dialog", dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private PreferenceFragment current() {
        // Preference screens are swapped into base_content, and each fragment's tag equals its
        // screen key.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.base_content);
    }

    /** Taps the sub-screen's row on the shown screen and waits until that screen is shown. */
    private PreferenceFragment open(String screenKey) {
        click(current(), screenKey);
        // A screen counts as shown only when it is tagged with the key, resumed, and its list has
        // an adapter, because click reads rows from that adapter.
        waitFor(() -> current() != null && screenKey.equals(current().getTag()) && current().isResumed()
                && current().getView() != null
                && ((ListView) current().getView().findViewById(android.R.id.list)).getAdapter() != null);
        return current();
    }

    /** Taps the preference's row in the screen's list, as the user does. */
    private static void click(PreferenceFragment screen, String key) {
        ListView list = (ListView) screen.getView().findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by preference key; a position becomes a child index by subtracting the
        // first visible position, so position 7 with 3 first visible is child 4.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(row, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + key);
    }

    private static int backgroundColour(FastAppSwitcher switcher) {
        LayerDrawable background = (LayerDrawable) switcher.getBaseViewer().getRootView().getBackground();
        // Reads the colour of the background_base layer inside the root view's LayerDrawable
        // background; both casts depend on that structure.
        return ((GradientDrawable) background.findDrawableByLayerId(R.id.background_base)).getColor().getDefaultColor();
    }

    private static int px(int dimen) {
        // Converts a dimension resource to whole pixels for comparison with window attribute
        // widths.
        return app().getResources().getDimensionPixelSize(dimen);
    }

    private static String str(int res) {
        return app().getString(res);
    }
}
