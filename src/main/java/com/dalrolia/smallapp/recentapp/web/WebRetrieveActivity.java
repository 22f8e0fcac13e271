/*
 * Handles text shared to the app with ACTION_SEND: the text is parsed as a URL, stored as a web
 * app entry if the free limit allows, and then handed on by broadcast so the page can be cached.
 * Every path through the send branch ends by finishing the activity half a second later; intents
 * with other actions do nothing.
 */
package com.dalrolia.smallapp.recentapp.web;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dalrolia.debug.Logger;
import com.dalrolia.debug.ToastUtil;
import com.dalrolia.smallapp.recentapp.R;
import com.dalrolia.smallapp.recentapp.database.WebAppEntry;
import com.dalrolia.smallapp.recentapp.database.WebAppStore;
import com.dalrolia.smallapp.recentapp.setting.SettingsHelper;

import java.net.MalformedURLException;
import java.net.URL;

public class WebRetrieveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log("WBRTACT: Command to Add Web App is received. Processing.. ");
        Intent intent = getIntent();
        if (intent.getAction().equals(Intent.ACTION_SEND)) {
            String urlText = null;
            try {
                urlText = intent.getStringExtra(Intent.EXTRA_TEXT);
                Logger.log("WBRTACT: " + urlText);
                URL webPage = new URL(urlText);
                WebAppEntry entry = new WebAppEntry(webPage, webPage.toExternalForm());
                SharedPreferences pref = SettingsHelper.getPreferences(getApplicationContext());
                WebAppStore store = WebAppStore.getInstance(getApplicationContext());
                // Same limit as ThumbnailChromeClient: without pro_license a new entry is refused
                // once three are stored, e.g. count 3 and an unknown URL shows the limit toast,
                // while a URL already stored is upserted again.
                if (pref.getBoolean("pro_license", false) || store.count() < 3 || store.find(entry) != null) {
                    store.upsert(entry);
                    // When the refresh extra is true, the app-list refresh broadcast and the
                    // confirmation toast are skipped; the cache request below is sent either way.
                    if (!intent.getBooleanExtra("com.dalrolia.recentapp.smallapp.refresh", false)) {
                        Intent cmd = new Intent("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(cmd);
                        ToastUtil.show(this, getResources().getString(R.string.txt_toast_app_set_as_fav, webPage.toExternalForm()), Toast.LENGTH_LONG);
                    }
                    Intent startWeb = new Intent("com.dalrolia.smallapp.CACHE_WEB_APP");
                    // Carries the original shared text, not the normalized external form.
                    startWeb.putExtra(Intent.EXTRA_TEXT, urlText);
                    LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(startWeb);
                    finishDelayed();
                } else {
                    ToastUtil.show(this, R.string.txt_web_app_limited, Toast.LENGTH_LONG);
                    finishDelayed();
                }
            } catch (MalformedURLException e) {
                ToastUtil.show(this, R.string.txt_web_app_url_invalid, Toast.LENGTH_SHORT);
                finishDelayed();
            }
        }
    }

    private void finishDelayed() {
        Handler handler = new Handler();
        // Handler() binds to the current thread's looper, the main one in onCreate, so finish runs
        // on the UI thread.
        handler.postDelayed(new FinishActivityTask(this), 500);
    }
}
