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
    private static final int REQUEST_CODE_SIGN_IN = 3002;
    private static final int STATUS_SIGN_IN_CANCELLED = 12501;

    private GoogleSignInClient mGoogleSignInClient;
    private GoogleSignInAccount mGoogleSignInAccount;

    public void init() {
        JoypleLogger.d(TAG + "init");
        mGoogleSignInAccount = null;
    }

    /**
     * Signs out first, so the user picks an account on the sign-in screen.
     */
    public void logIn(final Activity activity, final IJoypleResultCallback<Void> callback) {
        final GoogleSignInClient client = getClient(activity);
        client.signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                mGoogleSignInAccount = null;
                ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_SIGN_IN, client.getSignInIntent(), new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        callback.onResult(onSignInResult(data));
                    }
                });
            }
        });
    }

    /**
     * Signs in without a screen, with the account already signed in on this app.
     */
    public void autoLogin(Activity activity, final IJoypleResultCallback<Void> callback) {
        getClient(activity).silentSignIn().addOnCompleteListener(activity, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (!task.isSuccessful()) {
                    JoypleLogger.d(TAG + "autoLogin failed : " + task.getException().getMessage());
                    callback.onResult(JoypleResult.GetFailResult(-500, task.getException().getMessage()));
                    return;
                }
                mGoogleSignInAccount = task.getResult();
                callback.onResult(JoypleResult.GetSuccessResult());
            }
        });
    }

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

    private JoypleResult<Void> onSignInResult(Intent data) {
        try {
            mGoogleSignInAccount = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            JoypleLogger.d(TAG + "signed in : " + mGoogleSignInAccount.getId());
            return JoypleResult.GetSuccessResult();
        } catch (ApiException e) {
            JoypleLogger.d(TAG + "sign in failed : " + e.getStatusCode());
            if (e.getStatusCode() == STATUS_SIGN_IN_CANCELLED) {
                return JoypleResult.GetFailResult(-501, "User canceled log in");
            }
            return JoypleResult.GetFailResult(-500, e.getMessage());
        }
    }

    private GoogleSignInClient getClient(Activity activity) {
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
        int id = context.getResources().getIdentifier("default_web_client_id", "string", context.getPackageName());
        return context.getString(id);
    }
}
