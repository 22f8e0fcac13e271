/*
 * Collects the title, favicon and a captured page image for the WebAppEntry currently set, as the
 * WebView reports them, and stores the entry once all three have arrived. Each callback fills its
 * part and sets its flag under the object's lock, then calls saveIfReady; saveThumbnail lets
 * WebQueueView force a save of a partly loaded page. After a save the entry is cleared and the
 * flags reset, so late callbacks for the same page are ignored until setWebApp supplies the next
 * entry.
 */
package com.dalrolia.smallapp.recentapp.web;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.dalrolia.debug.BitmapUtils;
import com.dalrolia.debug.Logger;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.FastAppSwitcherApp;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.database.WebAppEntry;
import com.dalrolia.smallapp.recentapp.database.WebAppStore;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;

public class ThumbnailChromeClient extends WebChromeClient {

    private Context context;
    private WebAppEntry webApp;
    private boolean titleReceived = false;
    private boolean iconReceived = false;
    private boolean pageFinished = false;
    /**
     * Set by any progress callback and cleared only after a save; WebQueueView reads it through
     * hasProgress to decide whether the view is busy.
     */
    private boolean progressSeen = false;

    public ThumbnailChromeClient(Context context) {
        super();
        this.context = context;
    }

    public void setWebApp(WebAppEntry entry) {
        this.webApp = entry;
    }

    private void resetFlags() {
        progressSeen = false;
        titleReceived = false;
        iconReceived = false;
        pageFinished = false;
    }

    public boolean isComplete() {
        return titleReceived && iconReceived && pageFinished;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        progressSeen = true;
        // On reaching 100 the page is captured outside the lock and stored in image slot 3, which
        // saveThumbnail also fills; the favicon goes to slot 2.
        if (newProgress == 100) {
            Bitmap b = BitmapUtils.captureWebViewIcon(context, view);
            synchronized (this) {
                if (webApp != null) {
                    webApp.setImage(3, b);
                    pageFinished = true;
                    saveIfReady(false);
                }
            }
        }
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        super.onReceivedIcon(view, icon);
        Logger.log("THUMB_WEB:" + "WebView favicon thumbnail = " + icon.getByteCount());
        synchronized (this) {
            if (webApp != null) {
                webApp.setImage(2, icon);
                iconReceived = true;
                saveIfReady(false);
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        Logger.log("THUMB_WEB:" + "WebView title = " + title);
        synchronized (this) {
            if (webApp != null) {
                webApp.setTitle(title);
                titleReceived = true;
                saveIfReady(false);
            }
        }
    }

    public void saveThumbnail(WebView view) {
        Bitmap b = BitmapUtils.captureWebViewIcon(context, view);
        synchronized (this) {
            if (webApp != null) {
                webApp.setImage(3, b);
                saveIfReady(true);
            }
        }
    }

    /**
     * Saves when all three flags are set, or unconditionally when force is true. Without
     * pro_license at most three web apps may be stored: with a count of 3 and an entry the store
     * does not already hold, only a limit toast is shown and nothing is stored, while an entry
     * already present is updated even at the limit.
     */
    private void saveIfReady(boolean force) {
        if ((titleReceived && iconReceived && pageFinished) || force) {
            WebAppStore store = WebAppStore.getInstance(context.getApplicationContext());
            SharedPreferences pref = SettingsHelper.getPreferences(context);
            if (!pref.getBoolean("pro_license", false) && store.count() >= 3 && store.find(this.webApp) == null) {
                ToastUtil.show(context.getApplicationContext(), R.string.txt_web_app_limited, Toast.LENGTH_SHORT);
            } else {
                if (webApp != null) {
                    Logger.log("THUMB_WEB: Web Page Thumbnail " + this.webApp.getColumnValue(0) + " is stored into Database");
                    // After the upsert, any icon cached for this entry's component name is
                    // evicted, since its images have just changed.
                    store.upsert(this.webApp);
                    ((FastAppSwitcherApp) context.getApplicationContext()).getIconCache().evict(webApp.getComponentName());
                    ToastUtil.show(context.getApplicationContext(), context.getResources().getString(R.string.txt_web_retrieve_help_done, this.webApp.getColumnValue(0)), Toast.LENGTH_SHORT);
                    synchronized (this) {
                        webApp = null;
                        resetFlags();
                    }
                }
                // Sent whenever the limit did not block, even when no entry was set, so listeners
                // learn this page is done.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.dalrolia.smallapp.CACHE_WEB_APP_DONE"));
            }
        }
    }

    public boolean hasProgress() {
        return progressSeen;
    }
}
