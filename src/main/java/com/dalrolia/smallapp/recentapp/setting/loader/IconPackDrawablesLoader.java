/*
 * Loads the drawable list of the current icon pack through the app's IconPackManager on the loader
 * thread, and onStartLoading forces a new load on every start. A failed read gives callers an
 * empty list rather than an exception.
 */
package com.dalrolia.smallapp.recentapp.setting.loader;

import android.content.AsyncTaskLoader;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.util.IconPackManager;

import java.util.ArrayList;
import java.util.List;

public class IconPackDrawablesLoader extends AsyncTaskLoader {

    /**
     * Takes the application object because loadDrawables casts getContext() back to
     * FastAppSwitcherApp.
     */
    public IconPackDrawablesLoader(FastAppSwitcherApp app) {
        super(app);
    }

    public List loadDrawables() {
        IconPackManager ipm = ((FastAppSwitcherApp) getContext()).getIconPackManager();
        List drawables = null;
        // Any exception while reading the icon pack falls back to an empty list instead of
        // propagating.
        try {
            // getIconPackResources is also evaluated inside the try, so its exceptions fall back
            // to the empty list as well.
            drawables = ipm.loadDrawableList(ipm.getIconPackResources());
        } catch (Exception e) {
            e.printStackTrace();
            drawables = new ArrayList();
        }
        Logger.debug("PICKER: Running AsyncTask is done on Background");
        return drawables;
    }

    @Override
    public Object loadInBackground() {
        return loadDrawables();
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

}
