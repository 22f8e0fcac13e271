/*
 * BackgroundTask that stores each app's position in an OrderAdapter as its manual order through
 * AppUsageDao. When the result arrives it clears the fragment's saveTask field and broadcasts
 * DO_REFRESH_APP_LIST locally.
 */
package com.dalrolia.smallapp.recentapp.setting.fragments;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dalrolia.debug.BackgroundTask;
import com.dalrolia.smallapp.recentapp.adapter.OrderAdapter;
import com.dalrolia.smallapp.recentapp.model.RecentItem;
import com.dalrolia.smallapp.recentapp.database.AppUsageDao;

class SaveOrderTask extends BackgroundTask {
    final OrderFragment fragment;
    private final OrderAdapter adapter;

    SaveOrderTask(OrderFragment orderFragment, Context applicationContext, OrderAdapter adapter) {
        super(applicationContext);
        this.fragment = orderFragment;
        this.adapter = adapter;
    }

    @Override
    public void onResult(Object result) {
        onOrderSaved((Void) result);
    }

    @Override
    public Object doInBackground(Context bgContext) {
        return saveOrder(bgContext);
    }


    public Void saveOrder(Context context) {
        int count = adapter.getCount();

        AppUsageDao dao = AppUsageDao.create(context);
        RecentItem item;
        // Position i becomes the stored order, so the first row gets 0; three rows, for example,
        // save orders 0, 1 and 2.
        for (int i = 0; i < count; i++) {
            // On cancel the loop stops early, leaving earlier rows updated and later rows
            // unchanged.
            if (isCancelled()) {
                break;
            }
            item = adapter.getItem(i);
            dao.setManualOrder(item.baseIntent.getComponent(), i);
        }

        return null;
    }


    public void onOrderSaved(Void result) {
        // Clearing the field tells the fragment's next drop that there is no task to cancel.
        fragment.saveTask = null;
        LocalBroadcastManager.getInstance(fragment.getActivity().getApplicationContext()).sendBroadcast(new Intent("com.dalrolia.smallapp.recentapp.DO_REFRESH_APP_LIST"));
    }

}
