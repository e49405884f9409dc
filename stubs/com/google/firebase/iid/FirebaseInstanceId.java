/*
 * Stand-in for Firebase's FirebaseInstanceId, which can't be had here. It hands out the push
 * token of this install of the app: made from a random install ID kept in the app's private
 * storage, the device's Android ID, the package and the default app's application ID, so it
 * differs per app and per device and stays the same across calls. The token arrives later on the
 * main looper, as a real token fetch does.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.standin";
    private static final String KEY_INSTALL_ID = "install_id";

    private final FirebaseApp mApp;

    private FirebaseInstanceId(FirebaseApp app) {
        mApp = app;
    }

    /** Throws IllegalStateException when the default FirebaseApp has not been made. */
    public static FirebaseInstanceId getInstance() {
        // A new object on every call in this stub; Firebase hands out one shared instance per app.
        return new FirebaseInstanceId(FirebaseApp.getInstance());
    }

    public Task<InstanceIdResult> getInstanceId() {
        final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(new InstanceIdResult(makeToken()));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /**
     * Computed on the device in this stub, where Firebase fetches the token from its servers.
     */
    private String makeToken() throws Exception {
        Context context = mApp.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String installId = prefs.getString(KEY_INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, installId).commit();
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = context.getPackageName() + "|" + mApp.getOptions().getApplicationId() + "|" + androidId + "|" + installId;

        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        StringBuilder token = new StringBuilder(installId.substring(0, 8)).append(':');
        for (byte b : digest) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }
}
