/*
 * Stand-in for the Facebook SDK's ActivityLifecycleTracker (com.facebook.appevents.internal),
 * which can't be had here: it keeps the activity the app session is in and when the session began.
 */
package com.facebook.appevents.internal;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class ActivityLifecycleTracker {

    private static WeakReference<Activity> sCurrentActivity = new WeakReference<>(null);
    private static long sSessionStartMillis;

    public static synchronized void onActivityCreated(Activity activity) {
        if (sSessionStartMillis == 0) {
            sSessionStartMillis = System.currentTimeMillis();
        }
    }

    public static synchronized void onActivityResumed(Activity activity) {
        sCurrentActivity = new WeakReference<>(activity);
        if (sSessionStartMillis == 0) {
            sSessionStartMillis = System.currentTimeMillis();
        }
    }
}
