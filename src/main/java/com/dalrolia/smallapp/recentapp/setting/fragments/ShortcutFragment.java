/*
 * List screen that creates a shortcut from one of the activities supplied by loader 4
 * (ShortcutActivitiesLoader). A row click relaunches that activity with ACTION_CREATE_SHORTCUT
 * under request code 31. onActivityResult stores the reply in pendingData and calls
 * createShortcut, which runs an AddShortcutTask with the shortcut intent, name and icon resource.
 * For call, sendto and quick-contact actions READ_CONTACTS is checked first; without it the reply
 * waits in pendingData while permission is requested with code 5, and createShortcut, being public
 * and reading only pendingData, can run once access is granted.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalrolia.debug.BackgroundTask;
import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.adapter.ShortcutAdapter;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.setting.activity.QuickAddActivity;
import com.dalrolia.smallapp.recentapp.setting.loader.ShortcutActivitiesLoader;

import java.util.List;

public class ShortcutFragment extends ListFragment implements LoaderManager.LoaderCallbacks {
    private HandlerThread thread;
    private Handler handler;

    BackgroundTask task = null;
    /**
     * Reply intent from the shortcut activity, held between onActivityResult and createShortcut so
     * that a permission request can delay creation.
     */
    Intent pendingData = null;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        populateAdapter(loader, ((List<RecentItem>) data));
    }

    @Override
    public ListView getListView() {
        return super.getListView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ShortcutAdapter adapter = (ShortcutAdapter) l.getAdapter();
        RecentItem item = (RecentItem) adapter.getItem(position);
        item.baseIntent.setAction(Intent.ACTION_CREATE_SHORTCUT);
        // ACTION_CREATE_SHORTCUT asks the chosen activity to return a shortcut description;
        // request code 31 identifies that reply in onActivityResult.
        startActivityForResult(item.baseIntent, 31);
    }


    public void createShortcut() {
        // Does nothing while no reply is pending.
        if (pendingData != null) {
            // The three standard shortcut extras are read; a missing name or icon resource comes
            // back as null and is passed on unchanged.
            Intent shortcutIntent = pendingData.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            String shortcutname = pendingData.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
            Intent.ShortcutIconResource iconRes = pendingData.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            Context context = getActivity().getApplicationContext();

            // getActivity() must be non-null at this point, since the task is given the
            // application context taken from it.
            new AddShortcutTask(this, context, iconRes, shortcutIntent, shortcutname).execute(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("OAR: Masuk");
        // Replies for other request codes, and results other than RESULT_OK, are ignored.
        if (requestCode == 31 && resultCode == Activity.RESULT_OK) {
            Logger.log("OAR: Masuk2");
            // data must be non-null and carry EXTRA_SHORTCUT_INTENT, because its action is read on
            // the next line.
            Intent shortcutIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            String shortcutAction = shortcutIntent.getAction();
            boolean requestPerm = false;
            // Call, sendto and quick-contact shortcuts set requestPerm, so READ_CONTACTS is
            // checked before creating them.
            // An intent without an action matches no case and asks for no permission.
            switch (String.valueOf(shortcutAction)) {
                case Intent.ACTION_CALL:
                    requestPerm = true;
                case Intent.ACTION_SENDTO:
                    requestPerm = true;
                case "android.provider.action.QUICK_CONTACT":
                    requestPerm = true;
                    break;
            }
            if (requestPerm) {

                // Checked against the host activity on every reply, so once access is granted the
                // request is skipped.
                int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);
                // Without the permission, the result is kept in pendingData, permission is
                // requested with code 5, and creation does not happen here.
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    pendingData = data;
                    // The outcome goes to the host activity's onRequestPermissionsResult,
                    // identified there by code 5.
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 5);
                    return;
                }
                // The granted path repeats the no-permission path below and then returns.
                this.pendingData = data;
                createShortcut();
                // Only a QuickAddActivity host is finished; any other host stays on the list.
                if (getActivity() instanceof QuickAddActivity) {
                    getActivity().finish();
                }
                return;
            }

            // Shortcuts that need no permission are created at once.
            this.pendingData = data;
            createShortcut();
            if (getActivity() instanceof QuickAddActivity) {
                getActivity().finish();
            }

        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The thread is started before getLooper() so the Handler has a Looper to attach to; each
        // ShortcutAdapter receives this handler.
        thread = new HandlerThread("shortcacher");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new ShortcutPriorityRunnable(this));
        // Loader 4 is started here in onCreate and not again in onStart.
        getLoaderManager().initLoader(4, null, this).startLoading();
        // The activity title is set here; onStart then sets the action bar title when one is
        // available.
        getActivity().setTitle(R.string.add_shortcut_app);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof AppCompatActivity) {
            // Falls back to the activity title when getSupportActionBar() returns null.
            if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.add_shortcut_app);
            } else {
                getActivity().setTitle(R.string.add_shortcut_app);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // container must be non-null; any views already in it are removed first.
        container.removeAllViews();
        return inflater.inflate(R.layout.shortcut_fragment, container, false);
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {
        super.onDestroy();
        // quitSafely lets queued messages finish before the Looper stops; older platforms fall
        // back to quit, which drops them.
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
            case 4:
                // Only id 4 creates a loader; any other id returns null.
                loader = new ShortcutActivitiesLoader(getActivity());
                break;
            default:
        }
        return loader;
    }

    public void populateAdapter(Loader loader, List recentItems) {
        switch (loader.getId()) {
            case 4:
                // Each load replaces the adapter with a new ShortcutAdapter that shares the worker
                // handler.
                setListAdapter(new ShortcutAdapter(getActivity(), (List<RecentItem>) recentItems, handler));
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {


    }
}
