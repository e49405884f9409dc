/*
 * Stand-in for the Facebook SDK's LoginManager (com.facebook.login), which can't be had here. It
 * starts the login screen stand-in (FacebookActivity) for a result, turns that result into an
 * AccessToken for the registered callback, and keeps the logged-in token of this app until
 * logOut, which is what retrieveLoginStatus answers with.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoginStatusCallback;

import java.util.Collection;

public class LoginManager {

    /** Request code of the login screen. */
    public static final int LOGIN_REQUEST_CODE = 0xFB01;

    private static LoginManager sInstance;

    private AccessToken mCurrentAccessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public synchronized void logOut() {
        mCurrentAccessToken = null;
    }

    /** Answers on the main looper: the kept token of this app while it is valid, else onFailure. */
    public void retrieveLoginStatus(Context context, final LoginStatusCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!FacebookSdk.isInitialized()) {
                callback.onError(new FacebookException("The Facebook SDK has not been initialized"));
                return;
            }
            AccessToken token;
            synchronized (LoginManager.this) {
                token = mCurrentAccessToken;
            }
            if (token != null && !token.isExpired() && token.getApplicationId().equals(FacebookSdk.getApplicationId())) {
                callback.onCompleted(token);
            } else {
                callback.onFailure();
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // The permissions are not checked here; the SDK throws FacebookException when a publish
        // permission is passed to this method.
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra(FacebookActivity.EXTRA_APPLICATION_ID, FacebookSdk.getApplicationId());
        intent.putExtra(FacebookActivity.EXTRA_PERMISSIONS, TextUtils.join(",", permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK || data == null) {
                callback.onCancel();
            } else if (data.hasExtra(FacebookActivity.EXTRA_ERROR)) {
                callback.onError(new FacebookException(data.getStringExtra(FacebookActivity.EXTRA_ERROR)));
            } else {
                AccessToken token = new AccessToken(
                        data.getStringExtra(FacebookActivity.EXTRA_ACCESS_TOKEN),
                        data.getStringExtra(FacebookActivity.EXTRA_APPLICATION_ID),
                        data.getStringExtra(FacebookActivity.EXTRA_USER_ID),
                        data.getLongExtra(FacebookActivity.EXTRA_EXPIRES_AT, 0));
                synchronized (LoginManager.this) {
                    // The token is kept only in this manager, whereas the SDK makes it the current
                    // token that AccessToken.getCurrentAccessToken returns.
                    mCurrentAccessToken = token;
                }
                callback.onSuccess(new LoginResult(token));
            }
        });
    }
}
