/*
 * Hosts one settings fragment, chosen by the caller, inside a dialog-themed activity. The caller
 * puts the fragment's class in EXTRA_INTENT: ShortcutFragment or FavAppsFragment, added under the
 * tag DIALOG. The activity closes from its OK button, and after the contacts permission is granted
 * or denied in the shortcut flow.
 */
package com.dalrolia.smallapp.recentapp.setting.activity;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.dalrolia.debug.DialogUtils;
import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.fragments.FavAppsFragment;
import com.dalrolia.smallapp.recentapp.setting.fragments.ShortcutFragment;

import java.io.Serializable;

public class QuickAddActivity extends AppCompatActivity implements View.OnClickListener {

    private Button okButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences pref = SettingsHelper.getPreferences(getApplicationContext());
        final boolean isBlackTheme = pref.getBoolean("black_or_white", false);
        // The theme must be set before setContentView so the layout inflates with it.
        // black_or_white set to true picks the dark dialog style.
        setTheme(isBlackTheme ? R.style.DialogMaterialDark : R.style.DialogMaterialLight);
        final Intent intent = getIntent();
        setContentView(R.layout.quick_layout);
        if (savedInstanceState == null) {
            final FragmentManager fragmentManager = getFragmentManager();
            // The extra holds a Class object, compared by identity. Any other value, or no extra
            // at all, leaves base_content empty. On recreation nothing is added, because the
            // FragmentManager restores the DIALOG fragment.
            final Serializable fragClass =
                    intent.getSerializableExtra(Intent.EXTRA_INTENT);
            if (ShortcutFragment.class == fragClass) {
                final ShortcutFragment fragment = new ShortcutFragment();
                fragmentManager.beginTransaction().replace(R.id.base_content, fragment, "DIALOG").commit();
            } else {
                final Serializable fragClass02 =
                        intent.getSerializableExtra(Intent.EXTRA_INTENT);
                if (FavAppsFragment.class == fragClass02) {
                    final FavAppsFragment fragment = new FavAppsFragment();
                    fragmentManager.beginTransaction().replace(R.id.base_content, fragment, "DIALOG").commit();
                }
            }


        }

        okButton = (Button) findViewById(R.id.btn_ok);
        // A missing btn_ok is tolerated: okButton stays null and onClick never matches it.
        if (okButton != null) {
            okButton.setOnClickListener(this);
        }

    }

    @Override
    public void onClick(final View v) {
        if (v == okButton) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // 5: read contacts
        if (requestCode == 5) {
            //some single permission is just 1-element array.
            if (grantResults.length > 0) {
                // Once READ_CONTACTS is granted, the DIALOG fragment calls createShortcut if it is
                // a ShortcutFragment, and the activity then closes either way.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.debug("PERM: Granted");
                    final Fragment shortcutAppsFragment = getFragmentManager().findFragmentByTag("DIALOG");
                    if (shortcutAppsFragment != null && (shortcutAppsFragment instanceof ShortcutFragment)) {
                        ((ShortcutFragment) shortcutAppsFragment).createShortcut();
                    }
                    finish();
                } else {
                    // When the system will no longer ask, the explanatory dialog is shown, with
                    // QuickAddPermissionListener on OK and FinishClickListener on cancel;
                    // otherwise the activity just closes. An empty grantResults array leaves it
                    // open.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                        Logger.debug("PERM: Asked Again");
                        DialogUtils.showThreeButtonDialog(this, R.string.api_mm_title, R.string.api_mm_contact, R.drawable.ic_launcher, new QuickAddPermissionListener(this), new FinishClickListener(this), null, R.string.api_mm_ok, R.string.api_mm_cancel, -1);
                    } else {
                        finish();
                    }
                }
            }
        }
    }
}
