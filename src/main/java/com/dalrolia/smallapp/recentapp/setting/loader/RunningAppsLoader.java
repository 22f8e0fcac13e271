package com.dalrolia.smallapp.recentapp.setting.loader;

import android.content.AsyncTaskLoader;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.util.IconPackManager;

import java.util.ArrayList;
import java.util.List;

public class RunningAppsLoader extends AsyncTaskLoader {

    /**
     * Takes the application object because loadRunningApps casts getContext() back to
     * FastAppSwitcherApp.
     */
    public RunningAppsLoader(FastAppSwitcherApp app) {
        super(app);
    }

    public List loadRunningApps() {
        IconPackManager ipm = ((FastAppSwitcherApp) getContext()).getIconPackManager();
        List runningApps = null;
        // Any exception while reading the icon pack falls back to an empty list instead of
        // propagating.
        try {
            runningApps = ipm.loadDrawableList(ipm.getIconPackResources());
        } catch (Exception e) {
            e.printStackTrace();
            runningApps = new ArrayList();
        }
        Logger.debug("PICKER: Running AsyncTask is done on Background");
        return runningApps;
    }

    @Override
    public Object loadInBackground() {
        return loadRunningApps();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

}
