/*
 * Stand-in for the app-store billing client: there is no store here, so it answers as for an
 * unpaid user. Setup succeeds, the inventory holds no purchase and a purchase flow fails. Only a
 * test may record a purchase (recordPurchaseForTest); the inventory then holds it and a purchase
 * flow for that SKU succeeds. Results are delivered on the main thread, as the store's are.
 */
package com.dalrolia.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dalrolia.smallapp.recentapp.util.InventoryListener;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {

    private static final Set<String> testPurchases = new HashSet<String>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public BillingHelper(Context context, String key) {
    }

    /** Test-only: the store reports this SKU as bought from now on. */
    public static void recordPurchaseForTest(String sku) {
        testPurchases.add(sku);
    }

    public void startSetup(final SetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new ErrorDetail(0, "Setup successful."));
            }
        });
    }

    public void queryInventory(final InventoryListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Purchase[] owned = new Purchase[testPurchases.size()];
                int i = 0;
                for (String sku : testPurchases) {
                    owned[i++] = new Purchase(sku);
                }
                listener.onInventoryFinished(new ErrorDetail(0, "Inventory refresh successful."), new Inventory(owned));
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode,
            final PurchaseFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (testPurchases.contains(sku)) {
                    listener.onPurchaseFinished(new ErrorDetail(0, "Success"), new Purchase(sku));
                } else {
                    listener.onPurchaseFinished(new ErrorDetail(3, "Billing unavailable"), null);
                }
            }
        });
    }

    /** @return false: no purchase screen is ever opened, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
