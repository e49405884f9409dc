/*
 * Wraps the GoPlay SDK singleton for VTC sign-in: init passes the client credentials, login starts
 * a manual login and turns the SDK's local broadcasts into one callback result, and logOut ends
 * the SDK session. The class keeps no state of its own; every call goes to
 * GoPlaySDK.getInstance().
 */
package com.galvano.platform.idp.vtc;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.goplay.gamesdk.core.GoPlayReceiver;
import com.goplay.gamesdk.core.GoPlaySDK;
import com.goplay.gamesdk.models.GoPlaySession;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

public class VTCManager {
    private static final String TAG = JoypleUtil.GetClassTagName(VTCManager.class);

    public void init(Activity activity, String clientId, String clientSecret) {
        GoPlaySDK.getInstance().init(activity, true, clientId, clientSecret);
    }

    /**
     * Each call registers a new receiver on the context's LocalBroadcastManager, and the caller
     * hears nothing until one of the three login actions below arrives.
     */
    public void login(final Context context, final IJoypleResultCallback<GoPlaySession> callback) {
        //GoPlaySDK SingleTone Object
        GoPlaySDK goPlaySdk = GoPlaySDK.getInstance();
        goPlaySdk.manualLogin(); // Login Action
        // The filter covers only the three login actions, so only the login callbacks below are
        // wired to it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.scoin.login.success");
        intentFilter.addAction("com.scoin.login.error");
        intentFilter.addAction("com.scoin.login.cancel");
        LocalBroadcastManager.getInstance(context).registerReceiver(new GoPlayReceiver() {
            @Override
            public void onLoginSuccess(GoPlaySession session) {
                JoypleLogger.d(TAG + "VTC Login Success!!!");

                String sessionInfo = "userId : " + session.userId +
                        "\nuserName : " + session.userName;
                JoypleLogger.d(TAG + sessionInfo);

                // Every outcome unregisters the receiver before calling back, so one login reports
                // once and a later login does not reuse this receiver.
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                callback.onResult(JoypleResult.GetSuccessResult(session));
            }

            @Override
            public void onLoginCancel() {
                JoypleLogger.d(TAG + "VTC Login Cancel!!!");
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                // Cancel maps to -501 and SDK errors to -500 with the SDK's message, so callers
                // can tell them apart.
                callback.onResult(JoypleResult.GetFailResult(-501, "User canceled log in"));
            }

            @Override
            public void onLoginError(String message) {
                JoypleLogger.d(TAG + "VTC Login Error!!! + " + message);
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                callback.onResult(JoypleResult.GetFailResult(-500, message));
            }

            // Logout events are ignored here; logOut does not wait for a result.
            @Override
            public void onLogoutSuccess() {
            }

            @Override
            public void onLogoutError(String message) {
            }
        }, intentFilter);
    }

    public void logOut() {
        //GoPlaySDK SingleTone Object
        GoPlaySDK goPlaySdk = GoPlaySDK.getInstance();
        goPlaySdk.logout(false); // Logout Action
    }

}
