/*
 * Shows icon-pack drawables in a single-choice grid. onCreate starts a low-priority worker thread,
 * posts PickerPriorityRunnable to it and retains the instance. onStart starts loader 5, whose
 * result goes through onLoadFinished to populateGrid, which builds an AppIconAdapter holding the
 * worker handler. The grid's scroll state is saved under "GRIDSTAT" and restored in onCreateView,
 * and onDestroy ends the worker thread.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.adapter.AppIconAdapter;
import com.dalrolia.smallapp.recentapp.setting.loader.IconPackDrawablesLoader;

import java.util.List;

public class IconPickerFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
    /**
     * Lives from onCreate to onDestroy. Because the instance is retained, one thread serves every
     * view the fragment creates across configuration changes.
     */
    private HandlerThread workerThread;
    private Handler        workerHandler;
    /**
     * Null until onCreateView and replaced each time a view is created. populateGrid and
     * onSaveInstanceState both rely on it being set.
     */
    private GridView       gridView = null;

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        populateGrid((Loader)loader, (List) data);
    }

    /**
     * Returns IconPackDrawablesLoader only for id 5 while an activity is attached, and null in
     * every other case.
     */
    public Loader onCreateLoader(int id, Bundle args)
    {
        FastAppSwitcherApp application = null;
        if (getActivity() != null)
        {
            switch (id)
            {
                case 5:
                    application = (FastAppSwitcherApp)getActivity().getApplicationContext();
                    return new IconPackDrawablesLoader(application);
            }
        }
        return null;
    }

    /**
     * The listener is not kept by the fragment, so it takes effect only on the current grid. It is
     * dropped if called before onCreateView, and it must be set again after the view is recreated.
     */
    public void setItemClickListener(AdapterView.OnItemClickListener listener)
    {
        if (gridView != null)
        {
            gridView.setOnItemClickListener(listener);
        }
    }

    public void populateGrid(Loader loader, List data)
    {
        FastAppSwitcherApp application;

        if (getActivity() != null)
        {
            switch (loader.getId())
            {
                case 5:
                    application = (FastAppSwitcherApp)getActivity().getApplicationContext();
                    // Every adapter built here shares the single worker handler created in
                    // onCreate.
                    AppIconAdapter adapter = new AppIconAdapter(application, data, workerHandler);
                    gridView.setAdapter(adapter);
                    break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.debug("FRAG: onCreate");
        super.onCreate(savedInstanceState);
        workerThread = new HandlerThread("cacher");
        // Priority is set before start() and the Handler is built after it, because getLooper
        // returns null for a thread that has not started.
        workerThread.setPriority(Thread.MIN_PRIORITY);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // Posted first, so it runs on the worker before any work the adapter posts.
        workerHandler.post(new PickerPriorityRunnable(this));
        // Retained fragments skip onCreate and onDestroy on configuration changes, so the worker
        // thread is neither restarted nor quit then.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Logger.debug("FRAG: onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putParcelable("GRIDSTAT", gridView.onSaveInstanceState());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.debug("FRAG: onCreateView");
        View view = inflater.inflate(R.layout.icon_picker_fragment, container, false);
        // The layout's root view must be the GridView; the cast fails otherwise.
        gridView = (GridView)view;
        gridView.setFastScrollAlwaysVisible(false);
        gridView.setFastScrollEnabled(true);
        gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        if (savedInstanceState != null)
        {
            Logger.debug("FRAG: onCreateView done");
            gridView.onRestoreInstanceState(savedInstanceState.getParcelable("GRIDSTAT"));
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        Logger.debug("FRAG: onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    @SuppressLint("NewApi")
    public void onDestroy()
    {
        super.onDestroy();
        if (workerThread != null)
        {
            // quitSafely on API 18 and later lets messages already due finish; quit on older
            // versions drops every pending message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                workerThread.quitSafely();
            }
            else
            {
                workerThread.quit();
            }
            // Cleared so that a later onDestroy does not quit the thread again.
            workerThread = null;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // initLoader reuses an existing loader with id 5 if there is one, and startLoading then
        // starts it explicitly.
        getLoaderManager().initLoader(5, null, this).startLoading();
    }
}
