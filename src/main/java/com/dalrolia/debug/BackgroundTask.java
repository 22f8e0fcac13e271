/*
 * Adapts AsyncTask to a context-based contract: the stored context goes to the subclass's
 * doInBackground, and whatever that returns is handed on to onResult.
 */
package com.dalrolia.debug;

import android.content.Context;
import android.os.AsyncTask;

/**
 * An AsyncTask bound to a context: {@link #doInBackground(Context)} runs on a background thread,
 * then {@link #onResult(Object)} gets its result on the main thread unless the task was cancelled.
 */
public abstract class BackgroundTask extends AsyncTask<Integer, Void, Object> {

    private final Context context;

    public BackgroundTask(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The Integer arguments given to execute are ignored; only the context from the constructor
     * reaches the subclass.
     */
    @Override
    protected final Object doInBackground(Integer... params) {
        return doInBackground(context);
    }

    @Override
    protected final void onPostExecute(Object result) {
        onResult(result);
    }

    public abstract Object doInBackground(Context context);

    public abstract void onResult(Object result);
}
