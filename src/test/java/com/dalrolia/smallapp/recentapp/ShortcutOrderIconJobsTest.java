/*
 * Robolectric tests for three user flows: adding shortcuts, ordering favourites by hand, and
 * applying an icon pack with a per-app custom icon. The helpers first build the outside world in
 * the shadow package manager. That world has activities answering ACTION_CREATE_SHORTCUT, and an
 * icon pack packaged with aapt whose Resources are registered for its package. The tests then
 * drive the app's lists by visible label and check two things: the rows stored through
 * ShortcutStore, AppUsageDao and CustomIconDao, and what the small-app window draws. Drawn icons
 * are told apart by the colour of their centre pixel. Lists, permissions and icons settle
 * asynchronously, so most checks go through waitFor.
 */
package com.dalrolia.smallapp.recentapp;

import static com.dalrolia.smallapp.recentapp.TestSupport.clickPreference;
import static com.dalrolia.smallapp.recentapp.TestSupport.contextMenu;
import static com.dalrolia.smallapp.recentapp.TestSupport.labels;
import static com.dalrolia.smallapp.recentapp.TestSupport.nextActivity;
import static com.dalrolia.smallapp.recentapp.TestSupport.prefFragment;
import static com.dalrolia.smallapp.recentapp.TestSupport.app;
import static com.dalrolia.smallapp.recentapp.TestSupport.installApp;
import static com.dalrolia.smallapp.recentapp.TestSupport.startSmallApp;
import static com.dalrolia.smallapp.recentapp.TestSupport.texts;
import static com.dalrolia.smallapp.recentapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dalrolia.debug.BillingHelper;
import com.dalrolia.smallapp.recentapp.database.AppUsageDao;
import com.dalrolia.smallapp.recentapp.database.AppUsageEntry;
import com.dalrolia.smallapp.recentapp.database.CustomIconDao;
import com.dalrolia.smallapp.recentapp.database.CustomIconEntry;
import com.dalrolia.smallapp.recentapp.database.ShortcutEntry;
import com.dalrolia.smallapp.recentapp.database.ShortcutStore;
import com.dalrolia.smallapp.recentapp.model.LabelHolder;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.activity.CustomIconActivity;
import com.dalrolia.smallapp.recentapp.setting.activity.FastAppSettingActivity;
import com.dalrolia.smallapp.recentapp.setting.activity.QuickAddActivity;
import com.dalrolia.smallapp.recentapp.setting.fragments.ShortcutFragment;
import com.dalrolia.smallapp.recentapp.util.ProLicenseManager;
import com.dalrolia.view.ResizableGridView;
import com.mobeta.android.dslv.DragSortListView;
import com.sony.smallapp.SmallAppWindow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** J13 shortcuts, J14 the manual favourite order and J16 icon packs, each from where the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutOrderIconJobsTest {
    /**
     * These are the colours the tests expect at an icon's centre: RED for Mail's icon from the
     * pack, BLUE for the pack's back layer behind Maps, and GREEN after alt_green is picked as a
     * custom icon.
     */
    private static final int RED = Color.rgb(220, 20, 20), GREEN = Color.rgb(20, 200, 40), BLUE = Color.rgb(20, 40, 220);

    @After
    public void tearDown() {
        // Runs after every test, so that state one test leaves in statics is not seen by the next.
        TestSupport.resetStatics();
    }

    // ---- J13 -----------------------------------------------------------------------------

    @Test
    public void quickAddCallShortcutAsksContactsThenIsListedLaunchedAndRemoved() throws Exception {
        // The maker is registered before the window starts, so the shortcut list found later
        // includes it.
        installShortcutMaker("org.sample.dialer", "Direct dial");
        SettingsHelper.getPreferences(app()).edit().putString("app_modes", "1").commit();
        FastAppSwitcher switcher = startSmallApp();
        TwoWayView window = (TwoWayView) switcher.findViewById(R.id.rec_app_view);
        waitFor(() -> window.getCount() > 0);
        switcher.findViewById(R.id.manage_setting).performClick();
        // The popup is not tapped. Its click listener is handed the shortcut_apps item directly,
        // which starts QuickAddActivity.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.shortcut_apps));
        Intent quick = nextActivity(QuickAddActivity.class);
        // QuickAddActivity is told, through EXTRA_INTENT, which fragment class to host; here that
        // is ShortcutFragment.
        assertEquals(ShortcutFragment.class, quick.getSerializableExtra(Intent.EXTRA_INTENT));
        Activity activity = Robolectric.buildActivity(QuickAddActivity.class, quick).setup().get();

        // A call shortcut makes the activity ask for READ_CONTACTS before storing anything. The
        // grant is then delivered by hand through onRequestPermissionsResult, after which the
        // activity finishes and the shortcut is stored.
        ShadowActivity shadow = returnShortcut(activity, "Direct dial", new Intent(Intent.ACTION_CALL, Uri.parse("tel:5551234")), "Call Ann");
        assertEquals(Manifest.permission.READ_CONTACTS, shadow.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(5, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        waitFor(() -> shortcuts().size() == 1);
        // Column 1 of a stored shortcut holds the name the maker returned.
        assertEquals("Call Ann", shortcuts().get(0).getColumnValue(1));
        // Restoring the window is what the test relies on to make the window show the new
        // shortcut.
        switcher.getWindow().setWindowState(SmallAppWindow.WindowState.NORMAL); // the user restores the window
        waitFor(() -> texts(window).contains("Call Ann"));

        // Without the call permission a tap opens the settings screen, which asks for it.
        tap(window, "Call Ann");
        // Without CALL_PHONE, a tap starts the settings activity instead of the call, and that
        // activity requests the permission on start. After the grant, the same tap starts the
        // stored ACTION_CALL intent with its tel: data.
        Intent permit = nextActivity(FastAppSettingActivity.class);
        Activity settings = Robolectric.buildActivity(FastAppSettingActivity.class, permit).setup().get();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(window, "Call Ann");
        Intent launched = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, launched.getAction());
        assertEquals("tel:5551234", launched.getDataString());

        // Unsetting the favourite removes the row from the window and the shortcut from the store.
        contextMenu(window, "Call Ann", app().getString(R.string.txt_app_unset_as_fav));
        waitFor(() -> !texts(window).contains("Call Ann"));
        assertTrue(shortcuts().isEmpty());
    }

    @Test
    public void shortcutAppsPreferenceStoresAnAppShortcutWithoutAskingContacts() throws Exception {
        installShortcutMaker("org.sample.notes", "Note shortcut");
        Activity settings = openScreen("screen_fav_apps");
        clickPreference(settings, "shortcut_apps");
        Intent open = new Intent(Intent.ACTION_VIEW).setComponent(new ComponentName("org.sample.notes", "org.sample.notes.Main"));
        // A component shortcut asks for no permission. Column 0 stores its intent in intent-scheme
        // URI form, and column 1 stores its name.
        ShadowActivity shadow = returnShortcut(settings, "Note shortcut", open, "Today's note");

        waitFor(() -> shortcuts().size() == 1);
        assertEquals("Today's note", shortcuts().get(0).getColumnValue(1));
        assertEquals(open.toUri(Intent.URI_INTENT_SCHEME), shortcuts().get(0).getColumnValue(0));
        assertNull(shadow.getLastRequestedPermission());
        waitFor(() -> app().getString(R.string.add_shortcut_finished).equals(ShadowToast.getTextOfLatestToast()));

        // a shortcut with data but no action is stored too
        returnShortcut(settings, "Note shortcut", new Intent().setData(Uri.parse("https://example.org/today")), "Web note");
        waitFor(() -> shortcuts().size() == 2);

        // the notes app is uninstalled since: a tap on its shortcut toasts the failure
        SettingsHelper.getPreferences(app()).edit().putString("app_modes", "1").commit();
        TwoWayView window = (TwoWayView) startSmallApp().findViewById(R.id.rec_app_view);
        waitFor(() -> texts(window).contains("Today's note"));
        // After the package is removed, checkActivities(true) makes starting its intent throw, and
        // the app answers with the fail toast instead of crashing.
        shadowOf(app().getPackageManager()).removePackage("org.sample.notes");
        shadowOf(app()).checkActivities(true);
        tap(window, "Today's note");
        waitFor(() -> app().getString(R.string.fail_open_app).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void smsShortcutWithContactsRefusedForGoodOffersAppSettingsAndStoresNothing() throws Exception {
        installShortcutMaker("org.sample.sms", "Direct message");
        // The activity is built straight from an intent naming ShortcutFragment, without going
        // through the window.
        Intent quick = new Intent(app(), QuickAddActivity.class).putExtra(Intent.EXTRA_INTENT, ShortcutFragment.class);
        Activity activity = Robolectric.buildActivity(QuickAddActivity.class, quick).setup().get();
        ShadowActivity shadow = returnShortcut(activity, "Direct message", new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550000")), "Text Bob");
        assertEquals(Manifest.permission.READ_CONTACTS, shadow.getLastRequestedPermission().requestedPermissions[0]);

        // When READ_CONTACTS is denied, the activity stays open and shows a dialog. The earlier
        // started intents are cleared, so the next one read is what the dialog's positive button
        // starts.
        activity.onRequestPermissionsResult(5, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(activity.isFinishing());
        shadowOf(app()).clearNextStartedActivities();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent details = shadowOf(app()).getNextStartedActivity();
        // The positive button opens the app-details settings for the app's own package, the
        // activity then finishes, and nothing is stored.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app().getPackageName(), details.getDataString());
        assertTrue(activity.isFinishing());
        assertTrue(shortcuts().isEmpty());
    }

    // ---- J14 -----------------------------------------------------------------------------

    @Test
    public void manualOrderDropIsSavedAndOrdersTheFavourites() {
        installApp("org.sample.alpha", "Alpha");
        installApp("org.sample.bravo", "Bravo");
        installApp("org.sample.charlie", "Charlie");
        Activity settings = openScreen("screen_fav_apps");
        clickPreference(settings, "fav_manual_order");
        // Opening the manual order screen swaps in a DragSortListView under android.R.id.list, so
        // the test waits for that type.
        waitFor(() -> settings.findViewById(android.R.id.list) instanceof DragSortListView);
        DragSortListView list = (DragSortListView) settings.findViewById(android.R.id.list);
        waitFor(() -> texts(list).containsAll(List.of("Alpha", "Bravo", "Charlie")));
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), ours(list));

        // The drop as the list reports it to its listener (a finger drag cannot be replayed here:
        // the list's auto-scroll reposts itself while the paused clock stands still).
        DragSortListView.DropListener listener = ReflectionHelpers.getField(list, "mDropListener");
        // Positions come from the full list, so other installed apps may sit between the three.
        // Moving Alpha to Charlie's slot turns Alpha, Bravo, Charlie into Bravo, Charlie, Alpha.
        listener.drop(position(list, "Alpha"), position(list, "Charlie"));
        assertEquals(List.of("Bravo", "Charlie", "Alpha"), ours(list));
        // After the drop, each app's stored manual order (column 3) equals its new position in the
        // list.
        waitFor(() -> manualOrder("org.sample.alpha") == position(list, "Alpha"));
        assertEquals(position(list, "Bravo"), manualOrder("org.sample.bravo"));
        assertEquals(position(list, "Charlie"), manualOrder("org.sample.charlie"));

        // With order_fav_apps set to "3", the window must list the favourites in the saved manual
        // order.
        SettingsHelper.getPreferences(app()).edit().putString("app_modes", "1").putString("order_fav_apps", "3").commit();
        TwoWayView window = (TwoWayView) startSmallApp().findViewById(R.id.rec_app_view);
        waitFor(() -> ours(window).size() == 3);
        assertEquals(List.of("Bravo", "Charlie", "Alpha"), ours(window));
    }

    // ---- J16 -----------------------------------------------------------------------------

    @Test
    public void iconPackReplacesIconsAndCustomIconIsStoredThenCleared() throws Exception {
        installApp("org.sample.mail", "Mail");
        installApp("org.sample.maps", "Maps");
        ComponentName pack = installIconPack();
        Activity settings = openScreen("screen_icon");
        ListPreference packPref = (ListPreference) prefFragment(settings, "cust_icon_pack").findPreference("cust_icon_pack");
        // The pack list holds the stock entry first and then each installed pack by its label. It
        // stays disabled until the pro licence is present.
        waitFor(() -> packPref.getEntries().length == 2);
        assertEquals(app().getString(R.string.txt_stock_iconpack), packPref.getEntries()[0]);
        assertEquals("Sample Icons", packPref.getEntries()[1]);
        assertFalse(packPref.isEnabled());

        BillingHelper.recordPurchaseForTest("pro_version");
        // Disposing and then setting up the licence manager makes it read the licence again, now
        // that a purchase is recorded; the pack preference then becomes enabled.
        ProLicenseManager.dispose();
        ProLicenseManager.setup(app());
        waitFor(packPref::isEnabled);
        clickPreference(settings, "cust_icon_pack");
        // Picking entry 1 stores the pack's flattened component name as the preference value.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> pack.flattenToString().equals(SettingsHelper.getPreferences(app()).getString("cust_icon_pack", "0")));

        SettingsHelper.getPreferences(app()).edit().putString("app_modes", "1").commit();
        TwoWayView window = (TwoWayView) startSmallApp().findViewById(R.id.rec_app_view);
        // Mail is drawn with the pack's icon, whose centre is RED. Maps is drawn as a
        // LayerDrawable whose icon_pack_back layer is BLUE.
        waitFor(() -> centre(icon(window, "Mail")) == RED);
        waitFor(() -> icon(window, "Maps") instanceof LayerDrawable);
        assertEquals(BLUE, centre(((LayerDrawable) icon(window, "Maps")).findDrawableByLayerId(R.id.icon_pack_back)));

        contextMenu(window, "Mail", app().getString(R.string.txt_pick_custom_icon));
        Intent custom = nextActivity(CustomIconActivity.class);
        Activity picker = Robolectric.buildActivity(CustomIconActivity.class, custom).setup().get();
        // The picker's grid fragment is found by the tag "GRIDVIEW". The test waits until all
        // three items are laid out as children, so getChildAt can reach any of them.
        waitFor(() -> picker.getFragmentManager().findFragmentByTag("GRIDVIEW").getView() instanceof ResizableGridView);
        GridView grid = (GridView) picker.getFragmentManager().findFragmentByTag("GRIDVIEW").getView();
        waitFor(() -> grid.getCount() == 3 && grid.getChildCount() == 3);
        int green = 0;
        // The grid's order is not fixed, so alt_green's position is found by its label.
        while (!"alt_green".equals(((LabelHolder) grid.getItemAtPosition(green)).label)) {
            green++;
        }
        grid.performItemClick(grid.getChildAt(green), green, grid.getItemIdAtPosition(green));
        picker.findViewById(R.id.btn_ok).performClick();
        waitFor(picker::isFinishing);
        // The custom icon is stored per app and per pack; column 3 holds the picked drawable's
        // name.
        CustomIconEntry mail = CustomIconDao.create(app()).findEntry(new ComponentName("org.sample.mail", "org.sample.mail.Main"), pack);
        assertEquals("alt_green", mail.getColumnValue(3));
        waitFor(() -> centre(icon(window, "Mail")) == GREEN);

        // Opening the picker again and cancelling clears Mail's custom icon: the window stops
        // drawing GREEN, and no stored entry keeps alt_green.
        Activity again = Robolectric.buildActivity(CustomIconActivity.class, custom).setup().get();
        again.findViewById(R.id.btn_cancel).performClick();
        waitFor(again::isFinishing);
        waitFor(() -> icon(window, "Mail") != null && centre(icon(window, "Mail")) != GREEN);
        for (CustomIconEntry e : CustomIconDao.create(app()).queryEntries(null, null)) {
            assertFalse("alt_green".equals(e.getColumnValue(3)));
        }
    }

    /** A theme app without xml/appfilter: the window tells so and falls back to the stock icons. */
    @Test
    public void iconPackWithoutAppfilterFallsBackToStock() {
        installApp("org.sample.plain", "Plain theme");
        // The theme app gets the test app's own Resources, which hold no xml/appfilter. It is then
        // stored as the selected pack, with pro already recorded.
        ShadowPackageManager.resources.put("org.sample.plain", app().getResources());
        BillingHelper.recordPurchaseForTest("pro_version");
        SettingsHelper.getPreferences(app()).edit().putString("app_modes", "1")
                .putString("cust_icon_pack", "org.sample.plain/org.sample.plain.Main").commit();
        startSmallApp();
        // On start, the window toasts the failure and resets the pack preference to "0", the stock
        // value.
        waitFor(() -> app().getString(R.string.txt_icon_pack_fail).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "0".equals(SettingsHelper.getPreferences(app()).getString("cust_icon_pack", null)));
    }

    // ---- helpers -------------------------------------------------------------------------

    private static List<ShortcutEntry> shortcuts() {
        return ShortcutStore.getInstance(app()).queryShortcuts(null, null);
    }

    /** An installed app with an activity that answers ACTION_CREATE_SHORTCUT. */
    private static void installShortcutMaker(String pkg, String label) throws Exception {
        // The app gets the label plus " app", so it differs from the maker's label, which is the
        // one returnShortcut searches for.
        installApp(pkg, label + " app");
        ComponentName maker = new ComponentName(pkg, pkg + ".MakeShortcut");
        ActivityInfo info = shadowOf(app().getPackageManager()).addActivityIfNotPresent(maker);
        info.nonLocalizedLabel = label;
        // The maker is exported and given the app's icon. Its filter carries CATEGORY_DEFAULT,
        // because an implicit intent started as an activity resolves only to filters that include
        // that category.
        info.exported = true;
        shadowOf(app().getPackageManager()).addActivityIcon(maker, app().getPackageManager().getApplicationIcon(pkg));
        IntentFilter filter = new IntentFilter(Intent.ACTION_CREATE_SHORTCUT);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(maker, filter);
    }

    /** Picks the maker in the host's shortcut list; the maker answers with the shortcut it made. */
    private static ShadowActivity returnShortcut(Activity host, String maker, Intent target, String name) {
        // The helper waits until the maker's row is listed, then clicks the visible rows showing
        // its label. The click position is absolute, the first visible position plus the child
        // index.
        waitFor(() -> host.findViewById(android.R.id.list) != null && texts(host.findViewById(android.R.id.list)).contains(maker));
        ListView list = (ListView) host.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(maker)) {
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
            }
        }
        ShadowActivity shadow = shadowOf(host);
        // The started-for-result request must be ACTION_CREATE_SHORTCUT and must resolve to the
        // maker. receiveResult then hands back RESULT_OK with the shortcut intent and name, as the
        // maker would.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.getAction());
        assertEquals(maker, app().getPackageManager().resolveActivity(request, 0).loadLabel(app().getPackageManager()).toString());
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, target).putExtra(Intent.EXTRA_SHORTCUT_NAME, name));
        return shadow;
    }

    /** Installs the icon pack as a device has it: a theme app whose resources (built by aapt) hold xml/appfilter. */
    private static ComponentName installIconPack() throws Exception {
        // The pack's manifest and res come from the test resources next to each other. aapt
        // packages them against the framework resources into a temporary apk, so aapt must be on
        // the PATH and framework-res.apk must exist at that path.
        File src = new File(ShortcutOrderIconJobsTest.class.getResource("/iconpack/AndroidManifest.xml").toURI()).getParentFile();
        File apk = File.createTempFile("iconpack", ".apk");
        apk.deleteOnExit();
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", new File(src, "AndroidManifest.xml").getPath(),
                "-S", new File(src, "res").getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", apk.getPath()).redirectErrorStream(true).start();
        String out = new String(aapt.getInputStream().readAllBytes());
        // aapt's combined output becomes the assertion message when it exits with a non-zero code.
        assertEquals(out, 0, aapt.waitFor());
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        String pkg = "org.sample.iconpack";
        installApp(pkg, "Sample Icons");
        // The Resources built over the apk are registered for the pack's package, so a lookup of
        // that package's resources returns the real xml/appfilter.
        ShadowPackageManager.resources.put(pkg, new Resources(assets, app().getResources().getDisplayMetrics(), app().getResources().getConfiguration()));
        ComponentName theme = new ComponentName(pkg, pkg + ".Theme");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(theme).nonLocalizedLabel = "Sample Icons";
        // The app discovers icon packs as activities answering this THEMES action. The returned
        // component is the value the pack preference stores.
        IntentFilter filter = new IntentFilter("org.adw.launcher.THEMES");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(theme, filter);
        return theme;
    }

    /** The icon the window's row for the label shows, or null while the row is not there. */
    private static Drawable icon(TwoWayView list, String label) {
        if (!labels(list).contains(label)) {
            return null;
        }
        int pos = position(list, label);
        // The child index is the position minus the first visible position; a row scrolled out of
        // view yields null.
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        return row == null ? null : ((ImageView) row.findViewById(R.id.appIconPlaceHolder)).getDrawable();
    }

    private static int centre(Drawable d) {
        // A drawable that is not a bitmap, such as a LayerDrawable, yields 0. No colour constant
        // has alpha 0, so 0 never matches any of them.
        if (!(d instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // OR-ing in 0xFF000000 makes the pixel opaque before comparing. A half-transparent red
        // pixel 0x80DC1414 becomes 0xFFDC1414, which equals RED.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) | 0xFF000000;
    }

    /** The test's own apps in the list, in its order. */
    private static List<String> ours(AdapterView<?> list) {
        List<String> out = labels(list);
        // Only the three test apps are kept, in list order, so other installed apps do not affect
        // the comparisons.
        out.retainAll(List.of("Alpha", "Bravo", "Charlie"));
        return out;
    }

    private static long manualOrder(String pkg) {
        for (AppUsageEntry e : AppUsageDao.create(app()).queryEntries(null, null)) {
            // The entry is matched by its flattened component "pkg/pkg.Main", the activity name
            // installApp uses. Column 3 is read back through its string form as a long.
            if ((pkg + "/" + pkg + ".Main").equals(e.getColumnValue(0))) {
                return Long.parseLong(String.valueOf(e.getColumnValue(3)));
            }
        }
        // -1 is never a list position, so a waitFor comparing against it keeps waiting until the
        // entry is stored.
        return -1;
    }

    private static int position(AdapterView<?> list, String label) {
        int pos = labels(list).indexOf(label);
        // Fails with the label in the message when the row is missing, instead of returning -1.
        assertTrue(label + " not listed", pos >= 0);
        return pos;
    }

    private static Activity openScreen(String key) {
        Activity settings = Robolectric.buildActivity(FastAppSettingActivity.class).setup().get();
        // Builds a fresh settings activity and taps the key on its main screen.
        clickPreference(settings, key);
        return settings;
    }

    private static void tap(TwoWayView list, String label) {
        // Clearing the started activities first means getNextStartedActivity afterwards returns
        // only what this tap started.
        shadowOf(app()).clearNextStartedActivities();
        int pos = position(list, label);
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
        waitFor(() -> true);
    }

}
