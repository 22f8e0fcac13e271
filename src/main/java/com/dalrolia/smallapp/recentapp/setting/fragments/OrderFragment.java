/*
 * Drag-and-drop list that sets the manual order of favourite apps. onCreate starts loader 1
 * (FavAppsLoader), and its RecentItem list fills an OrderAdapter, after which the fragment becomes
 * the DragSortListView's drop listener. Each drop moves the item inside the adapter and starts a
 * SaveOrderTask that writes every position; a later drop cancels a task still running. A
 * low-priority HandlerThread, created in onCreate and quit in onDestroy, backs the handler given
 * to each adapter.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.annotation.SuppressLint;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalrolia.debug.BackgroundTask;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.adapter.OrderAdapter;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.setting.loader.FavAppsLoader;
import com.mobeta.android.dslv.DragSortListView;

import java.util.List;

public class OrderFragment extends ListFragment implements LoaderManager.LoaderCallbacks, DragSortListView.DropListener {
    private HandlerThread thread;
    private Handler handler;

    /**
     * Running save task: drop cancels it before starting a new one, and SaveOrderTask sets it back
     * to null when it finishes.
     */
    BackgroundTask saveTask = null;

    /**
     * Returns the same view as getDragListView. That method calls super.getListView() and not this
     * override, so the two do not recurse.
     */
    @Override
    public ListView getListView() {
        return getDragListView();
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        populateAdapter(loader, (List<RecentItem>) data);
    }

    public DragSortListView getDragListView() {
        // The cast requires the list view in order_fragment to be a DragSortListView.
        return (DragSortListView) super.getListView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thread = new HandlerThread("ordcacher");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(new OrderPriorityRunnable(this));
        // Unlike FavAppsFragment, the loader is started here in onCreate rather than in onStart.
        getLoaderManager().initLoader(1, null, this).startLoading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        container.removeAllViews();
        return inflater.inflate(R.layout.order_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getActivity() instanceof AppCompatActivity) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.activity_order);
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            thread.quitSafely();
        } else {
            thread.quit();
        }
    }

    @Override
    public void drop(int from, int to) {
        //handle drop event
        if (from != to) {
            OrderAdapter adapter = (OrderAdapter) getListAdapter();
            DragSortListView dragListView = getDragListView();
            RecentItem item = adapter.getItem(from);
            // Remove, then insert at to. For example, moving from 1 to 3 in A,B,C,D first gives
            // A,C,D and then A,C,D,B.
            adapter.remove(item);
            adapter.insert(item, to);
            // Moves the list's checked state with the item, so each check stays with its row's
            // content.
            dragListView.moveCheckState(from, to);

            if (saveTask != null) {
                // A save still running is cancelled; saveOrder stops at its next isCancelled()
                // check, and the new task rewrites every position from 0.
                saveTask.cancel(true);
                saveTask = null;
            }

            // The task reads positions from the live adapter, so it saves the order as it stands
            // while it runs.
            saveTask = new SaveOrderTask(this, getActivity().getApplicationContext(), adapter);

            saveTask.execute();
        }

    }

    @Override
    public Loader onCreateLoader(int i, Bundle bundle) {
        Loader loader = null;
        switch (i) {
            case 1:
                loader = new FavAppsLoader(getActivity());
                break;
            default:
        }
        return loader;
    }

    public void populateAdapter(Loader loader, List recentItems) {
        switch (loader.getId()) {
            case 1:
                // A new adapter replaces the old one on each load; the drop listener is set only
                // once an adapter exists, so drop can cast getListAdapter().
                setListAdapter(new OrderAdapter(getActivity(), (List<RecentItem>) recentItems, handler));
                getDragListView().setDropListener(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }
}
