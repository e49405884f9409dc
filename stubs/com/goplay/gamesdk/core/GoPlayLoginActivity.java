/*
 * Stand-in for the GoPlay SDK's login screen (a sign-in service, can't be had here). The run gives
 * it the user who logs in (EXTRA_USER_ID, EXTRA_USER_NAME) or an error (EXTRA_ERROR); without
 * either the user closed it, which is a cancel.
 */
package com.goplay.gamesdk.core;

import android.app.Activity;
import android.os.Bundle;

public class GoPlayLoginActivity extends Activity {

    public static final String EXTRA_USER_ID = "goplay.login.user_id";
    public static final String EXTRA_USER_NAME = "goplay.login.user_name";
    public static final String EXTRA_ERROR = "goplay.login.error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userId = getIntent().getStringExtra(EXTRA_USER_ID);
        String error = getIntent().getStringExtra(EXTRA_ERROR);
        if (userId != null) {
            GoPlaySDK.getInstance().loginSucceeded(userId, getIntent().getStringExtra(EXTRA_USER_NAME));
        } else if (error != null) {
            GoPlaySDK.getInstance().loginFailed(error);
        } else {
            GoPlaySDK.getInstance().loginCancelled();
        }
        finish();
    }
}
