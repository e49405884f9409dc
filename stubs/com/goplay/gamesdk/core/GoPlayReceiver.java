/*
 * Stand-in for the GoPlay SDK's receiver (a sign-in service, can't be had here): turns the SDK's
 * local broadcasts into login and logout calls.
 */
package com.goplay.gamesdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.goplay.gamesdk.models.GoPlaySession;

public abstract class GoPlayReceiver extends BroadcastReceiver {

    static final String ACTION_LOGIN_SUCCESS = "com.scoin.login.success";
    static final String ACTION_LOGIN_ERROR = "com.scoin.login.error";
    static final String ACTION_LOGIN_CANCEL = "com.scoin.login.cancel";
    static final String ACTION_LOGOUT_SUCCESS = "com.scoin.logout.success";
    static final String ACTION_LOGOUT_ERROR = "com.scoin.logout.error";
    static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_USER_NAME = "user_name";
    static final String EXTRA_MESSAGE = "message";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = String.valueOf(intent.getAction());
        switch (action) {
            case ACTION_LOGIN_SUCCESS:
                onLoginSuccess(new GoPlaySession(intent.getStringExtra(EXTRA_ACCESS_TOKEN),
                        intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_USER_NAME)));
                break;
            case ACTION_LOGIN_CANCEL:
                onLoginCancel();
                break;
            case ACTION_LOGIN_ERROR:
                onLoginError(intent.getStringExtra(EXTRA_MESSAGE));
                break;
            case ACTION_LOGOUT_SUCCESS:
                onLogoutSuccess();
                break;
            case ACTION_LOGOUT_ERROR:
                onLogoutError(intent.getStringExtra(EXTRA_MESSAGE));
                break;
            default:
                break;
        }
    }

    public abstract void onLoginSuccess(GoPlaySession session);

    public abstract void onLoginCancel();

    public abstract void onLoginError(String message);

    public abstract void onLogoutSuccess();

    public abstract void onLogoutError(String message);
}
