/*
 * Keeps a set of visible activities filled by the lifecycle callbacks: started and resumed add,
 * stopped and destroyed remove. isForeground is true while the set is not empty. When activity A
 * stops after activity B has started, B is still in the set, so the app stays in the foreground
 * during the switch.
 */
package com.galvano.platform.common.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Tells whether any activity of the app is visible. The activity that creates it counts as
 * visible until it stops.
 */
public class JoypleAppStatus implements Application.ActivityLifecycleCallbacks {

    /**
     * Compared by identity, so two activities that are equal by equals() still count as two.
     */
    private final Set<Activity> mVisibleActivities = Collections.newSetFromMap(new IdentityHashMap<>());

    public JoypleAppStatus(Activity activity) {
        mVisibleActivities.add(activity);
    }

    public synchronized boolean isForeground() {
        return !mVisibleActivities.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        mVisibleActivities.add(activity);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        mVisibleActivities.add(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        mVisibleActivities.remove(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        mVisibleActivities.remove(activity);
    }
}
