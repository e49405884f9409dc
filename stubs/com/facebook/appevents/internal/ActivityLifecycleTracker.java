/*
 * Stand-in for the Facebook SDK's ActivityLifecycleTracker (com.facebook.appevents.internal),
 * which can't be had here: it keeps the activity the app session is in and when the session began.
 * The stand-in keeps nothing.
 */
package com.facebook.appevents.internal;

import android.app.Activity;

public class ActivityLifecycleTracker {

    public static synchronized void onActivityCreated(Activity activity) {
    }

    public static synchronized void onActivityResumed(Activity activity) {
    }
}
