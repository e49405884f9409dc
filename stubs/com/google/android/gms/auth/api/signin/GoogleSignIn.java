/*
 * Stand-in for Google Play services' GoogleSignIn (sign-in service, can't be had here). The
 * account signed in on this app is kept in the app's preferences, as the service keeps it.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    public static final int SIGN_IN_REQUIRED = 4;
    static final int SIGN_IN_CANCELLED = 12501;

    private static final String PREFS = "gms.signin.store";
    private static final String GRANTS = "gms.signin.grants";
    private static Context sAppContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        sAppContext = activity.getApplicationContext();
        return new GoogleSignInClient(activity, options);
    }

    /** Reads the sign-in screen's result; a result without an account is a cancelled sign-in. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(SignInScreenActivity.EXTRA_ID) == null) {
            return Tasks.forException(new ApiException(SIGN_IN_CANCELLED, "Sign in cancelled"));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(
                data.getStringExtra(SignInScreenActivity.EXTRA_ID),
                data.getStringExtra(SignInScreenActivity.EXTRA_EMAIL),
                data.getStringExtra(SignInScreenActivity.EXTRA_ID_TOKEN),
                data.getStringExtra(SignInScreenActivity.EXTRA_SERVER_AUTH_CODE),
                System.currentTimeMillis() + GoogleSignInAccount.TOKEN_LIFETIME_MS);
        store(account);
        grants().edit().putBoolean(account.getId(), true).apply();
        return Tasks.forResult(account);
    }

    /** Whether the account has granted this app access (from its first sign-in until a revoke). */
    public static boolean hasGrantedAccess(String id) {
        return grants().getBoolean(id, false);
    }

    /** Whether the account is the one signed in on this app; the games clients serve only then. */
    public static boolean isSignedIn(String id) {
        return id.equals(prefs().getString("id", null));
    }

    static void revoke() {
        String id = prefs().getString("id", null);
        if (id != null) {
            grants().edit().remove(id).apply();
        }
        store(null);
    }

    static void store(GoogleSignInAccount account) {
        SharedPreferences.Editor editor = prefs().edit().clear();
        if (account != null) {
            editor.putString("id", account.getId())
                    .putString("email", account.getEmail())
                    .putString("id_token", account.getIdToken());
        }
        editor.apply();
    }

    /** The stored account, with a fresh token lifetime and, when asked for, a new server auth code. */
    static GoogleSignInAccount restore(GoogleSignInOptions options) {
        SharedPreferences prefs = prefs();
        String id = prefs.getString("id", null);
        if (id == null) {
            return null;
        }
        // The code is made locally from "sac.", the hex hash of the id joined with the client id,
        // a dot and a random UUID, so every restore gives a new code. A real server auth code is
        // issued by Google and redeemed on a server.
        String serverAuthCode = options.mServerAuthCodeClientId == null ? null
                : "sac." + Integer.toHexString((id + options.mServerAuthCodeClientId).hashCode())
                        + "." + java.util.UUID.randomUUID();
        return new GoogleSignInAccount(id, prefs.getString("email", null), prefs.getString("id_token", null),
                serverAuthCode, System.currentTimeMillis() + GoogleSignInAccount.TOKEN_LIFETIME_MS);
    }

    private static SharedPreferences prefs() {
        return sAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences grants() {
        return sAppContext.getSharedPreferences(GRANTS, Context.MODE_PRIVATE);
    }
}
