/*
 * Stand-in for Amazon Device Messaging's ADM client, which can't be had here. ADM is supported on
 * devices made by Amazon. startRegister makes this install's registration ID (from a random
 * install ID kept in the app's private storage, the device's Android ID and the package, so it
 * differs per app and per device), keeps it, and delivers it later on the main looper as the
 * broadcast com.amazon.device.messaging.intent.REGISTRATION (extra "registration_id") to the
 * app's receiver declared for that action with the app's package as category.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public class ADM {

    private static final String PREFS = "com.amazon.device.messaging.standin";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";

    private final Context mContext;

    public ADM(Context context) {
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public boolean isSupported() {
        return "Amazon".equals(Build.MANUFACTURER);
    }

    /** The kept registration ID, or null before the first registration. */
    public String getRegistrationId() {
        return prefs().getString(KEY_REGISTRATION_ID, null);
    }

    public void startRegister() {
        new Handler(Looper.getMainLooper()).post(() -> {
            String registrationId = makeRegistrationId();
            prefs().edit().putString(KEY_REGISTRATION_ID, registrationId).commit();

            Intent intent = new Intent(ACTION_REGISTRATION);
            intent.addCategory(mContext.getPackageName());
            intent.setPackage(mContext.getPackageName());
            intent.putExtra("registration_id", registrationId);
            mContext.sendBroadcast(intent);
        });
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String makeRegistrationId() {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = mContext.getPackageName() + "|" + androidId + "|" + UUID.randomUUID();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder("adm.");
            for (byte b : digest) {
                id.append(String.format("%02x", b));
            }
            return id.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
