/*
 * List screen where the user ticks which apps are favourites. Loader 1 (SortedAppsLoader) delivers
 * RecentItem lists, and populateAdapter wraps each list in a new FavAppsAdapter that shares a
 * worker-thread Handler created in onCreate and quit in onDestroy. Each row click toggles its
 * checkbox, rewrites the fav_apps string set in preferences and broadcasts DO_REFRESH_APP_LIST
 * locally. The only_view_fav checkbox stores its own flag and broadcasts the same way. Between
 * onStart and onStop a FavRefreshReceiver listens for REFRESH_APP_SETTING and reruns the loader.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.annotation.SuppressLint;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.dalrolia.debug.BackgroundTask;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.adapter.FavAppsAdapter;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.loader.SortedAppsLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavAppsFragment extends ListFragment implements LoaderManager.LoaderCallbacks, CompoundButton.OnCheckedChangeListener {
    /**
     * Worker thread whose Looper backs handler; it is started in onCreate and quit in onDestroy.
     */
    private HandlerThread thread;
    /**
     * Handler on the worker thread, given to every FavAppsAdapter that populateAdapter creates.
     */
    private Handler handler;
    /**
     * Looked up in onStart from the inflated layout; if the layout has no R.id.only_view_fav it
     * stays null, and onCheckedChanged then matches no button.
     */
    private CheckBox onlyViewFavBox;

    BackgroundTask saveTask = null;
    /**
     * Created once per fragment instance, so onStop unregisters the same object that onStart
     * registered.
     */
    private BroadcastReceiver refreshReceiver = new FavRefreshReceiver(this);

    /**
     * The result is cast without checks, so loader 1 must deliver a List of RecentItem.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        populateAdapter(loader, (List<RecentItem>) data);
    }

    @Override
    public ListView getListView() {
        return super.getListView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A row without a checkbox view is ignored completely, and no preference changes.
        CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkbox);
        if (checkbox != null) {
            // The box is flipped first so the isChecked() test below reads the new state: a row
            // shown unchecked becomes checked, and its component is added.
            checkbox.setChecked(!checkbox.isChecked());

            FavAppsAdapter adapter = (FavAppsAdapter) (getListView().getAdapter());
            RecentItem item = adapter.getItem(position);

            SharedPreferences prefs = SettingsHelper.getPreferences(getActivity().getApplicationContext());
            // work on a copy, the set returned by the preferences must not be modified
            Set<String> fav_apps = new HashSet<String>(prefs.getStringSet("fav_apps", new HashSet<String>()));
            if (checkbox.isChecked()) {
                // Adding and removing use the same key, the component's flattened string, so
                // adding a component already in the set leaves the set unchanged.
                fav_apps.add(item.baseIntent.getComponent().flattenToString());
            } else {
                fav_apps.remove(item.baseIntent.getComponent().flattenToString());
            }
            // apply() writes in the background; the broadcast that follows lets
            // DO_REFRESH_APP_LIST listeners react to the new set.
            prefs.edit().putStringSet("fav_apps", fav_apps).apply();
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST"));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread has to be started before getLooper() is called, otherwise the Handler would
        // have no Looper to attach to.
        thread = new HandlerThread("shortcacher");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        handler = new Handler(thread.getLooper());
        // Because this is posted through handler, FavPriorityRunnable runs on the worker thread
        // and changes that thread's priority, not the UI thread's.
        handler.post(new FavPriorityRunnable(this));
        getActivity().setTitle(R.string.add_shortcut_app);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts on every pause, so leaving the screen announces a refresh even when no click
        // sent one.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Registered again in onStart.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(refreshReceiver);
    }


    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof AppCompatActivity) {
            // Falls back to the activity title when getSupportActionBar() returns null.
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.txt_fav_apps_title);
            } else {
                getActivity().setTitle(R.string.txt_fav_apps_title);
            }
        }
        // initLoader reuses loader 1 if it already exists rather than creating another
        // SortedAppsLoader, and startLoading() is then called on it directly.
        getLoaderManager().initLoader(1, null, this).startLoading();
        boolean onlyViewFav = SettingsHelper.getPreferences(getActivity().getApplicationContext()).getBoolean("only_view_fav", false);
        onlyViewFavBox = (CheckBox) getView().findViewById(R.id.only_view_fav);
        if (onlyViewFavBox != null) {
            onlyViewFavBox.setChecked(onlyViewFav);
            // The list is fully opaque when only_view_fav is true and drawn at 0.4 alpha
            // otherwise.
            getListView().setAlpha(onlyViewFav ? 1.0f : 0.4f);
            // The listener is attached after setChecked, so restoring the saved value does not
            // write preferences or send a broadcast.
            onlyViewFavBox.setOnCheckedChangeListener(this);
        }
        // Paired with the unregister in onStop; REFRESH_APP_SETTING broadcasts sent while the
        // fragment is stopped are not received.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(refreshReceiver, new IntentFilter("com.dalrolia.smallapp.recentapp.REFRESH_APP_SETTING"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // container must be non-null here; any views already in it are removed before this
        // fragment's own view is returned.
        container.removeAllViews();
        return inflater.inflate(R.layout.favapps_fragment, container, false);
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets messages already queued run before the Looper stops; on older platforms
        // only quit exists, and it drops pending messages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            thread.quitSafely();
        } else {
            thread.quit();
        }
    }


    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        Loader loader = null;
        switch (i) {
            case 1:
                // Only id 1 creates a loader; any other id returns null.
                loader = new SortedAppsLoader(getActivity());
                break;
            default:
        }
        return loader;
    }

    public void populateAdapter(Loader loader, List recentItems) {
        switch (loader.getId()) {
            case 1:
                // The scroll state is saved before the adapter is swapped and restored afterwards,
                // so a reload keeps the list at the same position.
                Parcelable listparcel = getListView().onSaveInstanceState();
                setListAdapter(new FavAppsAdapter(getActivity(), (List<RecentItem>) recentItems, handler));
                getListView().invalidateViews();
                getListView().refreshDrawableState();
                getListView().onRestoreInstanceState(listparcel);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {


    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
        if (compoundButton == onlyViewFavBox) {
            // Checked restores full opacity; unchecked dims the list to 0.5 alpha.
            getListView().setAlpha(ischecked ? 1f : 0.5f);
            // onStart reads this stored flag back the next time the screen starts.
            SettingsHelper.getPreferences(getActivity().getApplicationContext()).edit().putBoolean("only_view_fav", ischecked).apply();
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(new Intent("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST"));
        }
    }
}
