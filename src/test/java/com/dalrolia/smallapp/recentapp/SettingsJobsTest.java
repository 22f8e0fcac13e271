/*
 * Robolectric tests that drive the launcher and the settings activity the way a user would. The
 * launcher writes every default, revokes the pro keys and hands over to the settings screen. In
 * the settings screen the main fragment opens sub-screens by tag and back returns to it, and the
 * toolbar menu starts a purchase or the rating page. A stored flag decides whether a usage-access
 * dialog appears on start. The helpers share the app's SharedPreferences and run the paused main
 * looper after every simulated tap, so posted fragment transactions, dialogs and toasts exist
 * before the assertions read them.
 */
package com.dalrolia.smallapp.recentapp;

import static com.dalrolia.smallapp.recentapp.TestSupport.app;
import static com.dalrolia.smallapp.recentapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalrolia.debug.BillingHelper;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.activity.FastAppSettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The launcher and the settings screen: defaults and licence, sub-screens, pro purchase, usage-access reminder, rating. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private static final String[] PRO_KEYS = {"startup_at_boot", "persist_on_exit", "cust_icon_pack", "replace_navbar"};

    @After
    public void tearDown() {
        // Runs after every test, so that state one test leaves in statics is not seen by the next.
        TestSupport.resetStatics();
    }

    private static SharedPreferences prefs() {
        // Every helper and test reads and writes this one SharedPreferences, so a value committed
        // here is what the activities under test read.
        return SettingsHelper.getPreferences(app());
    }

    private static void idle() {
        // Work posted to the main thread, such as fragment transactions, click handlers and dialog
        // shows, runs only when the paused looper is idled; without this the assertions would see
        // the state from before the click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FastAppSettingActivity openSettings(boolean askUsageAccess) {
        // The flag decides whether the usage-access dialog appears on start; j22 passes true, and
        // the other tests pass false to keep the dialog off the screen. commit writes
        // synchronously, before the activity is built.
        prefs().edit().putBoolean("lp_nvr_ac", askUsageAccess).commit();
        // setup() runs the activity through create, start and resume; the idle afterwards runs
        // what those callbacks posted, such as adding the MAIN fragment.
        FastAppSettingActivity activity = Robolectric.buildActivity(FastAppSettingActivity.class).setup().get();
        idle();
        return activity;
    }

    private static PreferenceFragment shown(FastAppSettingActivity activity, String tag) {
        // The main screen carries the tag "MAIN", and each sub-screen carries the key of the
        // preference that opened it. A fragment that was replaced but kept on the back stack can
        // still be found by its tag, so isResumed is what proves it is the one on screen.
        Fragment f = activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        assertTrue(tag, f.isResumed());
        return (PreferenceFragment) f;
    }

    /** Taps the preference's row in the screen's list, as the user would. */
    private static void click(PreferenceFragment fragment, String key) {
        // PreferenceFragment lists its preferences in android.R.id.list. A row is matched by the
        // identity of its adapter item with the Preference object. performItemClick goes through
        // the list's item-click listener, so the preference's own click handling runs. getView(i,
        // null, list) builds a fresh row, because the row may not be laid out.
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        // Reached when the key is not a row of this fragment, for example when the preference
        // lives on another screen.
        throw new AssertionError("no row for " + key);
    }

    /** Selects the toolbar's menu item, as a tap on it does. */
    private static void menu(FastAppSettingActivity activity, int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.base_toolbar);
        // The toolbar's menu may be filled in after setup, so the helper waits for the item before
        // selecting it. performIdentifierAction returns true only when the menu's callback handled
        // the item.
        waitFor(() -> toolbar.getMenu().findItem(id) != null);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle();
    }

    private static String title(FastAppSettingActivity activity) {
        // the title the toolbar shows
        return String.valueOf(((Toolbar) activity.findViewById(R.id.base_toolbar)).getTitle());
    }

    @Test
    public void j1_launcherWritesDefaultsResetsProKeysAndOpensSettings() {
        // The pro keys and pro_license are seeded as on, so that the test can see the launcher
        // reset them. The wait passes true as the default, so a missing key does not count as
        // reset; the reset happens asynchronously after setup.
        prefs().edit().putBoolean("startup_at_boot", true).putBoolean("persist_on_exit", true)
                .putString("cust_icon_pack", "org.sample.icons").putBoolean("replace_navbar", true)
                .putBoolean("pro_license", true).commit();

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitFor(() -> !prefs().getBoolean("pro_license", true));

        // getAll keeps the stored types, and assertEquals compares them with equals. app_modes
        // must therefore be the String "2", while auto_minimize_delay must be the Integer 3; an
        // Integer 3 would not equal "3".
        Map<String, ?> all = prefs().getAll();
        // one default from each of the seven screens
        assertEquals("2", all.get("app_modes"));
        assertEquals(3, all.get("auto_minimize_delay"));
        assertEquals("0", all.get("order_fav_apps"));
        assertEquals(7, all.get("how_much_recent"));
        assertEquals(true, all.get("icon_on_launcher"));
        assertEquals(128, all.get("trans_level"));
        assertEquals(true, all.get("lp_nvr_ac"));
        assertEquals(false, all.get("startup_at_boot"));
        assertEquals(false, all.get("persist_on_exit"));
        assertEquals("0", all.get("cust_icon_pack"));
        assertEquals(false, all.get("replace_navbar"));
        // The toast shown when the licence check finds no pro purchase.
        assertEquals(app().getString(R.string.txt_purchase_pro_normal), ShadowToast.getTextOfLatestToast());

        // The launcher finishes itself after starting the settings screen; getNextStartedActivity
        // pops the intent it recorded.
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(FastAppSettingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void j2_mainScreenOpensEachSubScreenAndBackReturns() throws Exception {
        FastAppSettingActivity activity = openSettings(false);
        assertNotNull(activity.getSupportActionBar());
        assertEquals(app().getString(R.string.app_name), title(activity));
        PreferenceFragment main = shown(activity, "MAIN");
        // The version_num summary must equal the versionName that PackageManager reports for the
        // app's own package.
        String version = app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionName;
        assertEquals(version, String.valueOf(main.findPreference("version_num").getSummary()));
        // Without a pro licence, this pro-only preference stays disabled.
        assertFalse(main.findPreference("replace_navbar").isEnabled());

        // Each pair holds a key on the main screen, which is also the tag of the fragment it
        // opens, and the toolbar title that fragment must show.
        String[][] screens = {
                {"screen_startup", app().getString(R.string.txt_startup_at_boot_title)},
                {"screen_autohide", app().getString(R.string.txt_auto_hide_menu)},
                {"screen_recent_apps", app().getString(R.string.txt_recent_apps)},
                {"screen_fav_apps", app().getString(R.string.txt_fav_apps)},
                {"screen_icon", app().getString(R.string.txt_background_icon_menu)},
                {"screen_orient", app().getString(R.string.txt_orientation_menu)},
        };
        for (String[] screen : screens) {
            click(shown(activity, "MAIN"), screen[0]);
            PreferenceFragment sub = shown(activity, screen[0]);
            assertEquals(screen[0], screen[1], title(activity));
            if (screen[0].equals("screen_startup")) {
                assertFalse(sub.findPreference("startup_at_boot").isEnabled());
                assertFalse(sub.findPreference("persist_on_exit").isEnabled());
            } else if (screen[0].equals("screen_icon")) {
                assertFalse(sub.findPreference("cust_icon_pack").isEnabled());
            }
            // Back pops the sub-screen's transaction, and the idle lets the pop run. MAIN is then
            // resumed, the sub fragment is gone by tag, the title is restored and the activity
            // keeps running, because the back stack consumed the press.
            activity.onBackPressed();
            idle();
            shown(activity, "MAIN");
            assertNull(activity.getFragmentManager().findFragmentByTag(screen[0]));
            assertEquals(app().getString(R.string.app_name), title(activity));
            assertFalse(activity.isFinishing());
        }
        // Once the back stack is empty, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void j17_proMenuAndPurchasePreferenceFailUnpaidAndKeepProLocked() {
        FastAppSettingActivity activity = openSettings(false);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.base_toolbar);
        // Both the menu shortcut and the purchase preference start a purchase, and with no
        // recorded purchase both end with the fail toast. The toast is reset in between so the
        // second wait cannot pass on the first toast.
        String fail = app().getString(R.string.txt_purchase_pro_fail);

        menu(activity, R.id.pro_shortcut);
        waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();

        click(shown(activity, "MAIN"), "purchase_pro");
        waitFor(() -> fail.equals(ShadowToast.getTextOfLatestToast()));

        // After two failed purchases nothing is unlocked: no licence, the pro preference is still
        // disabled, and the purchase entry and menu item are still offered.
        PreferenceFragment main = shown(activity, "MAIN");
        assertFalse(prefs().getBoolean("pro_license", false));
        assertFalse(main.findPreference("replace_navbar").isEnabled());
        assertTrue(main.findPreference("purchase_pro").isEnabled());
        assertTrue(toolbar.getMenu().findItem(R.id.pro_shortcut).isVisible());
    }

    @Test
    public void j17_aRecordedPurchaseUnlocksTheShownScreenThroughTheBroadcast() {
        FastAppSettingActivity activity = openSettings(false);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.base_toolbar);
        // With a purchase recorded, the menu path stores pro_license. The MAIN fragment already on
        // screen enables its pro preference without being rebuilt, which is why the test waits on
        // that fragment's state rather than reopening it.
        BillingHelper.recordPurchaseForTest("pro_version");

        menu(activity, R.id.pro_shortcut);
        PreferenceFragment main = shown(activity, "MAIN");
        waitFor(() -> main.findPreference("replace_navbar").isEnabled());
        assertEquals(app().getString(R.string.txt_purchase_pro_success), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("pro_license", false));
        // Once bought, the purchase entry is disabled, shows the done summary, and the toolbar
        // hides the pro shortcut.
        assertFalse(main.findPreference("purchase_pro").isEnabled());
        assertEquals(app().getString(R.string.txt_purchase_pro_summary_done),
                String.valueOf(main.findPreference("purchase_pro").getSummary()));
        assertFalse(toolbar.getMenu().findItem(R.id.pro_shortcut).isVisible());
    }

    @Test
    public void j22_usageAccessDialogYesOpensSettingsAndStopsAsking() {
        openSettings(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(R.string.lollipop_recent_stat_title),
                String.valueOf(shadowOf(dialog).getTitle()));

        // The positive button opens the system usage-access settings and clears lp_nvr_ac.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, next.getAction());
        assertFalse(prefs().getBoolean("lp_nvr_ac", true));

        // A second settings activity is built with the flag now false. A new dialog would become
        // the latest one, so assertSame proves none was shown.
        Robolectric.buildActivity(FastAppSettingActivity.class).setup();
        idle();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void j23_ratingMenuOpensTheStorePage() {
        FastAppSettingActivity activity = openSettings(false);
        // The rating item opens an ACTION_VIEW intent with the store URI for the app's own
        // package.
        menu(activity, R.id.rating_shortcut);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("market://details?id=" + app().getPackageName(), next.getDataString());

        // no app takes store links: a failure toast, and the screen stays
        shadowOf(app()).checkActivities(true);
        menu(activity, R.id.rating_shortcut);
        waitFor(() -> app().getString(R.string.fail_open_app).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
