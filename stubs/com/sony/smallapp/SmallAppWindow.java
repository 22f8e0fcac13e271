/*
 * Stand-in for the Small App SDK host: the small app's floating window. Its root view is added
 * through the WindowManager as an application overlay while the app is started. The root holds
 * the content and the minimized view, shows context menus for its children and routes BACK and
 * focus changes to the app. Attributes sizes are in pixels and are kept within their min and max.
 */
package com.sony.smallapp;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.android.internal.view.menu.ContextMenuBuilder;

public class SmallAppWindow {

    public enum WindowState {
        NORMAL, MINIMIZED, FITTED
    }

    public interface OnWindowStateChangeListener {
        void onWindowStateChanged(WindowState state);
    }

    public static class Attributes {
        public int width;
        public int height;
        public int minWidth;
        public int minHeight;
        public int maxWidth;
        public int maxHeight;
        public int flags;
    }

    private final SmallApplication app;
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params;
    private final Root root;
    private final FrameLayout content;
    private View minimizedView;
    private Attributes attributes = new Attributes();
    private WindowState state = WindowState.NORMAL;
    private OnWindowStateChangeListener listener;

    SmallAppWindow(SmallApplication app) {
        this.app = app;
        windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        root = new Root(app);
        content = new FrameLayout(app);
        root.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** @return a copy; changes take effect through setAttributes. */
    public Attributes getAttributes() {
        return copy(attributes);
    }

    public void setAttributes(Attributes attrs) {
        attributes = copy(attrs);
        attributes.width = clamp(attrs.width, attrs.minWidth, attrs.maxWidth);
        attributes.height = clamp(attrs.height, attrs.minHeight, attrs.maxHeight);
        updateLayout();
    }

    public void setBackgroundDrawable(Drawable drawable) {
        root.setBackground(drawable);
    }

    public void setWindowState(WindowState newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        boolean minimized = newState == WindowState.MINIMIZED;
        content.setVisibility(minimized ? View.GONE : View.VISIBLE);
        if (minimizedView != null) {
            minimizedView.setVisibility(minimized ? View.VISIBLE : View.GONE);
        }
        updateLayout();
        if (listener != null) {
            listener.onWindowStateChanged(newState);
        }
    }

    public void setOnWindowStateChangeListener(OnWindowStateChangeListener l) {
        listener = l;
    }

    void setContentView(int layoutResID) {
        content.removeAllViews();
        LayoutInflater.from(app).inflate(layoutResID, content, true);
    }

    View findViewById(int id) {
        return root.findViewById(id);
    }

    void setTitle(CharSequence title) {
        params.setTitle(title);
    }

    void setMinimizedView(View view) {
        if (minimizedView != null) {
            root.removeView(minimizedView);
        }
        minimizedView = view;
        view.setVisibility(state == WindowState.MINIMIZED ? View.VISIBLE : View.GONE);
        root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    void show() {
        applyParams();
        windowManager.addView(root, params);
    }

    void hide() {
        if (root.getParent() != null) {
            windowManager.removeViewImmediate(root);
        }
    }

    private void updateLayout() {
        applyParams();
        if (root.getParent() != null) {
            windowManager.updateViewLayout(root, params);
        }
    }

    private void applyParams() {
        if (state == WindowState.MINIMIZED) {
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } else if (state == WindowState.FITTED) {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
        } else {
            params.width = attributes.width > 0 ? attributes.width : WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = attributes.height > 0 ? attributes.height : WindowManager.LayoutParams.WRAP_CONTENT;
        }
    }

    private static Attributes copy(Attributes from) {
        Attributes to = new Attributes();
        to.width = from.width;
        to.height = from.height;
        to.minWidth = from.minWidth;
        to.minHeight = from.minHeight;
        to.maxWidth = from.maxWidth;
        to.maxHeight = from.maxHeight;
        to.flags = from.flags;
        return to;
    }

    private static int clamp(int value, int min, int max) {
        if (max > 0 && value > max) {
            value = max;
        }
        return value < min ? min : value;
    }

    /** The window's root view, standing in for the host's window decor. */
    private final class Root extends FrameLayout {

        Root(Context context) {
            super(context);
        }

        @Override
        public boolean showContextMenuForChild(View originalView) {
            ContextMenuBuilder menu = new ContextMenuBuilder(getContext());
            return menu.showDialog(originalView, getWindowToken()) != null;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP
                    && app.onBackPressed()) {
                return true;
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            app.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
