/*
 * Any thread can show a toast, because Toast creation is deferred to the main looper; the resource
 * overload resolves its text first, on the calling thread.
 */
package com.dalrolia.debug;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows toasts from any thread: each one is posted to the main looper.
 */
public final class ToastUtil {

    private ToastUtil() {
    }

    public static void show(Context context, int resId, int duration) {
        show(context, context.getText(resId), duration);
    }

    public static void show(final Context context, final CharSequence text, final int duration) {
        // A new Handler is built on each call, and post always queues, so the toast appears only
        // once the main thread reaches it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }
}
