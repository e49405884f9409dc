/*
 * Stand-in for the GoPlay SDK (a sign-in service, can't be had here). manualLogin opens its login
 * screen; the result is broadcast later through LocalBroadcastManager (com.scoin.login.*), with an
 * access token issued for the app's client id and the user.
 */
package com.goplay.gamesdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

public class GoPlaySDK {

    private static final GoPlaySDK INSTANCE = new GoPlaySDK();

    private Context mContext;
    private Activity mActivity;
    private String mClientId;

    public static GoPlaySDK getInstance() {
        return INSTANCE;
    }

    /** The flag's meaning is the SDK's own; the stand-in does not use it. */
    public synchronized void init(Activity activity, boolean flag, String clientId, String clientSecret) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mClientId = clientId;
    }

    public synchronized void manualLogin() {
        mActivity.startActivity(new Intent(mActivity, GoPlayLoginActivity.class));
    }

    /** The flag's meaning is the SDK's own; the stand-in does not use it. */
    public synchronized void logout(boolean flag) {
        if (mContext != null) {
            broadcastLater(new Intent(GoPlayReceiver.ACTION_LOGOUT_SUCCESS));
        }
    }

    synchronized void loginSucceeded(String userId, String userName) {
        String accessToken = "gp." + Integer.toHexString((mClientId + "/" + userId).hashCode()) + "." + UUID.randomUUID();
        broadcastLater(new Intent(GoPlayReceiver.ACTION_LOGIN_SUCCESS)
                .putExtra(GoPlayReceiver.EXTRA_ACCESS_TOKEN, accessToken)
                .putExtra(GoPlayReceiver.EXTRA_USER_ID, userId)
                .putExtra(GoPlayReceiver.EXTRA_USER_NAME, userName));
    }

    synchronized void loginFailed(String message) {
        broadcastLater(new Intent(GoPlayReceiver.ACTION_LOGIN_ERROR).putExtra(GoPlayReceiver.EXTRA_MESSAGE, message));
    }

    synchronized void loginCancelled() {
        broadcastLater(new Intent(GoPlayReceiver.ACTION_LOGIN_CANCEL));
    }

    private void broadcastLater(final Intent intent) {
        final Context context = mContext;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }
}
