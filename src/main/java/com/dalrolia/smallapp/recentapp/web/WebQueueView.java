/*
 * A WebView that loads queued URLs one at a time so its ThumbnailChromeClient can capture each
 * page. addUrl queues a URL and starts it at once when the client reports no progress;
 * processQueue takes the next URL, gives the client a fresh WebAppEntry and loads it. When the
 * queue is empty a done broadcast is sent. All queue handling needs a ThumbnailChromeClient
 * installed; with any other client URLs are queued but never loaded.
 */
package com.dalrolia.smallapp.recentapp.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalrolia.debug.Logger;
import com.dalrolia.smallapp.recentapp.database.WebAppEntry;

import java.net.URL;
import java.util.LinkedList;

public class WebQueueView extends WebView {
    /**
     * Used as a FIFO: add appends at the tail and pop removes from the head.
     */
    private LinkedList pendingUrls = new LinkedList();
    WebChromeClient chromeClient;

    public WebQueueView(Context context) {
        super(context);
        configureSettings();
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
        // Keeps the client so the queue methods can query its progress and completion state.
        this.chromeClient = client;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebSettings settings = this.getSettings();
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        settings.setAppCachePath(this.getContext().getCacheDir().toString());
        settings.setAppCacheEnabled(true);
        settings.setSaveFormData(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            settings.setDatabasePath(this.getContext().getFilesDir().toString() + "/database");
        }

        this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        this.setScrollbarFadingEnabled(true);
        this.setDrawingCacheEnabled(false);
        // The overridden setWebChromeClient also stores this client in chromeClient.
        this.setWebChromeClient(new ThumbnailChromeClient(getContext()));
        this.setWebViewClient(new ThumbnailWebViewClient(this));
    }

    public void addUrl(URL url) {
        Logger.log("THUMB_WEB: ADD URL " + url);
        pendingUrls.add(url);
        boolean idle = true;
        if (chromeClient instanceof ThumbnailChromeClient) {
            // hasProgress stays true from the first progress callback until the client saves, so
            // while a page is loading addUrl only queues.
            idle = !((ThumbnailChromeClient) chromeClient).hasProgress();
        }

        if (idle) {
            Logger.log("THUMB_WEB: WebView is idling. Processing Next URL");
            this.loadNext();
        } else {
            Logger.log("THUMB_WEB: URL is queued");
        }
    }

    public boolean loadNext() {
        return processQueue(false);
    }

    public boolean processQueue(boolean force) {
        if (chromeClient instanceof ThumbnailChromeClient) {
            ThumbnailChromeClient client = (ThumbnailChromeClient) chromeClient;
            // A forced call on a page that has started but not finished stops it and saves
            // whatever was captured; a page with no progress yet is left alone.
            if (force && !client.isComplete() && client.hasProgress()) {
                this.stopLoading();
                client.saveThumbnail(this);
                Logger.log("THUMB_WEB: Forcing to Save Webpage");
            }
            if (pendingUrls.size() > 0) {
                // Blanks the view before the next page; setWebApp runs before loadUrl so the
                // callbacks for the new page fill the new entry.
                this.loadUrl("about:blank");
                URL url = (URL) pendingUrls.pop();
                Logger.log("THUMB_WEB: Processing Next URL " + url);
                client.setWebApp(new WebAppEntry(url, url.toExternalForm()));
                loadUrl(url.toExternalForm());
                return true;
            } else {
                Logger.log("THUMB_WEB: No More Task");
                LocalBroadcastManager.getInstance(getContext().getApplicationContext()).sendBroadcast(new Intent("com.dalrolia.smallapp.CACHE_WEB_APP_DONE"));
            }
        }
        // Returns true only when a URL was started.
        return false;
    }

}
