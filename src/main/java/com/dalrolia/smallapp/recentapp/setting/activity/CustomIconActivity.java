/*
 * Lets the user pick a replacement icon for one app component from the active icon pack, then
 * either save it or reset that component. The component comes from the COM_EXT extra. An
 * IconPickerFragment tagged GRIDVIEW shows the pack's icons and reports taps here, but only
 * between onStart and onStop, while this activity is its item listener. A tap stores the chosen
 * key in drawableKey and previews it. OK runs SaveIconTask and the cancel button runs
 * ResetIconTask; both read component and drawableKey from this activity when they run, and both
 * finish it when done.
 */
package com.dalrolia.smallapp.recentapp.setting.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.adapter.IconTag;
import com.dalrolia.smallapp.recentapp.model.LabelHolder;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.fragments.IconPickerFragment;
import com.dalrolia.smallapp.recentapp.util.CachedIcon;

public class CustomIconActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * The target component. It is package-visible because SaveIconTask and ResetIconTask read it
     * from their owner while they run.
     */
    ComponentName component;
    /**
     * Label of the picked pack icon, or null until the user taps one. It is saved and restored
     * with the component when the activity is recreated.
     */
    String drawableKey = null;
    private Button okButton;
    private Button cancelButton;
    private ImageView currentIconView;
    private ImageView newIconView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences pref = SettingsHelper.getPreferences(getApplicationContext());
        // While cust_icon_pack is "0", which is also the default when it is unset, the activity
        // finishes at once and only shows a toast; no layout is ever set.
        if (pref.getString("cust_icon_pack", "0").equals("0")) {
            finish();
            ToastUtil.show(getApplicationContext(), R.string.txt_on_stock_pack, Toast.LENGTH_LONG);
        } else {
            final ComponentName extComponentName = getIntent().getParcelableExtra("COM_EXT");
            // Without a COM_EXT component there is nothing to customize, so the activity closes
            // before any view is set.
            if (extComponentName == null) {
                finish();
            } else {
                component = extComponentName;

                setContentView(R.layout.icon_picker_layout);

                final Toolbar mToolbar = (Toolbar) findViewById(R.id.base_toolbar);

                setSupportActionBar(mToolbar);

                // On recreation the FragmentManager restores the GRIDVIEW fragment itself, so the
                // fragment is added only on a first launch. The saved component and picked key
                // then replace the values from the intent.
                if (savedInstanceState != null) {
                    component = ComponentName.unflattenFromString(savedInstanceState.getString("COMP_DRW"));
                    drawableKey = savedInstanceState.getString("BD_DRW");
                } else {
                    final IconPickerFragment iconPickerFragment = new IconPickerFragment();
                    getFragmentManager().beginTransaction().replace(R.id.grid_frame_inner, iconPickerFragment, "GRIDVIEW").commit();
                }

                currentIconView = (ImageView) findViewById(R.id.current_icon_view);
                newIconView = (ImageView) findViewById(R.id.new_icon_view);

                okButton = (Button) findViewById(R.id.btn_ok);
                okButton.setOnClickListener(this);

                cancelButton = (Button) findViewById(R.id.btn_cancel);
                cancelButton.setOnClickListener(this);

                // The current icon comes from the app's icon cache. The preview starts from
                // drawableKey, which is null on a first launch and holds the restored key after
                // recreation. A null drawable from either lookup leaves that view as the layout
                // set it.
                final CachedIcon currentDrawable = ((FastAppSwitcherApp) getApplicationContext()).getIconCache().getCachedIcon(component);
                if (currentDrawable != null) {
                    currentIconView.setImageDrawable(currentDrawable.drawable);
                }
                final BitmapDrawable cachedBtmDrawable = ((FastAppSwitcherApp) getApplicationContext()).getIconPackManager().getIconDrawable(drawableKey, false);
                if (cachedBtmDrawable != null) {
                    newIconView.setImageDrawable(cachedBtmDrawable);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("BD_DRW", drawableKey);
        outState.putString("COMP_DRW", component.flattenToString());
    }

    @SuppressLint("NewApi")
    @Override
    protected void onStop() {
        super.onStop();

        // The listener is detached while the activity is stopped, so the fragment stops reporting
        // taps to it. onStart attaches the current instance again, including a recreated one.
        final IconPickerFragment pickerFragment = (IconPickerFragment) getFragmentManager()
                .findFragmentByTag("GRIDVIEW");
        if (pickerFragment != null) {
            pickerFragment.setItemClickListener(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        final IconPickerFragment pickerFragment = (IconPickerFragment) getFragmentManager()
                .findFragmentByTag("GRIDVIEW");
        if (pickerFragment != null) {
            pickerFragment.setItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        // The preview reuses the drawable already shown in the tapped cell, read through its
        // IconTag. The key saved later is the tapped item's LabelHolder label; nothing about it is
        // derived from the drawable.
        newIconView.setImageDrawable(((IconTag) view.getTag()).iconView.getDrawable());
        drawableKey = ((LabelHolder) parent.getItemAtPosition(position)).label;
    }

    @Override
    public void onClick(final View v) {
        // Both buttons build the same refresh broadcast, with REFRESH_ICON set, and hand it to
        // their task. OK with no icon picked does nothing, and the screen stays open. The cancel
        // button does more than close: through ResetIconTask it deletes this component's custom
        // icon record.
        if (v == okButton || v == cancelButton) {
            final Intent refreshIntent = new Intent("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST");
            refreshIntent.putExtra("com.dalrolia.smallapp.REFRESH_ICON", true);

            if (v == okButton) {
                if (drawableKey != null) {
                    final SaveIconTask task = new SaveIconTask(this, this, refreshIntent);
                    task.execute();
                }
            } else if (v == cancelButton) {
                final ResetIconTask task = new ResetIconTask(this, this, refreshIntent);
                task.execute();
            }
        }
    }
}
