/*
 * Runs a small floating window that lists recent or favourite apps in a TwoWayView and reacts to
 * window, list, button and broadcast events. Two loaders feed it: a SetupLoader reports under id 6
 * and then starts an animated mode switch, while an AppListLoader reports under id 7, fills the
 * shared adapter, hides the progress bar, restores the scroll position, ends any pending flip
 * animation and re-arms the periodic checker task. Window size, background colour and pin icon are
 * recomputed from shared preferences each time their adjust methods run. Icon caching runs on a
 * low-priority HandlerThread whose Handler is shared with the adapter, and that thread is ended in
 * onDestroy. Receivers registered in onStart are unregistered in onStop, so those two callbacks
 * must stay paired.
 */
package com.dalrolia.smallapp.recentapp;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalrolia.debug.ColorUtils;
import com.dalrolia.debug.DialogUtils;
import com.dalrolia.debug.Logger;
import com.dalrolia.debug.Theme;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.BaseSmallApp;
import com.dalrolia.smallapp.recentapp.adapter.RecentAppAdapter;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.model.SwitchItem;
import com.dalrolia.smallapp.recentapp.animation.FlipAnimator;
import com.dalrolia.smallapp.recentapp.loader.AppListLoader;
import com.dalrolia.smallapp.recentapp.loader.SetupLoader;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.setting.activity.FastAppSettingActivity;
import com.dalrolia.smallapp.recentapp.setting.activity.QuickAddActivity;
import com.dalrolia.smallapp.recentapp.setting.fragments.FavAppsFragment;
import com.dalrolia.smallapp.recentapp.setting.fragments.ShortcutFragment;
import com.dalrolia.smallapp.recentapp.util.ProLicenseManager;
import com.dalrolia.smallapp.recentapp.web.WebQueueView;
import org.lucasr.twowayview.TwoWayView;
import com.sony.smallapp.SdkInfo;
import com.sony.smallapp.SmallAppWindow;

import java.util.ArrayList;
import java.util.List;

