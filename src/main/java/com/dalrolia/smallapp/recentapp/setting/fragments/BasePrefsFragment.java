/*
 * Base for the settings screens. Each onStart calls the subclass's updatePreferenceStates and then
 * registers this fragment for shared-preference changes, and onStop unregisters it, so changes are
 * only handled while the screen is started. Preference clicks are routed by key: some open the
 * store, some swap a sub-screen into base_content, and some show a confirmation dialog whose
 * listener does the reset. Each preference change is mapped by key to one local broadcast action,
 * and a few keys also clear the icon cache, toggle the launcher component or start
 * WebRetrieveActivity. Loader id 2 fills the cust_icon_pack list.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.dalrolia.debug.DialogUtils;
import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.LauncherActivity;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.setting.loader.AppEntriesLoader;
import com.dalrolia.smallapp.recentapp.setting.entries.PrefEntries;
import com.dalrolia.smallapp.recentapp.util.ProLicenseManager;
import com.dalrolia.smallapp.recentapp.util.RecentAppsUtil;
import com.dalrolia.smallapp.recentapp.web.WebRetrieveActivity;

/**
 * The LoaderCallbacks type is raw, so the loader methods take untyped Loader and Object values and
 * cast them by hand.
 */
public abstract class BasePrefsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, LoaderManager.LoaderCallbacks
{
    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // Only loader id 2 is created here, and its data is cast to PrefEntries; a loader
        // returning another type would throw ClassCastException at this cast.
        onIconPacksLoaded((Loader)loader, (PrefEntries)data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Runs before the listener is registered, so preference writes made while updating states
        // do not reach onSharedPreferenceChanged.
        updatePreferenceStates();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Sets the title to the app name; subclasses such as StartupPrefsFragment call
        // super.onStart first and then set their own title over it.
        if (getActivity() instanceof AppCompatActivity)
        {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Pairs with the registration in onStart, so a stopped screen reacts to no preference
        // change.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Replaces whatever is in base_content, tags the new fragment with the clicked key, and adds
     * the transaction to the back stack under "SETTING", so Back pops to this screen with the pop
     * animations. The animations are set before replace so that they apply to this transaction.
     */
    private void openSubFragment(Fragment fragment, String tag)
    {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(
                R.animator.fade_fragment_in, R.animator.fade_fragment_out, R.animator.fade_fragment_pop_in, R.animator.fade_fragment_pop_out);
        fragmentTransaction.replace(R.id.base_content, fragment, tag);
        fragmentTransaction.addToBackStack("SETTING");
        fragmentTransaction.commit();
    }

    /**
     * Always returns true, marking the click as handled, even when the activity is gone or the key
     * matches no case. Keys are compared with a string switch, so a preference with no key would
     * throw NullPointerException there.
     */
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        DialogInterface.OnClickListener listener;
        Activity activity = getActivity();
        Intent intent;


        if (activity != null)
        {
            switch (preference.getKey())
            {
                case "maker":
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("market://search?q=pub:ExampleDev+(Example+Studio)"));
                    startActivity(intent);
                    break;
                // Opens the store details page for this app's own package name.
                case "version_num":
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("market://details?id=" + activity.getPackageName()));
                    startActivity(intent);
                    break;
                case "shortcut_apps":
                    openSubFragment(new ShortcutFragment(), preference.getKey());
                    break;
                case "purchase_pro":
                    ProLicenseManager.setupFromActivity(activity);
                    break;
                case "screen_icon":
                    openSubFragment(new IconFragment(), preference.getKey());
                    break;
                case "fav_apps":
                    openSubFragment(new FavAppsFragment(), preference.getKey());
                    break;
                case "fav_manual_order":
                    openSubFragment(new OrderFragment(), preference.getKey());
                    break;
                case "screen_startup":
                    openSubFragment(new StartupPrefsFragment(), preference.getKey());
                    break;
                case "screen_autohide":
                    openSubFragment(new AutoHideFragment(), preference.getKey());
                    break;
                case "screen_fav_apps":
                    openSubFragment(new FavMenuFragment(), preference.getKey());
                    break;
                case "screen_recent_apps":
                    openSubFragment(new RecentAppsPrefsFragment(), preference.getKey());
                    break;
                case "screen_orient":
                    openSubFragment(new OrientationFragment(), preference.getKey());
                    break;
                // The reset cases show a two-button dialog with no negative listener. The reset
                // itself runs only in the confirm listener's onClick.
                case "reset_custom_icon":
                    listener = new ResetIconListener(this, activity);
                    DialogUtils.showTwoButtonDialog(activity, R.string.txt_reset_all_icon_title, R.string.txt_confirm, R.drawable.ic_launcher, listener, null);
                    break;
                case "reset_web_fav":
                    listener = new ResetWebFavListener(this, activity);
                    DialogUtils.showTwoButtonDialog(activity, R.string.txt_web_app_reset_data, R.string.txt_confirm, R.drawable.ic_launcher, listener, null);
                    break;
                case "reset_shortcut":
                    listener = new ResetShortcutListener(this, activity);
                    DialogUtils.showTwoButtonDialog(activity, R.string.txt_shortcut_reset_data, R.string.txt_confirm, R.drawable.ic_launcher, listener, null);
                    break;
                case "reset_order_fav":
                    listener = new ResetOrderListener(this, activity);
                    DialogUtils.showTwoButtonDialog(activity, R.string.txt_order_fav_apps_reset, R.string.txt_confirm, R.drawable.ic_launcher, listener, null);
                    break;
            }
        }
        return true;
    }

    /**
     * Most cases append exactly one action to the builder, and it is sent as a single local
     * broadcast at the end. The anim_speed, startup_at_boot and persist_on_exit cases return
     * before anything is sent. Keys not listed get DO_REFRESH_APP_LIST.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            FastAppSwitcherApp application = (FastAppSwitcherApp)activity.getApplicationContext();
            StringBuilder builder = new StringBuilder();
            switch (key)
            {
                case "fav_apps":
                    builder.append("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST");
                    break;
                case "view_mode":
                    // Drops cached icons before the list refresh is asked for, so old icons are
                    // not reused under the new view mode.
                    application.getIconCache().clear();
                    builder.append("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST");
                    break;
                case "app_modes":
                    builder.append("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST");
                    // Only SettingFragment has updateScreenToggles, so other screens skip this
                    // step.
                    if (this instanceof SettingFragment)
                    {
                        ((SettingFragment)this).updateScreenToggles();
                    }
                    break;
                case "replace_navbar":
                    // The prompt appears only when replace_navbar has just turned true and the
                    // named accessibility service is off. Its buttons either open the
                    // accessibility settings or uncheck the box. The refresh below is sent whether
                    // or not the prompt shows.
                    if (sharedPreferences.getBoolean(key, false) &&
                            !RecentAppsUtil.isAccessibilityServiceEnabled(activity.getApplicationContext(),
                                    "com.dalrolia.smallapp.recentapp/.util.NavBarAccessibilityService"))
                    {
                        DialogInterface.OnClickListener openListener = new OpenAccessibilityListener(this, activity);
                        DialogInterface.OnClickListener disableListener = new DisableNavBarListener(this);
                        DialogUtils.showTwoButtonDialog(activity, R.string.accessibility_dialog_title,
                                R.string.accessibility_dialog_content, R.drawable.ic_launcher, openListener, disableListener);
                    }
                    builder.append("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST");
                    break;
                case "add_web_fav":
                    String webUrl = sharedPreferences.getString(key, "http://");
                    if (!webUrl.equals("http://"))
                    {
                        Intent retrieveIntent = new Intent(activity.getApplicationContext(), WebRetrieveActivity.class);
                        retrieveIntent.setAction(Intent.ACTION_SEND);
                        retrieveIntent.putExtra(Intent.EXTRA_TEXT, webUrl);
                        retrieveIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        retrieveIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        activity.startActivity(retrieveIntent);
                        sharedPreferences.edit().putString(key, "http://").apply();
                        EditTextPreference addWebFavPref = (EditTextPreference)getPreferenceScreen().findPreference(key);
                        addWebFavPref.setText("http://");
                    }
                    break;
                case "anim_speed":
                    return;
                case "compact_mode":
                    builder.append("com.dalrolia.smallapp.ADJUST_SIZE");
                    break;
                case "vertical_mode":
                    builder.append("com.dalrolia.smallapp.RESTART_APP");
                    break;
                // Falls through, so both keys send REFRESH_BG.
                case "trans_level":
                case "black_or_white":
                    builder.append("com.dalrolia.smallapp.REFRESH_BG");
                    break;
                case "startup_at_boot":
                    return;
                // Turning the option on sets the launcher activity to its manifest default state,
                // not to an explicit enabled state. DONT_KILL_APP keeps the process alive during
                // the change. The icon cache is cleared and REFRESH_INSTALLED is sent afterwards.
                case "icon_on_launcher":
                    Context context = activity.getApplicationContext();
                    PackageManager packageManager = context.getPackageManager();
                    ComponentName componentName = new ComponentName(context, LauncherActivity.class);
                    if (sharedPreferences.getBoolean(key, false))
                    {
                        packageManager.setComponentEnabledSetting(
                                componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                    }
                    else
                    {
                        packageManager.setComponentEnabledSetting(
                                componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    }
                    application.getIconCache().clear();
                    builder.append("com.dalrolia.smallapp.recentapp.REFRESH_INSTALLED");
                    break;
                case "persist_on_exit":
                    return;
                case "cust_icon_pack":
                    application.getIconCache().clear();
                    builder.append("com.dalrolia.smallapp.recentapp.REFRESH_INSTALLED");
                    break;
                case "auto_minimize_on_blur":
                    builder.append("com.dalrolia.smallapp.recentapp.REFRESH_PIN");
                    break;
                default:
                    builder.append("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST");
                    break;
            }
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent(builder.toString()));
        }
    }

    /**
     * Only id 2 yields a loader, an AppEntriesLoader on the application context. Any other id
     * returns null.
     */
    @Override
    public Loader onCreateLoader(int id, Bundle args)
    {
        Context applicationContext;
        Object loader = null;
        switch (id)
        {
            case 2:
                applicationContext = getActivity().getApplicationContext();
                loader = new AppEntriesLoader(applicationContext);
                break;
        }
        return (Loader)loader;
    }

    /**
     * For id 2, copies the loaded entries into the cust_icon_pack ListPreference. Every screen
     * using this loader must contain that key, because findPreference returns null otherwise.
     */
    public void onIconPacksLoaded(Loader loader, PrefEntries data)
    {
        ListPreference preference;

        switch (loader.getId())
        {
            case 2:
                Logger.debug("ASYNC: Loading Icon Pack on UI Thread " + data.size());
                preference = (ListPreference)findPreference("cust_icon_pack");
                data.applyTo(preference);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
    }

    /**
     * Called on every onStart, so preference enabled states are refreshed each time a screen is
     * shown again.
     */
    public abstract void updatePreferenceStates();
}
