/*
 * Subclasses override the empty onWindow hooks rather than the listener methods, because onCreate
 * registers this instance as the window's state listener and onWindowStateChanged fans out to
 * those hooks. The handler and the single executor are both released in onDestroy. The menuOpen
 * flag ties setMenuOpen, isBusy and focus handling together: a menu owner calls setMenuOpen(true)
 * before the menu takes focus, and the next focus gain clears the flag.
 */
package com.dalrolia.smallapp;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.sony.smallapp.SmallAppWindow;
import com.sony.smallapp.SmallApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the small apps: one main-thread handler for delayed and posted work, one background
 * thread for execute(), window state and focus changes turned into hooks, and a busy flag that
 * is set while a menu is open and cleared when the window gets focus back.
 */
public abstract class BaseSmallApp extends SmallApplication implements SmallAppWindow.OnWindowStateChangeListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, the runnables passed to execute run one at a time, in the order they
     * were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private View minimizedView;
    private boolean menuOpen;

    @Override
    public void onCreate() {
        super.onCreate();
        getWindow().setOnWindowStateChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A null token removes every pending post and message on this handler, so no delayed
        // runnable fires after destruction.
        handler.removeCallbacksAndMessages(null);
        // shutdown lets work that is already queued finish, but execute calls made after this are
        // rejected.
        executor.shutdown();
    }

    public abstract View getBaseViewer();

    public void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    public void removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
    }

    public void postTask(Runnable r) {
        handler.post(r);
    }

    public void execute(Runnable r) {
        executor.execute(r);
    }

    public void minimize() {
        getWindow().setWindowState(SmallAppWindow.WindowState.MINIMIZED);
    }

    public void restore() {
        getWindow().setWindowState(SmallAppWindow.WindowState.NORMAL);
    }

    @Override
    public void setMinimizedView(View view) {
        // Kept so that setMinimizedBackgroundColor can recolour the view; until a view is set,
        // that call does nothing.
        minimizedView = view;
        super.setMinimizedView(view);
    }

    public void setMinimizedBackgroundColor(int color) {
        if (minimizedView != null) {
            minimizedView.setBackgroundColor(color);
        }
    }

    public void setMenuOpen(boolean open) {
        menuOpen = open;
    }

    /**
     * @return true while a menu is open.
     */
    public boolean isBusy() {
        return menuOpen;
    }

    @Override
    public void onWindowStateChanged(SmallAppWindow.WindowState state) {
        // FITTED is reported as onWindowMaximized(true); no case here passes false.
        switch (state) {
            case MINIMIZED:
                onWindowMinimized();
                break;
            case NORMAL:
                onWindowRestored();
                break;
            case FITTED:
                onWindowMaximized(true);
                break;
        }
    }

    /**
     * A menu takes the focus while it is open, so losing it then is not a blur. Getting the
     * focus back means the menu has closed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // After setMenuOpen(true), losing focus calls no hook; the next gain of focus clears the
        // flag and calls onWindowFocused, so a later loss is a blur again.
        if (hasFocus) {
            menuOpen = false;
            onWindowFocused();
        } else if (!menuOpen) {
            onWindowBlurred();
        }
    }

    public void onWindowMinimized() {
    }

    public void onWindowRestored() {
    }

    public void onWindowMaximized(boolean maximized) {
    }

    public void onWindowFocused() {
    }

    public void onWindowBlurred() {
    }
}
