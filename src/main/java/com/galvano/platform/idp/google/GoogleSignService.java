/*
 * Keeps a lazily built sign-in client and the signed-in account for plain Google sign-in, and
 * supplies static helpers that GooglePlayGameService reuses with its own client. logIn signs out
 * and then opens the sign-in screen; autoLogin signs in silently; both hand the account to a
 * SignedInListener before telling the caller. signInResult maps the screen's outcome to success,
 * -501 on cancel or -500, and silentSignIn does the same without a screen. getWebClientId reads
 * the server client id that both services request ID tokens for.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Google sign-in. The sign-in screen's result comes back through ActivityResultHelper, so the
 * game's activity must hand its activity results to ActivityResultHelper.handleOnActivityResult.
 */
public class GoogleSignService {
    private static final String TAG = JoypleUtil.GetClassTagName(GoogleSignService.class);
    /**
     * Distinct from GooglePlayGameService's 3003 so the two sign-in screens' results stay apart.
     */
    private static final int REQUEST_CODE_SIGN_IN = 3002;
    /**
     * Status code of a user-cancelled sign-in, reported to callers as -501.
     */
    private static final int STATUS_SIGN_IN_CANCELLED = 12501;

    /**
     * Built on first use by getClient; logOut skips signing out while it is still null.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInAccount mGoogleSignInAccount;

    /**
     * Only logs; the client is created later by getClient.
     */
    public void init() {
        JoypleLogger.d(TAG + "init");
    }

    /**
     * Signs out first, so the user picks an account on the sign-in screen.
     */
    public void logIn(final Activity activity, final IJoypleResultCallback<Void> callback) {
        final GoogleSignInClient client = getClient(activity);
        client.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Cleared before the screen opens, so a cancelled or failed login leaves no
                // account.
                mGoogleSignInAccount = null;
                ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_SIGN_IN, client.getSignInIntent(), new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        callback.onResult(signInResult(TAG, data, account -> {
                            mGoogleSignInAccount = account;
                            JoypleLogger.d(TAG + "signed in : " + account.getId());
                        }));
                    }
                });
            }
        });
    }

    /**
     * Signs in without a screen, with the account already signed in on this app.
     */
    public void autoLogin(Activity activity, final IJoypleResultCallback<Void> callback) {
        // The listener only stores the account; no logging or popup setup happens here.
        silentSignIn(TAG, activity, getClient(activity), account -> mGoogleSignInAccount = account, callback);
    }

    /**
     * Does not wait for the sign-out task; the account is cleared at once.
     */
    public void logOut() {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
        }
        mGoogleSignInAccount = null;
    }

    public String getUserId() {
        return mGoogleSignInAccount != null ? mGoogleSignInAccount.getId() : "";
    }

    public String getIdToken() {
        return mGoogleSignInAccount != null ? mGoogleSignInAccount.getIdToken() : "";
    }

    /**
     * Takes an account that signed in; shared with GooglePlayGameService.
     */
    interface SignedInListener {
        void onSignedIn(GoogleSignInAccount account);
    }

    /**
     * The sign-in screen's result: the account goes to listener and it is a success; otherwise -501
     * when the user cancelled, else -500.
     */
    static JoypleResult<Void> signInResult(String tag, Intent data, SignedInListener listener) {
        try {
            // getResult(ApiException.class) throws the ApiException when sign-in failed, so the
            // listener runs only on success.
            listener.onSignedIn(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class));
            return JoypleResult.GetSuccessResult();
        } catch (ApiException e) {
            JoypleLogger.d(tag + "sign in failed : " + e.getStatusCode());
            if (e.getStatusCode() == STATUS_SIGN_IN_CANCELLED) {
                return JoypleResult.GetFailResult(-501, "User canceled log in");
            }
            return JoypleResult.GetFailResult(-500, e.getMessage());
        }
    }

    /**
     * Signs in with client without a screen: the account goes to listener and it is a success,
     * otherwise -500.
     */
    static void silentSignIn(final String tag, Activity activity, GoogleSignInClient client, final SignedInListener listener, final IJoypleResultCallback<Void> callback) {
        // The listener is bound to the activity, so it is removed if the activity stops first and
        // callback may then never run.
        client.silentSignIn().addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (!task.isSuccessful()) {
                    JoypleLogger.d(tag + "autoLogin failed : " + task.getException().getMessage());
                    callback.onResult(JoypleResult.GetFailResult(-500, task.getException().getMessage()));
                    return;
                }
                // The listener stores the account before the caller is told of success.
                listener.onSignedIn(task.getResult());
                callback.onResult(JoypleResult.GetSuccessResult());
            }
        });
    }

    private GoogleSignInClient getClient(Activity activity) {
        // Built once with the first activity passed; later calls reuse it, asking for an ID token
        // and email.
        if (mGoogleSignInClient == null) {
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getWebClientId(activity))
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(activity, options);
        }
        return mGoogleSignInClient;
    }

    /**
     * The game's server client id, from its string resource "default_web_client_id".
     */
    static String getWebClientId(Context context) {
        // getIdentifier returns 0 when the resource is missing, and getString(0) then throws
        // Resources.NotFoundException.
        int id = context.getResources().getIdentifier("default_web_client_id", "string", context.getPackageName());
        return context.getString(id);
    }
}
