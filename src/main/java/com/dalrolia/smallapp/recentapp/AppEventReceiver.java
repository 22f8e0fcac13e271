/*
 * Routes broadcasts to the FastAppSwitcher it was built with, dispatching on the action string and
 * ignoring unknown actions. Most cases clear the application's shared recent-app list or icon
 * cache, then refresh or resize the switcher. Web-app caching works as a queue: CACHE_WEB_APP adds
 * a URL to a lazily created WebQueueView and arms switcher.webCacheTimeoutTask. Each
 * CACHE_WEB_APP_DONE disarms that task, advances the queue, and either re-arms the timeout or
 * tears the view down. onReceive is synchronized, so two deliveries to the same receiver instance
 * never run at once.
 */
package com.dalrolia.smallapp.recentapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.dalrolia.debug.Logger;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;
import com.dalrolia.smallapp.recentapp.web.WebQueueView;

import java.net.MalformedURLException;
import java.net.URL;

class AppEventReceiver extends BroadcastReceiver {
    final FastAppSwitcher switcher;

    AppEventReceiver(FastAppSwitcher f) {
        super();
        switcher = f;
    }

    @Override
    synchronized public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        long aTime = System.currentTimeMillis();
        Logger.debug("ANR: Intent RCV: " + intent.getAction() + " at time: " + aTime);
        FastAppSwitcherApp app = (FastAppSwitcherApp) switcher.getApplicationContext();

        switch (action) {
            case "com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST":
                switcher.refreshAppList();
                break;

            case "com.dalrolia.smallapp.recentapp.REFRESH_INSTALLED":
                app.getRecentApps().clear();
                app.getIconCache().clear();
                // Recent apps and icons are cleared before setupRequirement, so it rebuilds from
                // empty. The CLEAR_ICON_PACK extra defaults to false when absent.
                switcher.setupRequirement(intent.getBooleanExtra("com.dalrolia.smallapp.CLEAR_ICON_PACK", false));
                break;

            case "com.dalrolia.smallapp.CACHE_WEB_APP":
                try {
                    URL url = new URL(intent.getStringExtra(Intent.EXTRA_TEXT));
                    ToastUtil.show(switcher.getApplicationContext(),
                            switcher.getResources().getString(R.string.txt_web_retrieve_help_ongoing,
                                    url.toExternalForm()), Toast.LENGTH_SHORT);
                    // The queue view is created and attached to webViewCacher only while
                    // switcher.webView is null; later URLs are added to the same view.
                    if (switcher.webView == null) {
                        switcher.webView = new WebQueueView(switcher);
                        switcher.webViewCacher.addView(switcher.webView);
                    }

                    switcher.webView.addUrl(url);
                    // 45 s timeout: webCacheTimeoutTask runs unless a CACHE_WEB_APP_DONE broadcast
                    // cancels it first.
                    switcher.postDelayed(switcher.webCacheTimeoutTask, 45000);
                } catch (MalformedURLException e) {
                    ToastUtil.show(switcher.getApplicationContext(), R.string.txt_web_app_url_invalid, Toast.LENGTH_SHORT);
                }
                break;

            case "com.dalrolia.smallapp.CACHE_WEB_APP_DONE":
                switcher.removeCallbacks(switcher.webCacheTimeoutTask);
                if (switcher.webView != null) {
                    // When loadNext returns false, the web view is destroyed and no timeout is
                    // armed. When it returns true, a fresh 45000 ms timeout covers the next load.
                    if (!switcher.webView.loadNext()) {
                        switcher.destroyWebView();
                    } else {
                        switcher.postDelayed(switcher.webCacheTimeoutTask, 45000);
                    }
                }

                // This runs even when there is no web view, so a DONE arriving after teardown
                // still clears icons, resizes and refreshes the list.
                app.getIconCache().clear();
                switcher.adjustSize(false);
                switcher.refreshAppList();
                break;

            case "com.dalrolia.smallapp.recentapp.SET_TO_STOCK":
                // Same as REFRESH_INSTALLED, except the icon-pack setting is reset first.
                SettingsHelper.resetIconPack(app);
                app.getRecentApps().clear();
                app.getIconCache().clear();
                switcher.setupRequirement(intent.getBooleanExtra("com.dalrolia.smallapp.CLEAR_ICON_PACK", false));
                break;

            case Intent.ACTION_SCREEN_OFF:
                switcher.removeCallbacks(switcher.checkerTask);
                break;

            case Intent.ACTION_SCREEN_ON:
                // Queues checkerTask with no delay. TopActivityChecker reposts checkerTask from
                // there, and SCREEN_OFF removes the pending post to end that loop.
                switcher.postDelayed(switcher.checkerTask, 0);
                break;

            case "com.dalrolia.smallapp.RESTART_APP":
                // Set before finish, so the flag is already true while the switcher tears down.
                // scheduleRestart(true, false) restarts after 500 ms without the confirmation
                // dialog.
                switcher.changingConfiguration = true;
                switcher.destroyWebView();
                app.scheduleRestart(true, false);
                switcher.finish();
                break;

            case "com.dalrolia.smallapp.recentapp.REFRESH_PIN":
                switcher.adjustPinButton();
                break;

            case "com.dalrolia.smallapp.REFRESH_BG":
                switcher.adjustBackground();
                switcher.refreshAppList();
                break;

            case "com.dalrolia.smallapp.MIN_W":
                switcher.minimize();
                break;

            case "com.dalrolia.smallapp.RES_W":
                switcher.restore();
                break;

            case "com.dalrolia.smallapp.ADJUST_SIZE":
                switcher.adjustSize(false);
                switcher.refreshAppList();
                break;

            default:
                break;
        }
    }
}
