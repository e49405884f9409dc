/*
 * A static map from request code to listener links each startActivityForResult call to the later
 * handleOnActivityResult call for the same code.
 */
package com.galvano.platform.common.core;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts activities for a result on behalf of SDK parts that are not the host activity. The host
 * activity hands its results to handleOnActivityResult, which passes each to the listener that
 * owns the request code.
 */
public class ActivityResultHelper {

    public interface ActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }

    /**
     * Shared by all callers and guarded by its own lock; a second request with the same code
     * replaces the first listener.
     */
    private static final Map<Integer, ActivityResultListener> sListeners = new HashMap<>();

    public static void startActivityForResult(Activity activity, int requestCode, Intent intent, ActivityResultListener listener) {
        synchronized (sListeners) {
            // Registered before the activity starts, so the listener is in place by the time a
            // result comes back.
            sListeners.put(requestCode, listener);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns true when the request code was started through this helper; the listener is then
     * called once and forgotten.
     */
    public static boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultListener listener;
        synchronized (sListeners) {
            listener = sListeners.remove(requestCode);
        }
        if (listener == null) {
            return false;
        }
        // Called outside the lock, so a slow listener does not hold up other threads registering
        // requests.
        listener.onActivityResult(resultCode, data);
        return true;
    }
}
