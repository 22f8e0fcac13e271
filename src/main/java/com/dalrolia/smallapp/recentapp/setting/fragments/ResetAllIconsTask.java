/*
 * Runs the icon reset as a BackgroundTask: doInBackground clears both stores off the main thread,
 * then onResult, on the main thread, broadcasts and shows a toast. Every context used here comes
 * from the stored activity, which the task holds until onResult.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dalrolia.debug.BackgroundTask;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.database.CustomIconDao;
import com.dalrolia.smallapp.recentapp.util.IconPackManager;

/**
 * Removes custom icons and the icon pack cache, then asks installed apps to reload.
 */
class ResetAllIconsTask extends BackgroundTask
{
    final ResetIconListener parent;
    private final Activity activity;

    ResetAllIconsTask(ResetIconListener parent, Context context, Activity activity)
    {
        super(context);
        this.parent = parent;
        this.activity = activity;
    }

    @Override
    public void onResult(Object result)
    {
        // resetIconCache always returns null, so this cast is safe for any outcome.
        onIconResetFinished((Void)result);
    }

    @Override
    public Object doInBackground(Context context)
    {
        return resetIconCache(context);
    }

    public void onIconResetFinished(Void aVoid)
    {
        // REFRESH_INSTALLED is sent rather than a list refresh, so icons are reloaded.
        Intent localIntent = new Intent("com.dalrolia.smallapp.recentapp.REFRESH_INSTALLED");
        // This is a local broadcast, so REFRESH_INSTALLED reaches only receivers registered with
        // LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(localIntent);
        // ToastUtil posts to the main looper, so the toast shows only after this method has
        // returned.
        ToastUtil.show(activity, R.string.txt_reset_all_icon_success, Toast.LENGTH_SHORT);
    }

    /**
     * The context parameter is unused; both clears use the activity's application context.
     */
    public Void resetIconCache(Context context)
    {
        CustomIconDao iconDao = CustomIconDao.create(activity.getApplicationContext());
        // Custom icon rows are cleared before the icon pack cache, and both steps run on the
        // worker thread.
        iconDao.clear();
        IconPackManager.clearCache(activity.getApplicationContext());
        return null;
    }
}
