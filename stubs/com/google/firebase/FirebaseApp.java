/*
 * Stand-in for Firebase's FirebaseApp, which can't be had here: the apps of this process, each
 * made once under a name with its options. Making the default app twice is refused, as Firebase
 * does.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {

    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private static final Map<String, FirebaseApp> APPS = new LinkedHashMap<>();

    private final Context mContext;
    private final String mName;
    private final FirebaseOptions mOptions;

    private FirebaseApp(Context context, String name, FirebaseOptions options) {
        mContext = context;
        mName = name;
        mOptions = options;
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (APPS) {
            return new ArrayList<>(APPS.values());
        }
    }

    /**
     * Only the default app can be made in this stub; Firebase also takes a name for further apps.
     */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (APPS) {
            if (APPS.containsKey(DEFAULT_APP_NAME)) {
                throw new IllegalStateException("FirebaseApp name " + DEFAULT_APP_NAME + " already exists!");
            }
            Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
            FirebaseApp app = new FirebaseApp(appContext, DEFAULT_APP_NAME, options);
            APPS.put(DEFAULT_APP_NAME, app);
            return app;
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (APPS) {
            FirebaseApp app = APPS.get(DEFAULT_APP_NAME);
            if (app == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
            }
            return app;
        }
    }

    public String getName() {
        return mName;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
