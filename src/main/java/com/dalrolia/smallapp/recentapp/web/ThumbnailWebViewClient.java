/*
 * Returns false for every navigation, so redirects and link clicks load inside the same WebView
 * instead of leaving it.
 */
package com.dalrolia.smallapp.recentapp.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class ThumbnailWebViewClient extends WebViewClient {
    final WebQueueView webView;

    ThumbnailWebViewClient(WebQueueView web) {
        super();
        this.webView = web;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