public class FastAppSwitcher
        extends BaseSmallApp
        implements Loader.OnLoadCompleteListener<List<RecentItem>>,
        SwipeRefreshLayout.OnRefreshListener,
        MenuItem.OnMenuItemClickListener,
        View.OnClickListener,
        View.OnCreateContextMenuListener,
        View.OnLayoutChangeListener,
        View.OnLongClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        PopupMenu.OnMenuItemClickListener,
        SmallAppWindow.OnWindowStateChangeListener {
    /**
     * Starts as this app's own package name, set in onCreate.
     */
    String lastTopApp;
    /**
     * Holds the current mode; onCreate builds it from the "app_modes" preference, and refreshMode,
     * isRecentMode and the list loader read it.
     */
    SwitchItem switchItem;
    /**
     * Posts onto the cache thread's looper; it is created in onCreate and is null before then,
     * which cacheVisibleIcons checks for.
     */
    Handler cacheHandler;
    FrameLayout webViewCacher;
    /**
     * Posted after each id-7 load with the "automatic_interval" delay and 500 ms after the window
     * is restored; removed in onStop, onDestroy, stopChecker and when the window is minimized.
     */
    Runnable checkerTask = new TopActivityChecker(this);
    private TwoWayView recentAppView;
    private View refresher;
    private ImageButton settingsButton;
    private ImageButton minimizeButton;
    private ImageButton pinButton;
    private ImageView miniThumb;
    private Drawable backgroundDrawable;
    /**
     * Scroll state saved by onStop and refreshAppList; whichever of onStart or the next id-7
     * completion sees it first restores it and clears it, so it is applied once.
     */
    private Parcelable savedListState;
    private HandlerThread cacheThread;
    ProgressBar progressBar;
    WebQueueView webView = null;
    Runnable webCacheTimeoutTask = new WebCacheTimeoutTask(this);
    private SetupLoader setupLoader = null;
    private AppListLoader refreshLoader = null;
    private final BroadcastReceiver eventReceiver = new AppEventReceiver(this);
    /**
     * Set when the base class returns false from onSmallAppConfigurationChanged; onDestroy then
     * releases caches instead of reading "persist_on_exit".
     */
    boolean changingConfiguration = false;
    /**
     * Created lazily by cacheVisibleIcons and reused afterwards with a new adapter, start position
     * and direction.
     */
    private ItemCacher itemCacher = null;
    private Runnable autoMinimizeTask = new MinimizeRunnable(this);
    /**
     * Animator started by setupRequirement or setRecentMode; the next id-7 completion calls
     * flipOut on it and clears it, or resets the list's rotation and alpha if none is set.
     */
    private FlipAnimator listAnimator;
    /**
     * Posted 100 ms after each layout change of the list.
     */
    private final Runnable layoutTask = new SaveSizeRunnable(this);

    /**
     * Dispatches loader results by id: 6 comes from the SetupLoader in setupRequirement and 7 from
     * the AppListLoader in refreshModeInternal; any other id is ignored.
     */
    public void handleLoadComplete(Loader<List<RecentItem>> loader, List<RecentItem> data) {
        Logger.debug("ANR: onLoadComplete..");
        // Detaching first means each loader delivers at most once to this listener, even if its
        // content changes later.
        loader.unregisterListener(this);
        switch (loader.getId()) {
            case 6:
                // After setup, switches to the current mode through the animated path, which shows
                // the progress bar and flips the list in.
                setRecentMode(switchItem.getRecent(), true);
                break;

            case 7:
                RecentAppAdapter adapter = (RecentAppAdapter) recentAppView.getAdapter();
                if (adapter != null) {
                    // Locks the adapter so onItemClick, which takes the same lock, cannot read it
                    // between clear and addAll.
                    synchronized (adapter) {
                        adapter.clear();
                        adapter.addAll(data);
                        adapter.notifyDataSetChanged();
                    }
                }

                toggleProgressBar(false);

                SmallAppWindow wnd = getWindow();
                if (wnd != null) {
                    SmallAppWindow.Attributes atr = wnd.getAttributes();
                    // Only a window taller than wide stops the pull-to-refresh spinner; the cast
                    // requires the refresher to be a SwipeRefreshLayout in that shape.
                    if (atr.height > atr.width) {
                        ((SwipeRefreshLayout) refresher).setRefreshing(false);
                    }

                    // A saved state wins over the default position, so a refresh started from
                    // refreshAppList keeps the user's scroll.
                    if (savedListState != null) {
                        recentAppView.onRestoreInstanceState(savedListState);
                        savedListState = null;
                    } else {
                        // With "reverse_list" on, the list jumps to its last item, e.g. index 9 of
                        // 10 items, otherwise to index 0.
                        boolean reverse = SettingsHelper.getPreferences(getApplicationContext()).getBoolean("reverse_list", false);
                        if (reverse) {
                            recentAppView.setSelection(recentAppView.getCount() - 1);
                        } else {
                            recentAppView.setSelection(0);
                        }
                    }

                    if (listAnimator != null) {
                        Logger.debug("DONE: Anim is lined");
                        listAnimator.flipOut();
                        listAnimator = null;
                    } else {
                        // Without a pending animator, any rotation or fade left on the list is
                        // undone so it is shown flat and opaque.
                        recentAppView.setRotationX(0);
                        recentAppView.setRotationY(0);
                        recentAppView.setAlpha(1);
                    }

                    // The interval preference is in seconds; the default 3 becomes 3000 ms before
                    // the checker task runs.
                    postDelayed(checkerTask, SettingsHelper.getPreferences(getApplicationContext()).getInt("automatic_interval", 3) * 1000);
                }

                // Starts icon caching from position 0, moving forward through the newly loaded
                // items.
                cacheVisibleIcons(adapter, 0, true);
                break;

            default:
                break;
        }
    }

    public boolean isRecentMode() {
        return switchItem.getRecent();
    }

    /**
     * Derives the background colour from "trans_level" (default 128) and "black_or_white" through
     * ColorUtils.toDarkColor, writes it into the background_base layer of the window's layered
     * drawable, and gives a swipe refresher, when present, the dark activity colour. It is
     * synchronized on this object, like the other adjust methods.
     */
    final synchronized void adjustBackground() {
        Logger.debug("ANR: adjustBackground..");
        Context context = getApplicationContext();
        SharedPreferences pref = SettingsHelper.getPreferences(context);
        int trans = pref.getInt("trans_level", 128);
        boolean black_or_white = pref.getBoolean("black_or_white", false);
        int back = ColorUtils.toDarkColor(trans, black_or_white);

        SmallAppWindow apw = getWindow();
        if (apw != null) {
            apw.setBackgroundDrawable(backgroundDrawable);
        }

        // The casts require R.drawable.background to be a LayerDrawable whose background_base
        // layer is a GradientDrawable.
        if (backgroundDrawable != null) {
            ((GradientDrawable) ((LayerDrawable) backgroundDrawable).findDrawableByLayerId(R.id.background_base)).setColor(back);
        }

        if (refresher instanceof SwipeRefreshLayout) {
            Resources resources = this.getResources();
            SwipeRefreshLayout refresh = (SwipeRefreshLayout) refresher;
            refresh.setColorSchemeColors(
                    ColorUtils.getCompatColor(resources,
                                              R.color.activity_color_dark)
            );
        }
    }

    /**
     * Gives the minimized view the same preference-derived colour as the full window, and shows
     * the launcher icon in recent mode or the favourites icon otherwise.
     */
    private void adjustMinimizedView() {
        SharedPreferences pref = SettingsHelper.getPreferences(this.getApplicationContext());
        int backColor = ColorUtils.toDarkColor(pref.getInt("trans_level", 128), pref.getBoolean("black_or_white", false));
        setMinimizedBackgroundColor(backColor);
        boolean isRecent = switchItem.getRecent();
        Logger.debug("ANR: adjustMinimizedView.." + isRecent);
        miniThumb.setImageResource(isRecent ? R.drawable.ic_launcher : R.drawable.ic_fav);
    }

    /**
     * Updates the pin button icon and description from the auto-minimize setting.
     */
    final synchronized void adjustPinButton() {
        Logger.debug("ANR: adjustPinButton..");
        Context context = this.getApplicationContext();
        SharedPreferences pref = SettingsHelper.getPreferences(context);
        // Defaults to true, matching the default read by onClick and onWindowBlurred.
        boolean autoMin = pref.getBoolean("auto_minimize_on_blur", true);
        pinButton.setImageDrawable(this.getResources().getDrawable(autoMin ? R.drawable.ic_pin_up : R.drawable.ic_pin_down));
        // The description names the opposite state to the icon; onLongClick shows this text as a
        // toast.
        pinButton.setContentDescription(this.getResources().getString(autoMin ? R.string.txt_pin_down : R.string.txt_pin_up));
    }

    /**
     * Adjusting size of Window, Buttons, and List
     */
    synchronized void adjustSize(boolean fromSettings) {
        Logger.debug("ANR: adjustSize..");
        SmallAppWindow apw = getWindow();
        if (apw != null) {
            SmallAppWindow.Attributes apa = apw.getAttributes();
            Context context = this.getApplicationContext();

            SharedPreferences pref = SettingsHelper.getPreferences(context);
            boolean compact_mode = pref.getBoolean("compact_mode", false);
            // With fromSettings the orientation comes from "vertical_mode" (default true);
            // otherwise from the window's shape, e.g. 400 wide by 600 high counts as portrait.
            boolean is_portrait = fromSettings ? pref.getBoolean("vertical_mode", true) : apa.height > apa.width;

            // Landscape On
            if (!is_portrait) {
                int height = this.getResources().getDimensionPixelSize(
                        compact_mode ?
                                R.dimen.compact_height_landscape :
                                R.dimen.default_height_landscape);
                int width = this.getResources().getDimensionPixelSize(
                        R.dimen.default_width_landscape);

                // Landscape pins the height by giving current, minimum and maximum one value,
                // while the width is only bounded below.
                apa.height = height;
                apa.maxHeight = height;
                apa.minHeight = height;
                apa.minWidth = width;

                apa.flags |= 1;

            } else {
                int height = this.getResources().getDimensionPixelSize(
                        R.dimen.default_height_portrait);
                int width = this.getResources().getDimensionPixelSize(
                        compact_mode ?
                                R.dimen.compact_width_portrait :
                                R.dimen.default_width_portrait);

                // Portrait does the reverse: the width is fixed by current, minimum and maximum,
                // while the height gets only a minimum.
                apa.minHeight = height;
                apa.width = width;
                apa.maxWidth = width;
                apa.minWidth = width;

                // The lowest flag bit is set in landscape and in normal portrait, and cleared only
                // in compact portrait.
                if (!compact_mode) {
                    apa.flags |= 1;
                } else {
                    apa.flags &= ~1;
                }
            }

            ImageButton[] buttons = new ImageButton[]{
                    minimizeButton,
                    pinButton,
                    settingsButton
            };
            int buttonSize = this.getResources().getDimensionPixelSize(
                    compact_mode ?
                            R.dimen.compact_button_size :
                            R.dimen.default_button_size);
            // Each found button gets the same square size; a null entry is skipped.
            for (ImageButton button : buttons) {
                if (button != null) {
                    ViewGroup.LayoutParams lap = button.getLayoutParams();
                    lap.height = buttonSize;
                    lap.width = buttonSize;
                    button.setLayoutParams(lap);
                }
            }

            // Only a landscape layout whose refresher is a plain ImageButton gets a square
            // refresher, and the settings button's width is then set to the system app icon size.
            if (!is_portrait && refresher instanceof ImageButton) {
                //  Setting refresher button size
                ViewGroup.LayoutParams lap = refresher.getLayoutParams();
                lap.height = buttonSize;
                lap.width = buttonSize;
                refresher.setLayoutParams(lap);

                //  Setting settings button, dealing with different size
                int appSize = this.getResources().getDimensionPixelSize(
                        android.R.dimen.app_icon_size);
                if (settingsButton != null) {
                    lap = settingsButton.getLayoutParams();
                    lap.width = appSize;
                    settingsButton.setLayoutParams(lap);
                }
            }

            // Portrait with a swipe refresher changes the refresher's top and bottom margins;
            // landscape with a TwoWayView instead sets the list's right margin from the
            // bottom-margin dimension.
            if (is_portrait && refresher instanceof SwipeRefreshLayout) {
                int margin_top = this.getResources().getDimensionPixelSize(
                        compact_mode ?
                                R.dimen.compact_margin_top :
                                android.R.dimen.app_icon_size);
                int margin_bottom = this.getResources().getDimensionPixelSize(
                        !compact_mode ?
                                R.dimen.default_margin_bottom :
                                R.dimen.compact_margin_bottom);
                RelativeLayout.LayoutParams lap =
                        (RelativeLayout.LayoutParams) refresher.getLayoutParams();
                lap.setMargins(lap.leftMargin, margin_top, lap.rightMargin,
                               margin_bottom);
            } else if (!is_portrait && recentAppView instanceof TwoWayView) {
                int margin_bottom = this.getResources().getDimensionPixelSize(
                        !compact_mode ?
                                R.dimen.default_margin_bottom :
                                R.dimen.compact_margin_bottom);
                RelativeLayout.LayoutParams lap =
                        (RelativeLayout.LayoutParams) recentAppView.getLayoutParams();
                lap.setMargins(lap.leftMargin, lap.topMargin, margin_bottom,
                               lap.bottomMargin);
            }

            apa.flags |= 4;

            // Nothing reaches the window until this call, so every attribute change above is
            // applied in one step.
            apw.setAttributes(apa);
        }
    }

    /**
     * Hands the given tasks to a KillBackgroundTask run through the base class's execute; with no
     * arguments the array is empty.
     */
    public void killBackgroundTasks(ActivityManager.RecentTaskInfo... info) {
        Logger.debug("ANR: killBackgroundTasks..");
        execute(new KillBackgroundTask(this, info));
    }

    @Override
    public void onClick(View v) {
        Logger.debug("ANR: onClick..");
        // Routes by the identity of the clicked view; taps on list items go to onItemClick
        // instead.
        if (v == settingsButton) {
            Context context = getApplicationContext();
            SharedPreferences pref = SettingsHelper.getPreferences(context);
            String mode = pref.getString("app_modes", "0");

            // An "app_modes" value of "0" opens the settings screen directly; any other value
            // shows the quick-add popup, whose choices come back to onMenuItemClick.
            if (mode.equals("0")) {
                Intent intent = new Intent(this, FastAppSettingActivity.class);
                intent.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(intent);
            } else {
                // Marks a menu as open before showing it, as onCreateContextMenu also does.
                setMenuOpen(true);
                PopupMenu popup = new PopupMenu(this, v);
                popup.inflate(R.menu.quick_add);
                popup.setOnMenuItemClickListener(this);
                popup.show();
            }
        } else if (v == minimizeButton) {
            SmallAppWindow wnd = getWindow();
            if (wnd != null) {
                wnd.setWindowState(SmallAppWindow.WindowState.MINIMIZED);
            }

        } else if (v == pinButton) {
            Context context = getApplicationContext();
            SharedPreferences pref = SettingsHelper.getPreferences(context);
            boolean autoMin = pref.getBoolean("auto_minimize_on_blur", true);
            autoMin = !autoMin;
            // commit writes synchronously, so the new value is stored before the pin icon is
            // redrawn and the broadcast below is sent.
            pref.edit().putBoolean("auto_minimize_on_blur", autoMin).commit();
            adjustPinButton();

            Context ctx = this.getApplicationContext();
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(ctx);
            // Announces the change through the in-process LocalBroadcastManager.
            Intent it = new Intent("com.dalrolia.recentapp.REFRESH_AUTO_MIN");
            mgr.sendBroadcast(it);
        } else if (v == refresher) {
            this.onRefresh();
        }
    }

    /**
     * Builds the window in a fixed order: mode and defaults from preferences, the layout chosen by
     * "vertical_mode", the cache thread, view lookups and listeners, the minimized view, and
     * finally size, background and pin icon, which need the views found above.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("ANR: onCreate..");

        lastTopApp = this.getPackageName();

        Logger.debug("DEBUG: On Create Called API " + SdkInfo.VERSION.API_LEVEL);

        Context context;
        SharedPreferences pref;

        context = getApplicationContext();
        // The cast requires the application class to be FastAppSwitcherApp; onDestroy, onStop and
        // setupRequirement rely on the same.
        FastAppSwitcherApp app = (FastAppSwitcherApp) context;
        app.scheduleRestart(false, true);

        pref = SettingsHelper.getPreferences(context);
        String mode = pref.getString("app_modes", "0");
        // Only "1" starts in non-recent mode; "0" and any other value start in recent mode.
        switchItem = new SwitchItem(!mode.equals("1"));

        ProLicenseManager.setup(app);

        SettingsHelper.initDefaults(app);

        DialogUtils.setTheme(Theme.Dark);

        // The layout chosen here decides the concrete type of the refresher view, so later code
        // checks whether it is a SwipeRefreshLayout or an ImageButton instead of assuming one.
        boolean isPortrait = pref.getBoolean("vertical_mode", true);
        if (!isPortrait) {
            setContentView(R.layout.landscape_layout);
        } else {
            setContentView(R.layout.portrait_layout);
        }

        setTitle("");

        // Caching work runs on this minimum-priority thread. Its handler is shared with the
        // adapter and the item cacher.
        cacheThread = new HandlerThread("cacher");
        cacheThread.setPriority(Thread.MIN_PRIORITY);
        cacheThread.start();
        cacheHandler = new Handler(cacheThread.getLooper());
        // The first job on the thread, queued before any caching work can be posted.
        cacheHandler.post(new BackgroundPriorityRunnable(this));

        recentAppView = (TwoWayView) findViewById(R.id.rec_app_view);
        refresher = findViewById(R.id.rec_app_refresher);
        settingsButton = (ImageButton) findViewById(R.id.manage_setting);
        minimizeButton = (ImageButton) findViewById(R.id.minimize_btn);
        pinButton = (ImageButton) findViewById(R.id.pin_up_btn);
        backgroundDrawable = getResources().getDrawable(R.drawable.background);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        webViewCacher = (FrameLayout) findViewById(R.id.webview_cacher);

        recentAppView.setOnItemClickListener(this);
        recentAppView.setOnItemLongClickListener(this);
        // Starts with an empty list; the first id-7 load fills it.
        recentAppView.setAdapter(new RecentAppAdapter(this, new ArrayList<RecentItem>(), cacheHandler));
        recentAppView.setOnCreateContextMenuListener(this);
        // Single choice mode lets onCreateContextMenu and onMenuItemClick find the target item
        // through the checked position.
        recentAppView.setChoiceMode(TwoWayView.ChoiceMode.SINGLE);
        recentAppView.addOnLayoutChangeListener(this);
        recentAppView.setOnScrollListener(new ScrollListener(this, isPortrait));

        settingsButton.setOnClickListener(this);
        settingsButton.setOnLongClickListener(this);
        minimizeButton.setOnClickListener(this);
        minimizeButton.setOnLongClickListener(this);
        pinButton.setOnClickListener(this);
        pinButton.setOnLongClickListener(this);

        if (refresher instanceof SwipeRefreshLayout) {
            SwipeRefreshLayout _refresher = (SwipeRefreshLayout) refresher;
            _refresher.setOnRefreshListener(this);
        } else if (refresher instanceof ImageButton) {
            refresher.setOnClickListener(this);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        if (inflater != null) {
            // The RelativeLayout only supplies layout params; attachToRoot false keeps the view
            // detached so setMinimizedView can take it.
            View mini = inflater.inflate(R.layout.minimized_layout, new RelativeLayout(this), false);
            miniThumb = (ImageView) mini.findViewById(R.id.mini_thumb_fast);
            setMinimizedView(mini);
        }

        // true takes the orientation from "vertical_mode", the same preference that chose the
        // layout above.
        adjustSize(true);
        adjustBackground();
        adjustPinButton();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The checked list item fills the menu; it is used without a null check, so a valid
        // checked position is required.
        Logger.debug("ANR: onCreateContextMenu..");
        TwoWayView lv = (TwoWayView) v;
        int position = lv.getCheckedItemPosition();
        RecentItem item = (RecentItem) lv.getItemAtPosition(position);
        item.onCreateContextMenu(this, menu);
        setMenuOpen(true);
    }

    /**
     * Tears down loaders, animator, checker and cache thread, then either schedules a restart or
     * releases caches depending on changingConfiguration and "persist_on_exit".
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public void onDestroy() {
        Logger.debug("ANR: onDestroy..");
        super.onDestroy();

        Logger.debug("DEBUG: On Destroy Called");

        // stopLoading, abandon and reset run in that order, so a late result is not delivered and
        // the loader drops its data.
        if (setupLoader != null) {
            setupLoader.stopLoading();
            setupLoader.abandon();
            setupLoader.reset();
            setupLoader = null;
        }

        if (refreshLoader != null) {
            refreshLoader.stopLoading();
            refreshLoader.abandon();
            refreshLoader.reset();
            refreshLoader = null;
        }

        if (listAnimator != null) {
            listAnimator.reset();
            listAnimator = null;
        }

        removeCallbacks(checkerTask);

        if (cacheThread != null) {
            // quitSafely, available from API 18, lets messages already due finish; older versions
            // fall back to quit, which drops all pending ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                cacheThread.quitSafely();
            } else {
                cacheThread.quit();
            }
            cacheThread = null;
        }

        Context context = getApplicationContext();
        FastAppSwitcherApp app = (FastAppSwitcherApp) context;

        if (!changingConfiguration) {
            SharedPreferences pref = SettingsHelper.getPreferences(context);
            boolean persist_on_exit = pref.getBoolean("persist_on_exit", false);

            // With "persist_on_exit" on, the WebView is destroyed and a restart is scheduled;
            // otherwise caches are freed.
            if (persist_on_exit) {
                Logger.debug("DEBUG: I will restart automatically :)");
                destroyWebView();
                app.scheduleRestart(true, true);
            } else {
                Logger.debug("DEBUG: I am destroyed :(");
                app.releaseCaches();
            }
        } else {
            Logger.debug("DEBUG: I am on Configuration Change");
            app.releaseCaches();
        }
    }

    /**
     * Empties the container first, then stops, clears and destroys the WebView and drops the
     * reference; with no WebView only the container is emptied.
     */
    final synchronized void destroyWebView() {
        Logger.debug("ANR: destroyWebView..");
        webViewCacher.removeAllViews();
        if (webView != null) {
            webView.stopLoading();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
            Logger.debug("THUMB_WEB: WebView destroyed");
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onItemClick(AdapterView<?> parent,
            View view,
            int position,
            long id) {
        // The position is checked against the count under the adapter lock, so a click arriving
        // while an id-7 load swaps the data cannot read past the new end.
        Logger.debug("ANR: onItemClick..");
        RecentAppAdapter adapter = (RecentAppAdapter) parent.getAdapter();
        if (adapter != null) {
            synchronized (adapter) {
                if (position < adapter.getCount()) {
                    RecentItem item = adapter.getItem(position);
                    if (item != null) {
                        item.onClick(view);
                    }
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent,
            View view,
            int position,
            long id) {
        Logger.debug("ANR: onItemLongClick..");
        // The click sound plays only when the system sound-effects setting is exactly 1; a missing
        // setting reads as 0.
        if (Settings.System.getInt(getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0) == 1) {
            view.playSoundEffect(SoundEffectConstants.CLICK);
        }
        RecentItem item = (RecentItem) parent.getItemAtPosition(position);
        // The item itself decides whether the long press is consumed.
        return item.handleLongPress(parent, position);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Logger.debug("ANR: onLayoutChange..");
        // Each change posts the task with a 100 ms delay instead of running the work inline.
        postDelayed(layoutTask, 100);
    }

    @Override
    public void onLoadComplete(Loader<List<RecentItem>> loader, List<RecentItem> data) {
        // Every loader result goes through handleLoadComplete.
        handleLoadComplete(loader, data);
    }

    @Override
    public boolean onLongClick(View v) {
        Logger.debug("ANR: onLongClick..");
        // Shows the button's content description as a short toast and consumes the long press, so
        // no click follows it.
        ToastUtil.show(getApplicationContext(), v.getContentDescription(), Toast.LENGTH_SHORT);
        return true;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Serves both the quick-add popup and item menus, since the MenuItem and PopupMenu
        // listener interfaces declare this same method.
        Logger.debug("ANR: onMenuItemClick..");
        if (item.getGroupId() == R.id.quick_add) {
            Intent intent;
            switch (item.getItemId()) {
                case R.id.add_web_fav:
                    // The three quick-add actions minimize the window first; the settings entry
                    // does not.
                    minimize();
                    DialogUtils.launchInfoActivity(this, R.string.txt_web_app_add_title, R.id.add_web_fav, android.R.string.ok, android.R.string.cancel);
                    break;
                case R.id.pick_fav_apps:
                    minimize();
                    intent = new Intent(this, QuickAddActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The fragment class is passed as a Serializable extra under EXTRA_INTENT.
                    intent.putExtra(Intent.EXTRA_INTENT, FavAppsFragment.class);
                    startActivity(intent);
                    break;
                case R.id.shortcut_apps:
                    minimize();
                    intent = new Intent(this, QuickAddActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra(Intent.EXTRA_INTENT, ShortcutFragment.class);
                    startActivity(intent);
                    break;
                case R.id.settings:
                    intent = new Intent(this, FastAppSettingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(intent);
                    break;
            }
        } else if (item.getGroupId() == 20) {
            TwoWayView lv = recentAppView;
            int position = lv.getCheckedItemPosition();
            if (lv.getCount() > position) {
                RecentItem recItem = (RecentItem) lv.getItemAtPosition(position);
                recItem.onMenuItemSelected(this, item);
            }
        }
        return true;
    }

    @Override
    public void onRefresh() {
        Logger.debug("ANR: onRefresh..");
        this.refreshModeInternal(false);
    }

    @Override
    public boolean onSmallAppConfigurationChanged(Configuration newConfig) {
        Logger.debug("ANR: onSmallAppConfigurationChanged..");
        // A false result from the base class sets changingConfiguration before onDestroy can read
        // it.
        boolean result = super.onSmallAppConfigurationChanged(newConfig);
        if (!result) {
            changingConfiguration = true;
        }
        return result;
    }

    @Override
    public void onStart() {
        Logger.debug("ANR: onStart..");

        super.onStart();

        // These actions are received through the in-process LocalBroadcastManager.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalrolia.smallapp.recentapp.REFRESH_PIN");
        filter.addAction("com.dalrolia.smallapp.REFRESH_BG");
        filter.addAction("com.dalrolia.smallapp.ADJUST_SIZE");
        filter.addAction("com.dalrolia.smallapp.recentapp.REFRESH_INSTALLED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST");
        filter.addAction("com.dalrolia.smallapp.RESTART_APP");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("com.dalrolia.smallapp.CACHE_WEB_APP");
        filter.addAction("com.dalrolia.smallapp.CACHE_WEB_APP_DONE");
        filter.addAction("com.dalrolia.smallapp.recentapp.SET_TO_STOCK");
        filter.addAction("com.dalrolia.smallapp.FREE_MEMORY");
        filter.addAction("com.dalrolia.smallapp.MIN_W");
        filter.addAction("com.dalrolia.smallapp.RES_W");

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(eventReceiver, filter);

        // Screen on and off are system broadcasts, so the same receiver is also registered with
        // the context for them.
        filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(eventReceiver, filter);

        // Each start runs setup again, which shows the progress bar and flips the list in until
        // the following list load completes.
        setupRequirement(true);

        SmallAppWindow wnd = getWindow();
        if (wnd != null) {
            SmallAppWindow.Attributes atr = wnd.getAttributes();
            Context ctx = this.getApplicationContext();

            // Restores the stored window length for the current shape, taller than wide counting
            // as portrait; onStop saves it with the same test.
            SettingsHelper.restoreLength(wnd, ctx, atr.height > atr.width);
        }

        if (savedListState != null) {
            recentAppView.onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        Context ctx = this.getApplicationContext();
        SharedPreferences pref = SettingsHelper.getPreferences(ctx);
        // With "lp_nvr_ac" true, its default, on API 21 or later, every start also launches this
        // package's own launcher activity.
        boolean askUsageAccess = pref.getBoolean("lp_nvr_ac", true);

        if (askUsageAccess && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
            startActivity(launchIntent);
        }
    }

    @Override
    public void onStop() {
        Logger.debug("ANR: onStop..");

        super.onStop();

        Context applicationContext = this.getApplicationContext();
        FastAppSwitcherApp app = (FastAppSwitcherApp) applicationContext;

        // The checker is removed first so it does not run while the window is stopped.
        removeCallbacks(checkerTask);

        SmallAppWindow wnd = this.getWindow();
        if (wnd != null) {
            SmallAppWindow.Attributes atr = wnd.getAttributes();

            SettingsHelper.saveLength(wnd, app, atr.height > atr.width);
        }

        LocalBroadcastManager.getInstance(app).unregisterReceiver(eventReceiver);
        // Both registrations made in onStart are undone; Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver it does not hold, so these calls depend on
        // onStart having run.
        unregisterReceiver(eventReceiver);

        // The next onStart or id-7 completion restores this state.
        savedListState = recentAppView.onSaveInstanceState();
    }

    @Override
    public void onWindowBlurred() {
        Logger.debug("ANR: onWindowBlurred..");
        Context context = getApplicationContext();
        SharedPreferences pref = SettingsHelper.getPreferences(context);
        if (pref.getBoolean("auto_minimize_on_blur", true)) {
            // The delay preference is in seconds; the default 3 gives 3000 ms, and onWindowFocused
            // cancels the task if focus returns first.
            int delay = pref.getInt("auto_minimize_delay", 3) * 1000;
            Logger.debug("Lose Focus and Auto is On, Starting Auto Minimize after " + delay);
            postDelayed(autoMinimizeTask, delay);
        }
    }

    @Override
    public void onWindowFocused() {
        Logger.debug("ANR: onWindowFocused..");
        removeCallbacks(autoMinimizeTask);
    }

    @Override
    public void onWindowMaximized(boolean maximized) {
        Logger.debug("ANR: onWindowMaximized..");
    }

    @Override
    public void onWindowMinimized() {
        Logger.debug("ANR: onWindowMinimized..");
        adjustMinimizedView();
        // The checker stays off while minimized and is posted again 500 ms after the window is
        // restored.
        removeCallbacks(checkerTask);
    }

    @Override
    public void onWindowRestored() {
        Logger.debug("ANR: onWindowRestored..");
        postDelayed(checkerTask, 500);
    }

    public void openPreviousApp() {
        Logger.debug("ANR: openPreviousApp..");
        // The toast is shown before the task is queued.
        ToastUtil.show(getApplicationContext(), R.string.txt_open_prev, Toast.LENGTH_SHORT);
        execute(new OpenPreviousAppTask(this));
    }


    /**
     * Does nothing before the first cacheVisibleIcons call has created the cacher.
     */
    final void stopItemCacher() {
        if (itemCacher != null) {
            itemCacher.stop();
        }
    }

    public void refreshAppList() {
        Logger.debug("ANR: refreshAppList..");
        // Saving state here makes the id-7 completion restore the current scroll instead of
        // jumping to an end of the list.
        savedListState = recentAppView.onSaveInstanceState();
        this.refreshModeInternal(false);
    }

    final void refreshMode(boolean recent) {
        Logger.debug("ANR: refreshMode..");
        // XOR is true only when the mode actually changes, e.g. current true and requested false
        // gives true, while true and true gives false.
        boolean modeChanged = switchItem.getRecent() ^ recent;
        switchItem.setRecent(recent, this);
        refreshModeInternal(modeChanged);
    }

    private void refreshModeInternal(boolean modeChanged) {
        Logger.debug("ANR: refreshModeInternal..");
        // A load still running for an earlier call is no longer delivered.
        if (refreshLoader != null) {
            refreshLoader.abandon();
        }
        // The loader gets the adapter, the mode and whether it changed; its result arrives under
        // id 7.
        refreshLoader = new AppListLoader(this, (RecentAppAdapter) recentAppView.getAdapter(), switchItem, modeChanged);
        refreshLoader.registerListener(7, this);
        refreshLoader.startLoading();
    }

    /**
     * Reuses one ItemCacher: the first call creates it, and later calls point it at the given
     * adapter, start position and direction before starting it again.
     */
    void cacheVisibleIcons(RecentAppAdapter adapter, int position, boolean forward) {
        if (itemCacher == null) {
            itemCacher = new ItemCacher(this, adapter);
        } else {
            // A pending run of the cacher on the cache thread is removed before it is
            // reconfigured and restarted.
            if (cacheHandler != null) {
                cacheHandler.removeCallbacks(itemCacher);
            }
            itemCacher.setAdapter(adapter);
        }
        itemCacher.setStartPosition(position);
        itemCacher.setForward(forward);

        itemCacher.start();
    }

    @SuppressLint("NewApi")
    public void setRecentMode(boolean recent, boolean animated) {
        Logger.debug("ANR: setRecentModeAndAnimate..");
        stopItemCacher();
        if (animated) {
            toggleProgressBar(true);
            listAnimator = new ModeSwitchAnimator(this, this, recent).setView(recentAppView).flipIn();
        } else {
            refreshMode(recent);
        }
    }

    @SuppressWarnings("deprecation")
    public void setupRequirement(boolean first) {
        Logger.debug("ANR: setupRequirement..");
        toggleProgressBar(true);
        listAnimator = new SetupAnimator(this, this).setView(recentAppView).flipIn();

        setupLoader = new SetupLoader((FastAppSwitcherApp) getApplicationContext(), first);
        setupLoader.registerListener(6, this);
        setupLoader.startLoading();
    }

    public void stopChecker() {
        Logger.debug("ANR: stopChecker..");
        removeCallbacks(checkerTask);
    }

    @SuppressLint("NewApi")
    private synchronized void toggleProgressBar(boolean show) {
        Logger.debug("ANR: toggleProgressBar..");
        SharedPreferences pref = SettingsHelper.getPreferences(this.getApplicationContext());
        int animSpeed = pref.getInt("anim_speed", 300);

        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        }

        Runnable runnable = new HideProgressTask(this);

        ViewPropertyAnimator anim = progressBar.animate()
                .setDuration(animSpeed)
                .alpha(show ? 1 : 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            anim.withLayer();

            if (!show) {
                anim.withEndAction(runnable);
            }
        } else {
            if (!show) {
                postDelayed(runnable, animSpeed);
            }
        }
    }

    @Override
    public View getBaseViewer() {
        // Looks up base_viewer in the current layout, giving null if it is absent.
        return findViewById(R.id.base_viewer);
    }

    @Override
    public boolean onBackPressed() {
        // Back minimizes the window and reports the event as handled.
        minimize();

        return true;
    }
}
