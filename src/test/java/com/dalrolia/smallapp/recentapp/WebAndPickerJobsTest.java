/*
 * Robolectric tests that drive the floating window and the settings screens to add web favourites
 * and to pick favourite apps, then check the stored web entries, the shared preferences and the
 * toasts shown. Each test sets its state with installApp and the preferences before opening a
 * window through window(), which records it so closeWindows can destroy it after the test. Web
 * pages are written as local files, and retrieve runs the WebRetrieveActivity that the window or
 * the settings screen asked to start. loadPage then plays the page-load callbacks into the
 * window's web view, so the title and icon it reports reach the store.
 */
package com.dalrolia.smallapp.recentapp;

import static com.dalrolia.smallapp.recentapp.TestSupport.clickPreference;
import static com.dalrolia.smallapp.recentapp.TestSupport.contextMenu;
import static com.dalrolia.smallapp.recentapp.TestSupport.labels;
import static com.dalrolia.smallapp.recentapp.TestSupport.nextActivity;
import static com.dalrolia.smallapp.recentapp.TestSupport.nextStarted;
import static com.dalrolia.smallapp.recentapp.TestSupport.app;
import static com.dalrolia.smallapp.recentapp.TestSupport.installApp;
import static com.dalrolia.smallapp.recentapp.TestSupport.startSmallApp;
import static com.dalrolia.smallapp.recentapp.TestSupport.texts;
import static com.dalrolia.smallapp.recentapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.EditTextPreference;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.dalrolia.smallapp.recentapp.database.WebAppEntry;
import com.dalrolia.smallapp.recentapp.database.WebAppStore;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.activity.FastAppSettingActivity;
import com.dalrolia.smallapp.recentapp.setting.activity.QuickAddActivity;
import com.dalrolia.smallapp.recentapp.web.WebQueueView;
import com.dalrolia.smallapp.recentapp.web.WebRetrieveActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** J11 web favourites and J12 the favourite-app picker, each from where the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class WebAndPickerJobsTest {
    /**
     * Gives each test an empty directory for the pages that page() writes; it is removed after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Every window opened through window(); a window started with startSmallApp directly would not
     * be destroyed in closeWindows.
     */
    private final List<FastAppSwitcher> windows = new ArrayList<>();

    /** Closes the windows as the host does, so their local receivers don't outlive the test. */
    @After
    public void closeWindows() {
        windows.forEach(FastAppSwitcher::onDestroy);
        TestSupport.resetStatics();
    }

    /**
     * Starts the window and records it for teardown, so tests call this instead of startSmallApp.
     */
    private FastAppSwitcher window() {
        FastAppSwitcher switcher = startSmallApp();
        windows.add(switcher);
        return switcher;
    }


    @Test
    public void quickAddWebFavIsCapturedByTheWindowAndListed() throws Exception {
        installApp("org.sample.mail", "Mail");
        // Committed before the window starts, so the window has the mode when it is built.
        prefs().edit().putString("app_modes", "1").commit();
        FastAppSwitcher switcher = window();
        TwoWayView list = (TwoWayView) switcher.findViewById(R.id.rec_app_view);
        // Waiting for an installed app's label means the window has finished its first load before
        // the settings button is pressed.
        waitFor(() -> texts(list).contains("Mail"));

        // In this mode the settings button shows a popup menu, and chooseFromPopup picks the
        // add-web-favourite item from it.
        switcher.findViewById(R.id.manage_setting).performClick();
        chooseFromPopup(R.id.add_web_fav);
        // The popup item asks for a DialogActivity, which the test builds from that intent; the
        // alert dialog read next is the one it shows.
        Robolectric.buildActivity(DialogActivity.class, nextActivity(DialogActivity.class)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The file's own title is "news.html", but loadPage reports "Daily News", so the stored
        // title must come from the web view callback.
        String url = page("news.html");
        ((EditText) dialog.findViewById(R.id.add_web_fav)).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The condition is already true, so the step exists only for the work waitFor does before
        // its first check: here the OK press's queued work.
        waitFor(() -> true);

        // The OK press asked for WebRetrieveActivity; running it makes the window start loading
        // the page in its web view cacher.
        retrieve(nextActivity(WebRetrieveActivity.class));
        loadPage(switcher, url, "Daily News");
        // the window is minimized while the dialog is up, so its list is read from the adapter
        waitFor(() -> labels(list).contains("Daily News"));
        // Column 1 must hold the title from the callback, and both image columns must be filled
        // after the favicon callback.
        WebAppEntry stored = webApps().get(0);
        assertEquals("Daily News", stored.getColumnValue(1));
        assertNotNull(stored.getImage(2));
        assertNotNull(stored.getImage(3));
        assertTrue(ShadowToast.showedToast(app().getString(R.string.txt_web_retrieve_help_done, url)));
    }

    @Test
    public void webItemOpensItsUrlAndItsMenuRecapturesAndRemovesIt() throws Exception {
        String url = page("shop.html");
        // The favourite is stored before any window exists, through an ACTION_SEND intent carrying
        // the URL as text.
        retrieve(new Intent(app(), WebRetrieveActivity.class).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url));
        prefs().edit().putString("app_modes", "1").commit();
        FastAppSwitcher switcher = window();
        TwoWayView list = (TwoWayView) switcher.findViewById(R.id.rec_app_view);
        // No title has been received yet, so the item is labelled with the URL itself.
        waitFor(() -> texts(list).contains(url));
        int pos = labels(list).indexOf(url);

        // pos is an adapter position, while getChildAt takes an index among the attached children;
        // with pos 3 and first visible position 1, child 2 is clicked.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
        // A tap on a web item must open its address through an ACTION_VIEW intent.
        Intent view = nextStarted(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals(url, view.getDataString());

        // The refresh entry starts a new retrieval, and the title "Shop" then replaces the URL as
        // the label.
        contextMenu(list, url, app().getString(R.string.txt_refresh_web));
        retrieve(nextActivity(WebRetrieveActivity.class));
        loadPage(switcher, url, "Shop");
        waitFor(() -> texts(list).contains("Shop"));

        // Unsetting the favourite must remove it from both the list and the store.
        contextMenu(list, "Shop", app().getString(R.string.txt_app_unset_as_fav));
        waitFor(() -> !texts(list).contains("Shop"));
        assertTrue(webApps().isEmpty());
    }

    @Test
    public void addWebFavPreferenceRejectsBadUrlsAndTheFourthPageWithoutPro() throws Exception {
        Activity settings = openFavScreen();
        // A malformed scheme gives the invalid-URL toast and stores nothing.
        enterWebFav(settings, "htp:/not-an-address");
        waitFor(() -> ShadowToast.showedToast(app().getString(R.string.txt_web_app_url_invalid)));
        assertTrue(webApps().isEmpty());

        // No pro purchase is recorded in this test, so the fourth valid page must be refused with
        // the limit toast, leaving three entries.
        for (int i = 1; i <= 4; i++) {
            enterWebFav(settings, page("p" + i + ".html"));
        }
        waitFor(() -> ShadowToast.showedToast(app().getString(R.string.txt_web_app_limited)));
        assertEquals(3, webApps().size());
        assertEquals("http://", prefs().getString("add_web_fav", null));

        // a page already stored is still accepted at the limit
        String first = page("p1.html");
        enterWebFav(settings, first);
        // p1 is already stored, so at the limit it is accepted again with the set-as-favourite
        // toast and adds no row.
        waitFor(() -> ShadowToast.showedToast(app().getString(R.string.txt_toast_app_set_as_fav, first)));
        assertEquals(3, webApps().size());
    }


    @Test
    public void quickAddPickFavAppsChecksAndUnchecksFavourites() {
        installApp("org.sample.mail", "Mail");
        installApp("org.sample.maps", "Maps");
        prefs().edit().putString("app_modes", "1").commit();
        FastAppSwitcher switcher = window();
        TwoWayView window = (TwoWayView) switcher.findViewById(R.id.rec_app_view);
        waitFor(() -> texts(window).contains("Mail"));

        switcher.findViewById(R.id.manage_setting).performClick();
        chooseFromPopup(R.id.pick_fav_apps);
        // The pick-favourite-apps item asks for QuickAddActivity, which the test builds from that
        // intent.
        Intent quick = nextActivity(QuickAddActivity.class);
        Activity activity = Robolectric.buildActivity(QuickAddActivity.class, quick).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(() -> texts(list).containsAll(List.of("Mail", "Maps")));

        // Each row click toggles the app in fav_apps, stored as package/launcher-class: Maps in,
        // then Mail in, then Maps out leaves only Mail.
        clickRow(list, "Maps");
        assertEquals(Set.of("org.sample.maps/org.sample.maps.Main"), prefs().getStringSet("fav_apps", null));
        clickRow(list, "Mail");
        clickRow(list, "Maps");
        assertEquals(Set.of("org.sample.mail/org.sample.mail.Main"), prefs().getStringSet("fav_apps", null));

        CheckBox onlyFav = (CheckBox) activity.findViewById(R.id.only_view_fav);
        // Each click flips only_view_fav; the opposite defaults in the reads make an unwritten key
        // fail both asserts.
        onlyFav.performClick();
        assertTrue(prefs().getBoolean("only_view_fav", false));
        onlyFav.performClick();
        assertFalse(prefs().getBoolean("only_view_fav", true));
    }

    @Test
    public void favAppsPreferenceListsInstalledAppsWithTheirChecks() {
        installApp("org.sample.notes", "Notes");
        installApp("org.sample.maps", "Maps");
        // Notes is a favourite before the screen opens, so its row must start checked and the Maps
        // row unchecked.
        prefs().edit().putStringSet("fav_apps", Set.of("org.sample.notes/org.sample.notes.Main")).commit();
        Activity settings = openFavScreen();
        clickPreference(settings, "fav_apps");
        // Clicking the fav_apps preference shows the picker inside the settings activity; the
        // only_view_fav box marks that it is in place.
        waitFor(() -> settings.findViewById(R.id.only_view_fav) != null);
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        waitFor(() -> texts(list).containsAll(List.of("Notes", "Maps")));
        assertTrue(((CheckBox) row(list, "Notes").findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) row(list, "Maps").findViewById(R.id.checkbox)).isChecked());

        clickRow(list, "Notes");
        // Unchecking the last favourite leaves an empty set, not a removed key.
        assertTrue(prefs().getStringSet("fav_apps", null).isEmpty());
    }


    private static SharedPreferences prefs() {
        // Read through SettingsHelper, the same preferences the app uses.
        return SettingsHelper.getPreferences(app());
    }

    private static List<WebAppEntry> webApps() {
        // The tests read this as every stored web favourite, as the size and emptiness asserts
        // show.
        return WebAppStore.getInstance(app()).queryWebApps(null, null);
    }

    /** A page written by the test; its address is a file: URL. */
    private String page(String name) throws Exception {
        // The page title is the file name, and the address returned is a file: URL in the test's
        // temporary folder.
        File file = new File(folder.getRoot(), name);
        Files.writeString(file.toPath(), "<html><head><title>" + name + "</title></head><body>page</body></html>");
        return file.toURI().toURL().toExternalForm();
    }

    private static void retrieve(Intent intent) {
        // setup takes the activity through create, start and resume, and the idle step then lets
        // its queued work run.
        Robolectric.buildActivity(WebRetrieveActivity.class, intent).setup();
        waitFor(() -> true);
    }

    private static void chooseFromPopup(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup must be showing, meaning the settings button really opened it.
        assertTrue(shadowOf(popup).isShowing());
        // Calls the popup's listener directly with the item of that id, as a tap on the item
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    /** The window's web view, after it reported the page load to the clients the app registered. */
    private static WebQueueView loadPage(FastAppSwitcher switcher, String url, String title) {
        ViewGroup cacher = (ViewGroup) switcher.findViewById(R.id.webview_cacher);
        // The cacher gets its web view only once a retrieval has started, so this waits for that
        // child.
        waitFor(() -> cacher.getChildCount() > 0);
        WebQueueView web = (WebQueueView) cacher.getChildAt(0);
        // The web view must already have been told to load the address being captured.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // A 16x16 red bitmap serves as the page icon, so a non-null image reaches the store.
        Bitmap favicon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        favicon.eraseColor(Color.RED);
        // Callbacks in the order a web view reports a load: start, partial progress, title, icon,
        // full progress, finish.
        client.onPageStarted(web, url, null);
        chrome.onProgressChanged(web, 30);
        chrome.onReceivedTitle(web, title);
        chrome.onReceivedIcon(web, favicon);
        chrome.onProgressChanged(web, 100);
        client.onPageFinished(web, url);
        return web;
    }

    private static Activity openFavScreen() {
        // The favourites preferences sit on a sub-screen, opened by clicking screen_fav_apps;
        // later lookups go through the returned activity.
        Activity settings = Robolectric.buildActivity(FastAppSettingActivity.class).setup().get();
        clickPreference(settings, "screen_fav_apps");
        return settings;
    }

    /** Types the address into the add_web_fav preference's dialog, presses OK, runs the activity it starts. */
    private static void enterWebFav(Activity settings, String url) {
        ((EditTextPreference) clickPreference(settings, "add_web_fav")).getEditText().setText(url);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // Pressing OK asks for WebRetrieveActivity, which is run here so each entry is finished
        // before the next.
        retrieve(nextActivity(WebRetrieveActivity.class));
    }

    private static View row(ListView list, String label) {
        // The scan below has no bound; it relies on the label being on an attached child once
        // waitFor returns.
        waitFor(() -> texts(list).contains(label));
        for (int i = 0; ; i++) {
            if (texts(list.getChildAt(i)).contains(label)) {
                return list.getChildAt(i);
            }
        }
    }

    private static void clickRow(ListView list, String label) {
        View row = row(list, label);
        // The adapter position is the first visible position plus the row's index among the
        // children.
        int pos = list.getFirstVisiblePosition() + list.indexOfChild(row);
        list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        waitFor(() -> true);
    }
}
