/*
 * Moves the switcher's web view queue forward one step per run; the null check makes a run that
 * comes after destroyWebView do nothing.
 */
package com.dalrolia.smallapp.recentapp;

/**
 * Advances the web queue and tears the web view down when processQueue returns false.
 */
class WebCacheTimeoutTask implements Runnable {
    final FastAppSwitcher switcher;

    WebCacheTimeoutTask(FastAppSwitcher f) {
        switcher = f;
    }

    @Override
    public void run() {
        synchronized (this) {
            if (switcher.webView != null) {
                if (!switcher.webView.processQueue(true)) {
                    switcher.destroyWebView();
                }
            }
        }
    }
}
