/*
 * Hosts the app's settings screen. It holds a fragment back stack rooted at the MAIN
 * SettingFragment, a toolbar menu for rating the app and buying the pro license, and a floating
 * button that starts the app switcher. While started, it listens for local refresh broadcasts
 * through RefreshReceiver and uses refreshSettings to re-sync the attached preference fragments
 * and the pro menu item. It handles runtime permission results for contacts (request code 5) and
 * phone calls (request code 6), and passes activity results to ProLicenseManager's billing helper.
 * On Lollipop and later it asks for usage access on each start until the user accepts that prompt.
 */
package com.dalrolia.smallapp.recentapp.setting.activity;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.dalrolia.debug.BillingHelper;
import com.dalrolia.debug.ColorUtils;
import com.dalrolia.debug.DialogUtils;
import com.dalrolia.debug.Logger;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.fragments.IconFragment;
import com.dalrolia.smallapp.recentapp.setting.fragments.SettingFragment;
import com.dalrolia.smallapp.recentapp.setting.fragments.ShortcutFragment;
import com.dalrolia.smallapp.recentapp.setting.fragments.StartupPrefsFragment;
import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;
import com.dalrolia.smallapp.recentapp.util.ProLicenseManager;

public class FastAppSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created once per activity instance. It is registered in onStart and unregistered in onStop.
     */
    private final BroadcastReceiver refreshReceiver = new RefreshReceiver(this);
    private Toolbar toolbar;
    private FloatingActionButton floatingButton;

    @Override
    protected void onNewIntent(final Intent intent) {
        Logger.debug("LC: onNewIntent()");
        if (intent != null) {
            // A PERMISSION_REQUEST extra naming CALL_PHONE requests that permission only if it is
            // not yet granted. Request code 6 routes the answer to the phone branch of
            // onRequestPermissionsResult. onStart also passes getIntent() here, so the extra takes
            // effect on a normal launch as well as on a new intent.
            if ("android.permission.CALL_PHONE".equals(intent.getStringExtra("PERMISSION_REQUEST"))) {
                final int permissionCheck = ActivityCompat.checkSelfPermission(this, "android.permission.CALL_PHONE");
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{"android.permission.CALL_PHONE"},
                            6);
                }
            }
        }
    }

    /**
     * Asks each settings fragment that is currently attached, found by its tag, to update its
     * preference states. It then hides the pro menu item once pro_license is true. It is called
     * from onStart, from onCreateOptionsMenu, and by RefreshReceiver on a purchase-state
     * broadcast.
     */
    final void refreshSettings() {
        final SettingFragment mainHeaderFragment = (SettingFragment) getFragmentManager().findFragmentByTag("MAIN");
        if (mainHeaderFragment != null) {
            mainHeaderFragment.updatePreferenceStates();
        }

        final StartupPrefsFragment startupSettingFragment = (StartupPrefsFragment) getFragmentManager().findFragmentByTag("screen_startup");
        if (startupSettingFragment != null) {
            startupSettingFragment.updatePreferenceStates();
        }

        final IconFragment iconSettingFragment = (IconFragment) getFragmentManager().findFragmentByTag("screen_icon");
        if (iconSettingFragment != null) {
            iconSettingFragment.updatePreferenceStates();
        }

        final SharedPreferences pref = SettingsHelper.getPreferences(getApplicationContext());
        final boolean isPurchased = pref.getBoolean(
                "pro_license", false);
        // Before the menu is inflated, findItem finds nothing and this step is skipped.
        // onCreateOptionsMenu runs refreshSettings again after inflating, so the item's visibility
        // still gets set.
        final MenuItem proItem = toolbar.getMenu().findItem(R.id.pro_shortcut);
        if (proItem != null) {
            proItem.setVisible(!isPurchased);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.debug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing helper sees each result first. If there is no helper, or it returns false,
        // the result goes to the normal handling. Every path ends with
        // ProLicenseManager.dispose().
        final BillingHelper iabUtil = ProLicenseManager.getHelper();

        if (iabUtil == null) {
            super.onActivityResult(requestCode, resultCode, data);
            ProLicenseManager.dispose();
            return;
        }
        if (!iabUtil.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.debug("onActivityResult handled by IABUtil.");
        }
        ProLicenseManager.dispose();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.shortcut, menu);

        // MULTIPLY with black turns the opaque parts of each icon black and keeps the icon's
        // alpha. refreshSettings then sets the pro item's visibility on the newly inflated menu.
        MenuItem item = menu.findItem(R.id.rating_shortcut);
        if (item != null) {
            item.getIcon().setColorFilter(ColorUtils.getCompatColor(getResources(), android.R.color.black), PorterDuff.Mode.MULTIPLY);
        }
        item = menu.findItem(R.id.pro_shortcut);
        if (item != null) {
            item.getIcon().setColorFilter(ColorUtils.getCompatColor(getResources(), android.R.color.black), PorterDuff.Mode.MULTIPLY);
        }
        refreshSettings();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // 5: read contacts, 6: call phone
        if (requestCode == 5) {
            //some single permission is just 1-element array.
            if (grantResults.length > 0) {
                // Only the first result is checked, which fits these one-permission requests. Once
                // READ_CONTACTS is granted, the ShortcutFragment tagged shortcut_apps, if it is
                // attached, continues with createShortcut.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.debug("PERM: Granted");
                    final Fragment shortcutAppsFragment = getFragmentManager().findFragmentByTag("shortcut_apps");
                    if (shortcutAppsFragment != null && (shortcutAppsFragment instanceof ShortcutFragment)) {
                        ((ShortcutFragment) shortcutAppsFragment).createShortcut();
                    }
                } else {
                    // After a denial, a false rationale flag means the system will not show the
                    // request dialog again. In that case an explanatory dialog is shown, with
                    // ContactsPermissionListener on its OK button. When the flag is true, nothing
                    // more happens.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        Logger.debug("PERM: Asked Again");
                        DialogUtils.showThreeButtonDialog(this, R.string.api_mm_title, R.string.api_mm_contact, R.drawable.ic_launcher, new ContactsPermissionListener(this), null, null, R.string.api_mm_ok, R.string.api_mm_cancel, -1);
                    } else {
                        Logger.debug("PERM: Not Asked Again");
                    }
                }
            }
        } else {
            if (requestCode == 6) {
                // An empty grantResults array, as happens when the request is interrupted, is
                // ignored for both request codes.
                if (grantResults.length > 0) {
                    // A granted phone permission only shows a toast; nothing is retried here.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        ToastUtil.show(getApplicationContext(), R.string.api_mm_phone_allowed, Toast.LENGTH_SHORT);
                    } else {
                        // The same never-ask-again handling as for contacts, with
                        // PhonePermissionListener on the dialog.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {
                            DialogUtils.showThreeButtonDialog(this, R.string.api_mm_title, R.string.api_mm_phone, R.drawable.ic_launcher, new PhonePermissionListener(this), null, null, R.string.api_mm_ok, R.string.api_mm_cancel, -1);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every item returns true, handled or not, so no item selection reaches the superclass
        // handling.
        switch (item.getItemId()) {
            case R.id.rating_shortcut: {
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    // No app on the device takes store links.
                    ToastUtil.show(this, R.string.fail_open_app, Toast.LENGTH_SHORT);
                }
                break;
            }
            case R.id.pro_shortcut: {
                // Any activity result from this flow is handled in onActivityResult through
                // ProLicenseManager.getHelper().
                ProLicenseManager.setupFromActivity(this);
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity_layout);
        toolbar = (Toolbar) findViewById(R.id.base_toolbar);
        setSupportActionBar(toolbar);

        final SettingFragment mainHeaderFragment = new SettingFragment();
        final FragmentManager fragmentManager = getFragmentManager();
        // The root fragment is added only on a first create; after recreation the FragmentManager
        // restores MAIN and any screens above it. MAIN goes on the back stack, so the root holds
        // exactly one entry, which onBackPressed relies on.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(R.id.base_content, mainHeaderFragment, "MAIN").addToBackStack("SETTING").commit();
        }

        floatingButton = (FloatingActionButton) findViewById(R.id.float_button);
        floatingButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // When only the MAIN entry is left, popping it would empty the content area, so super
        // closes the activity instead. Deeper entries are popped one at a time.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Broadcasts sent while the screen is stopped are missed. The refreshSettings call in
        // onStart picks up any purchase-state change made in the meantime.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();

        final IntentFilter intentFilter = new IntentFilter();
        // These three actions are exactly the ones RefreshReceiver switches on.
        intentFilter.addAction("com.dalrolia.recentapp.REFRESH_AUTO_MIN");
        intentFilter.addAction("com.dalrolia.recentapp.REFRESH_PURCHASE_STATE");
        intentFilter.addAction("com.dalrolia.recentapp.REFRESH_FAV_ORDER");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(refreshReceiver, intentFilter);

        refreshSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final SharedPreferences pref = SettingsHelper.getPreferences(getApplicationContext());
            // lp_nvr_ac defaults to true, and only UsageAccessListener sets it to false. The
            // prompt therefore comes back on each start until the user takes its settings button;
            // the other button leaves the flag unchanged.
            final boolean askPerm = pref.getBoolean("lp_nvr_ac", true);
            if (askPerm) {
                DialogUtils.showTwoButtonDialog(
                        this
                        , R.string.lollipop_recent_stat_title
                        , R.string.lollipop_recent_stat_content
                        , R.drawable.ic_launcher, new UsageAccessListener(this), new DismissListener(this));
            }
        }
        // Runs the PERMISSION_REQUEST check for the launching intent on every start.
        onNewIntent(getIntent());
    }

    @Override
    public void onClick(final View v) {
        if (v == floatingButton) {
            RecentAppsUtil.startFastAppSwitcher(getApplicationContext());
        }
    }
}
