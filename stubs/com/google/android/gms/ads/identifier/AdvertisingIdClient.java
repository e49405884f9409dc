/*
 * Stand-in for Google Play services' AdvertisingIdClient (the device's advertising id). The id is a
 * random UUID made once per app install and kept in the app's own preferences; the "limit ad
 * tracking" setting is kept beside it and can be changed with setLimitAdTrackingEnabled.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PREFS = "gms.ads.identifier";
    private static final String KEY_ID = "adid";
    private static final String KEY_LIMIT = "limit_ad_tracking";

    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTracking;

        Info(String id, boolean limitAdTracking) {
            mId = id;
            mLimitAdTracking = limitAdTracking;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTracking;
        }
    }

    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        // There is no main-thread check here, whereas Play services' getAdvertisingIdInfo throws
        // IllegalStateException on the main thread. The id here is kept per app install; the real
        // id is shared by all apps on the device.
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        return new Info(id, prefs.getBoolean(KEY_LIMIT, false));
    }

    /** The device's "opt out of ads personalisation" switch. */
    public static void setLimitAdTrackingEnabled(Context context, boolean limit) {
        prefs(context).edit().putBoolean(KEY_LIMIT, limit).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
