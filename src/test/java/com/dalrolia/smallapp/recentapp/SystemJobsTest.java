/*
 * Each test plays the system's part for one job. It writes preferences and, where a feature needs
 * it, records a pro purchase. It delivers broadcasts or accessibility events itself, but only
 * after checking that the manifest resolves them to the app's own receiver or service. The app's
 * reactions are then read from Robolectric's shadows (started services and activities, global
 * actions, view visibility) and from a recorder that setUp registers on the local broadcast
 * manager. The main looper moves only when a test idles it, so any delay in the app elapses only
 * inside idle or idleFor.
 */
package com.dalrolia.smallapp.recentapp;

import static com.dalrolia.smallapp.recentapp.TestSupport.app;
import static com.dalrolia.smallapp.recentapp.TestSupport.installApp;
import static com.dalrolia.smallapp.recentapp.TestSupport.texts;
import static com.dalrolia.smallapp.recentapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.LruCache;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageButton;

import com.dalrolia.debug.BillingHelper;
import com.dalrolia.smallapp.recentapp.model.NavItem;
import com.dalrolia.smallapp.recentapp.model.TaggedItem;
import com.dalrolia.smallapp.recentapp.receiver.FastAppExternalReceiver;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.activity.FastAppSettingActivity;
import com.dalrolia.smallapp.recentapp.setting.activity.ShortcutActivity;
import com.dalrolia.smallapp.recentapp.util.NavBarAccessibilityService;
import com.dalrolia.smallapp.recentapp.util.IconPackManager;
import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** J18 boot/package receiver, J19 back/home items, J20 restart, J21 home-screen shortcut, J24 memory trim. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {
    /**
     * Collects every local broadcast the recorder receives, in arrival order. Tests clear it
     * before a step and compare actions() with an exact list, so one extra or missing broadcast
     * fails the check.
     */
    private final List<Intent> local = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            local.add(intent);
        }
    };

    @Before
    public void setUp() {
        // Runs before every test. commit() writes synchronously, so the value is stored before any
        // component of the app starts.
        prefs().edit().putBoolean("lp_nvr_ac", false).commit();
        IntentFilter filter = new IntentFilter("com.dalrolia.smallapp.recentapp.REFRESH_INSTALLED");
        filter.addAction("com.dalrolia.smallapp.MIN_W");
        filter.addAction("com.dalrolia.smallapp.RES_W");
        // Registers on the current singleton. tearDown's resetStatics nulls that singleton, so
        // every test gets a new manager and registrations from earlier tests are gone.
        LocalBroadcastManager.getInstance(app()).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        TestSupport.resetStatics();
    }

    // ---- J18 ----

    @Test
    public void bootStartsTheSmallAppOnlyWhenAskedAndPackageChangesRescan() {
        installApp("org.sample.mail", "Mail");
        // the favourites picker, opened first, fills the in-memory app list; Maps comes after it
        RecentAppsUtil.getInstalledApps(app(), false);
        // Maps is installed after the in-memory list was filled, so the window can show it only if
        // the installed apps are read again later.
        installApp("org.sample.maps", "Maps");
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With startup_at_boot unset, the boot broadcast must not record any service start.
        assertNull("not asked to start at boot", shadowOf(app()).getNextStartedService());

        // Both values are set before the second boot delivery, and with them the receiver records
        // a service start that startRequestedSmallApp then runs.
        prefs().edit().putBoolean("startup_at_boot", true).putString("app_modes", "1").commit();
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        FastAppSwitcher switcher = TestSupport.startRequestedSmallApp();
        waitFor(() -> texts(switcher.getBaseViewer()).containsAll(List.of("Mail", "Maps")));

        // Emptied so that only the refresh broadcasts caused by the two package changes are
        // counted below.
        local.clear();
        installApp("org.sample.notes", "Notes");
        // The package must be installed before the broadcast, so the rescan that follows can find
        // Notes.
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.sample.notes")));
        waitFor(() -> texts(switcher.getBaseViewer()).contains("Notes"));
        // A removal takes the same way (the receiver's filter names both actions).
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.sample.old")));
        // Exactly one REFRESH_INSTALLED per change (one added, one removed), and each one carries
        // the CLEAR_ICON_PACK extra set to true.
        assertEquals(2, local.size());
        for (Intent refresh : local) {
            assertTrue(refresh.getBooleanExtra("com.dalrolia.smallapp.CLEAR_ICON_PACK", false));
        }
    }

    // ---- J19 ----

    @Test
    public void backAndHomeItemsMinimizeActAndRestoreThroughTheAccessibilityService() throws Exception {
        // The nav-bar items take the purchase and replace_navbar; both must be in place before the
        // window starts and builds its list.
        BillingHelper.recordPurchaseForTest("pro_version");
        prefs().edit().putBoolean("replace_navbar", true).commit();
        AccessibilityManager manager = (AccessibilityManager) app().getSystemService(Context.ACCESSIBILITY_SERVICE);
        // While the manager is enabled, the shadow records every event the app sends, and dispatch
        // forwards those events by hand.
        shadowOf(manager).setEnabled(true);
        AccessibilityServiceInfo config = serviceConfig();
        // The service is only created and is never bound. Events reach it solely through dispatch,
        // which calls onAccessibilityEvent directly.
        NavBarAccessibilityService service = Robolectric.buildService(NavBarAccessibilityService.class).create().get();

        FastAppSwitcher switcher = TestSupport.startSmallApp();
        TwoWayView list = (TwoWayView) switcher.findViewById(R.id.rec_app_view);
        // Waits until position 1 holds a NavItem, so positions 0 and 1 are the two items the loop
        // clicks. expected lists their global actions in the same order.
        waitFor(() -> list.getChildCount() >= 2 && list.getItemAtPosition(1) instanceof NavItem);
        // The parent of the base viewer is the view whose visibility shows whether the window is
        // minimized or restored.
        View content = (View) switcher.getBaseViewer().getParent();
        int[] expected = {AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME};
        for (int position = 0; position < 2; position++) {
            local.clear();
            // The index of the first event this click will send, so dispatch forwards only this
            // round's events.
            int from = shadowOf(manager).getSentAccessibilityEvents().size();
            list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
            dispatch(manager, from, config, service);
            assertEquals(List.of("com.dalrolia.smallapp.MIN_W"), actions());
            assertEquals(View.GONE, content.getVisibility());
            // Right after the click the window is minimized, but the action has not run yet. The
            // count still equals position: 0 on the first round, and 1 on the second round, left
            // over from the earlier back action.
            assertEquals(position, shadowOf(service).getGlobalActionsPerformed().size());

            // The action runs only after looper time passes. After the first 100 ms, the list on
            // the second round is [BACK, HOME]. After another 100 ms, RES_W follows MIN_W and the
            // content is visible again.
            idleFor(100);
            assertEquals(expected[position], (int) shadowOf(service).getGlobalActionsPerformed().get(position));
            idleFor(100);
            assertEquals(List.of("com.dalrolia.smallapp.MIN_W", "com.dalrolia.smallapp.RES_W"), actions());
            assertEquals(View.VISIBLE, content.getVisibility());
        }

        // Other clicks (here the pin button) are no nav request: the window stays as it is.
        local.clear();
        // The pin click also sends events, but none asks for navigation. The 300 ms covers the 200
        // ms a full nav cycle took above, so any late minimize or action would have appeared.
        int from = shadowOf(manager).getSentAccessibilityEvents().size();
        switcher.findViewById(R.id.pin_up_btn).performClick();
        dispatch(manager, from, config, service);
        idleFor(300);
        assertTrue(actions().toString(), local.isEmpty());
        assertEquals(2, shadowOf(service).getGlobalActionsPerformed().size());
    }

    // ---- J20 ----

    @Test
    public void closingWithPersistOnExitAsksToRestartYesStartsAgainNoCloses() {
        // persist_on_exit is set, together with the purchase, before the window starts.
        BillingHelper.recordPurchaseForTest("pro_version");
        prefs().edit().putBoolean("persist_on_exit", true).commit();
        ServiceController<FastAppSwitcher> window = startWindow();
        idle();
        // The window closes itself first. destroy then drives onDestroy as the host would. The 600
        // ms of looper time lets the delayed prompt start.
        window.get().finish();
        assertTrue(shadowOf(window.get()).isStoppedBySelf());
        window.destroy();
        idleFor(600);

        // The prompt is a DialogActivity whose intent extras name the restart_ask string. answer()
        // also checks that the dialog shows that same text.
        Intent ask = shadowOf(app()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(1, ask.getIntExtra("DITY", 0));
        assertEquals(R.string.restart_ask, ask.getIntExtra("AEC", 0));

        // The same prompt intent is used for both answers. A positive answer finishes the activity
        // and records a new FastAppSwitcher start, which is consumed here.
        assertTrue(answer(ask, AlertDialog.BUTTON_POSITIVE));
        Intent again = shadowOf(app()).getNextStartedService();
        assertEquals(FastAppSwitcher.class.getName(), again.getComponent().getClassName());

        assertTrue(answer(ask, AlertDialog.BUTTON_NEGATIVE));
        // The earlier start has been consumed, so null proves the negative answer started nothing.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /**
     * The settings activity is set up before the preference changes, and clearing started
     * activities drops whatever it and the window launched. The null check later then sees only
     * activities started after the change.
     */
    @Test
    public void verticalModeChangeRestartsInTheOtherLayoutWithoutPromptEvenWithPersistOnExit() {
        BillingHelper.recordPurchaseForTest("pro_version");
        prefs().edit().putBoolean("persist_on_exit", true).commit();
        ServiceController<FastAppSwitcher> window = startWindow();
        // In this layout the refresher is not an ImageButton, and in the restarted window it is,
        // which shows that the restart switched layouts.
        assertFalse(window.get().findViewById(R.id.rec_app_refresher) instanceof ImageButton);
        Robolectric.buildActivity(FastAppSettingActivity.class).setup();
        idle();
        shadowOf(app()).clearNextStartedActivities();

        // Only the committed change and one idle pass are needed for the window to stop itself;
        // nothing is clicked.
        prefs().edit().putBoolean("vertical_mode", false).commit();
        idle();
        assertTrue(shadowOf(window.get()).isStoppedBySelf());
        window.destroy();
        idleFor(600);

        assertNull("no restart prompt", shadowOf(app()).getNextStartedActivity());
        FastAppSwitcher restarted = TestSupport.startRequestedSmallApp();
        assertTrue(restarted.findViewById(R.id.rec_app_refresher) instanceof ImageButton);
    }

    // ---- J21 ----

    @Test
    public void createShortcutAnswersAShortcutWhoseLaunchStartsTheSmallApp() {
        // The manifest must offer ShortcutActivity to launchers that look for
        // ACTION_CREATE_SHORTCUT.
        List<ResolveInfo> makers = app().getPackageManager()
                .queryIntentActivities(new Intent(Intent.ACTION_CREATE_SHORTCUT), 0);
        assertTrue(makers.stream().anyMatch(r -> ShortcutActivity.class.getName().equals(r.activityInfo.name)));

        ShortcutActivity create = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        // When asked to create, the activity finishes with RESULT_OK and returns the app name plus
        // its own launch intent, and it does not start the small app at that point.
        assertTrue(create.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(create).getResultCode());
        Intent result = shadowOf(create).getResultIntent();
        assertEquals(app().getString(R.string.app_name), result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertNull(shadowOf(app()).getNextStartedService());

        // The shortcut's intent resolves back to ShortcutActivity. Launching it finishes the
        // activity and records the service start that startRequestedSmallApp runs.
        assertEquals(ShortcutActivity.class.getName(), app().getPackageManager().resolveActivity(shortcut, 0).activityInfo.name);
        ShortcutActivity launched = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
        assertTrue(launched.isFinishing());
        FastAppSwitcher switcher = TestSupport.startRequestedSmallApp();
        assertNotNull(switcher.findViewById(R.id.rec_app_view));
    }

    // ---- J24 ----

    @Test
    public void trimMemoryReleasesTheCachesEachLevelNames() throws Exception {
        installApp("org.sample.mail", "Mail");
        FastAppSwitcherApp application = (FastAppSwitcherApp) app();
        ComponentName mail = new ComponentName("org.sample.mail", "org.sample.mail.Main");
        // level -> {recent apps kept, web icons kept, icon-pack ids kept, icon-pack bitmaps kept}
        Object[][] levels = {
                {ComponentCallbacks2.TRIM_MEMORY_BACKGROUND, true, true, true, true},
                {ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE, true, true, true, false},
                {ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, true, false, false, false},
                {ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL, false, false, false, false}};
        // Each round refills all four caches before trimming, so every row is judged from the same
        // full state. For example, RUNNING_LOW keeps the recent apps but empties the web icons and
        // both icon-pack caches, and only RUNNING_CRITICAL also drops the recent apps.
        for (Object[] level : levels) {
            application.addRecentApps(List.of(new TaggedItem(mail, "Mail")));
            application.getIconCache().loadIcon(new TaggedItem(mail, "Mail"), true);
            // Both fields are private to IconPackManager. Field.get returns the manager's own map
            // and cache, so the puts here and the checks after the trim see its live state.
            Map<Object, Object> ids = field(IconPackManager.class, application.getIconPackManager(), "idCache");
            ids.put("mail", 1);
            LruCache<Object, Object> bitmaps = field(IconPackManager.class, application.getIconPackManager(), "iconCache");
            bitmaps.put("mail", new BitmapDrawable(app().getResources(), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));

            application.onTrimMemory((Integer) level[0]);

            String at = "level " + level[0];
            assertEquals(at + " recent apps", level[1], !application.getRecentApps().isEmpty());
            // The assertion treats a non-null result from the call with false as the icon still
            // being in the cache.
            assertEquals(at + " web icons", level[2], application.getIconCache().loadIcon(new TaggedItem(mail, "Mail"), false) != null);
            assertEquals(at + " pack ids", level[3], !ids.isEmpty());
            // The check reads a snapshot, so it does not touch the cache's access order.
            assertEquals(at + " pack bitmaps", level[4], !bitmaps.snapshot().isEmpty());
        }
    }

    // ---- helpers ----

    private static SharedPreferences prefs() {
        // The same preferences the app reads through SettingsHelper, so values written here reach
        // the app's components.
        return SettingsHelper.getPreferences(app());
    }

    private static void idle() {
        // idle() runs only tasks that are already due; idleFor advances the looper clock, so
        // delayed posts come due.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> actions() {
        // Only the actions are compared, so extras and arrival details are ignored.
        return local.stream().map(Intent::getAction).collect(Collectors.toList());
    }

    /** The system's part: hands the broadcast to the receiver the package manager resolves for it. */
    private static void deliver(Intent broadcast) {
        // The receiver is looked up from the manifest, so a missing or duplicate receiver entry
        // fails with the action as the message. onReceive is then called directly, and the looper
        // runs whatever it posted.
        List<ResolveInfo> receivers = app().getPackageManager().queryBroadcastReceivers(broadcast, 0);
        assertEquals(broadcast.getAction(), 1, receivers.size());
        assertEquals(FastAppExternalReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new FastAppExternalReceiver().onReceive(app(), broadcast);
        idle();
    }

    /** Starts the small app as its host does and keeps the host's handle, so the host can close it. */
    private static ServiceController<FastAppSwitcher> startWindow() {
        // startFastAppSwitcher only records the start intent. Building from it then runs create
        // and startCommand with flags 0 and start id 1, and the controller is returned so tests
        // can call destroy.
        RecentAppsUtil.startFastAppSwitcher(app());
        Intent intent = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(FastAppSwitcher.class, intent).create().startCommand(0, 1);
    }

    /** Opens the prompt, presses the button, and tells whether the prompt closed. */
    private static boolean answer(Intent prompt, int button) {
        // setup() shows the dialog, so the latest alert dialog is the prompt. Its message is
        // checked before the button is pressed.
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, prompt).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.restart_ask),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        idle();
        return activity.isFinishing();
    }

    /** The system's part: hands the service each event sent since {@code from} that its config asks for. */
    private static void dispatch(AccessibilityManager manager, int from, AccessibilityServiceInfo config,
            NavBarAccessibilityService service) {
        // Events before from belong to earlier steps and were already handled or skipped.
        List<AccessibilityEvent> sent = shadowOf(manager).getSentAccessibilityEvents();
        for (AccessibilityEvent event : sent.subList(from, sent.size())) {
            // eventTypes is a bit mask, and an event is forwarded only if its type bit is set.
            if ((config.eventTypes & event.getEventType()) != 0) {
                // Each event gets a node built from its source view before delivery, so the
                // service can read the node as it would on a device.
                shadowOf(event).setSourceNode(shadowOf(event).getSourceRoot().createAccessibilityNodeInfo());
                service.onAccessibilityEvent(event);
            }
        }
        idle();
    }

    /** The accessibility config the manifest declares for the service, read as the system reads it. */
    private static AccessibilityServiceInfo serviceConfig() throws Exception {
        Intent bind = new Intent("android.accessibilityservice.AccessibilityService").setPackage(app().getPackageName());
        // GET_META_DATA is needed because the AccessibilityServiceInfo constructor reads the
        // service's config from that meta-data.
        List<ResolveInfo> services = app().getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        assertEquals(NavBarAccessibilityService.class.getName(), services.get(0).serviceInfo.name);
        // The service must be guarded by the bind permission, or the check fails.
        assertEquals("android.permission.BIND_ACCESSIBILITY_SERVICE", services.get(0).serviceInfo.permission);
        return new AccessibilityServiceInfo(services.get(0), app());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on type itself, not inherited ones, and
        // setAccessible lets private fields be read. A wrong T fails with ClassCastException where
        // the result is assigned.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }
}
