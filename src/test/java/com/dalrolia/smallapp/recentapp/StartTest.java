/*
 * Tests the first run from end to end. Three launchable apps are installed, with foreground use
 * recorded ten seconds apart. The launcher activity must finish after starting the settings
 * screen, and that screen is built from the exact intent the launcher sent. The screen's floating
 * button then records a service start, which TestSupport runs as the service host would. The texts
 * of both screens are printed, and the small app's window must show every installed label.
 */
package com.dalrolia.smallapp.recentapp;

import static com.dalrolia.smallapp.recentapp.TestSupport.app;
import static com.dalrolia.smallapp.recentapp.TestSupport.installApp;
import static com.dalrolia.smallapp.recentapp.TestSupport.texts;
import static com.dalrolia.smallapp.recentapp.TestSupport.useApp;
import static com.dalrolia.smallapp.recentapp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dalrolia.smallapp.recentapp.setting.activity.FastAppSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The app's start as the README runs it: the launcher opens the settings screen, whose floating
 * button starts the small app in its host; each screen's texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensSettingsAndFloatingButtonShowsTheSmallAppList() {
        // A single clock reading anchors all the usage times, so the events land 30, 20 and 10
        // seconds before now in a fixed order, with Notes the most recent.
        long now = System.currentTimeMillis();
        installApp("org.sample.mail", "Mail");
        installApp("org.sample.maps", "Maps");
        installApp("org.sample.notes", "Notes");
        useApp("org.sample.mail", now - 30000);
        useApp("org.sample.maps", now - 20000);
        useApp("org.sample.notes", now - 10000);

        // setup() runs create, start and resume in one call. The launcher must already be
        // finishing when it returns, because its only job is to forward to the settings screen.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        assertTrue(launcher.get().isFinishing());
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(FastAppSettingActivity.class.getName(), next.getComponent().getClassName());

        // Building from the captured intent, rather than a fresh one, passes on any extras the
        // launcher put on it.
        FastAppSettingActivity settings = Robolectric.buildActivity(FastAppSettingActivity.class, next).setup().get();
        View decor = settings.getWindow().getDecorView();
        // The screen fills after setup returns, so the test polls the looper; the threshold
        // matches the size assertion at the end.
        waitFor(() -> texts(decor).size() > 3);
        List<String> settingsTexts = texts(decor);
        System.out.println("== Settings screen: " + settings.getSupportActionBar().getTitle());
        settingsTexts.forEach(t -> System.out.println("  " + t));

        settings.findViewById(R.id.float_button).performClick();
        // The click only records a service start in the shadow application. startRequestedSmallApp
        // consumes that intent and runs the service's create and start command.
        FastAppSwitcher switcher = TestSupport.startRequestedSmallApp();
        TwoWayView list = (TwoWayView) switcher.findViewById(R.id.rec_app_view);
        // The window's list is filled asynchronously, so the texts are read only once more than
        // three rows exist as child views.
        waitFor(() -> list.getChildCount() > 3);
        List<String> windowTexts = texts(switcher.getBaseViewer());
        System.out.println("== Small app window (list of " + list.getCount() + " items)");
        windowTexts.forEach(t -> System.out.println("  " + t));

        assertTrue(settingsTexts.toString(), settingsTexts.size() > 3);
        assertTrue(windowTexts.toString(), windowTexts.containsAll(List.of("Mail", "Maps", "Notes")));
    }
}
