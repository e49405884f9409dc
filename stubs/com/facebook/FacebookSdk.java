/*
 * Stand-in for the Facebook SDK's FacebookSdk (com.facebook), which can't be had here: the app id,
 * the initialized state and the debug / logging settings that the login and app events stand-ins
 * read.
 */
package com.facebook;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {

    private static volatile String sApplicationId;
    private static volatile Context sApplicationContext;
    private static volatile boolean sDebugEnabled;
    private static final Set<LoggingBehavior> LOGGING_BEHAVIORS = EnumSet.noneOf(LoggingBehavior.class);

    private FacebookSdk() {
    }

    public static void setIsDebugEnabled(boolean enabled) {
        sDebugEnabled = enabled;
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (LOGGING_BEHAVIORS) {
            LOGGING_BEHAVIORS.add(behavior);
        }
    }

    public static void removeLoggingBehavior(LoggingBehavior behavior) {
        synchronized (LOGGING_BEHAVIORS) {
            LOGGING_BEHAVIORS.remove(behavior);
        }
    }

    /** True while debug is on and the behavior is added: the stand-ins then print what they do. */
    public static boolean isLoggingBehaviorEnabled(LoggingBehavior behavior) {
        synchronized (LOGGING_BEHAVIORS) {
            return sDebugEnabled && LOGGING_BEHAVIORS.contains(behavior);
        }
    }

    public static void setApplicationId(String applicationId) {
        sApplicationId = applicationId;
    }

    public static String getApplicationId() {
        return sApplicationId;
    }

    public static boolean isInitialized() {
        return sApplicationContext != null;
    }

    public static void sdkInitialize(Context context) {
        // Only an id given through setApplicationId counts here; the SDK also reads the app id
        // from the manifest's meta-data before it fails.
        if (sApplicationId == null || sApplicationId.isEmpty()) {
            throw new FacebookException("A Facebook app id must be set before the SDK is initialized");
        }
        sApplicationContext = context.getApplicationContext();
    }
}
