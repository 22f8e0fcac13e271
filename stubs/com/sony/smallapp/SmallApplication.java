/*
 * Stand-in for the Small App SDK host: the base class of a small app. The app is a Service; the
 * first start command shows its floating window (SmallAppWindow) and calls onStart(), and the
 * service's destruction calls onStop() and removes the window before the app's own onDestroy()
 * code runs. Inflated views have the app itself as their Context.
 */
package com.sony.smallapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;

public class SmallApplication extends Service {

    private SmallAppWindow window;
    private LayoutInflater inflater;
    private boolean started;

    @Override
    public void onCreate() {
        super.onCreate();
        window = new SmallAppWindow(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            started = true;
            window.show();
            onStart();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (started) {
            started = false;
            onStop();
            window.hide();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called once the window is shown. */
    public void onStart() {
    }

    /** Called before the window is removed. */
    public void onStop() {
    }

    /**
     * @return true when the app handled the change itself; otherwise the host restarts the app.
     */
    public boolean onSmallAppConfigurationChanged(Configuration newConfig) {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!onSmallAppConfigurationChanged(newConfig)) {
            finish();
            startService(new Intent(this, getClass()));
        }
    }

    /** BACK pressed in the window. Returning true consumes the key. */
    public boolean onBackPressed() {
        return false;
    }

    /** The window gained or lost input focus. */
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    /** Views inflated through this context get the app itself as their Context. */
    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            if (inflater == null) {
                inflater = LayoutInflater.from(getBaseContext()).cloneInContext(this);
            }
            return inflater;
        }
        return super.getSystemService(name);
    }

    public void setContentView(int layoutResID) {
        window.setContentView(layoutResID);
    }

    public View findViewById(int id) {
        return window.findViewById(id);
    }

    public void setTitle(CharSequence title) {
        window.setTitle(title);
    }

    public void setMinimizedView(View view) {
        window.setMinimizedView(view);
    }

    public SmallAppWindow getWindow() {
        return window;
    }

    public void finish() {
        stopSelf();
    }
}
