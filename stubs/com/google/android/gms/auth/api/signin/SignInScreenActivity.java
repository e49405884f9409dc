/*
 * Stand-in for Google Play services' account picker screen (sign-in service, can't be had here).
 * The run gives it the chosen account as extras (EXTRA_ID, EXTRA_EMAIL, EXTRA_ID_TOKEN,
 * EXTRA_SERVER_AUTH_CODE); it returns them as its result, or RESULT_CANCELED without an account.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInScreenActivity extends Activity {

    public static final String EXTRA_ID = "gms.signin.id";
    public static final String EXTRA_EMAIL = "gms.signin.email";
    public static final String EXTRA_ID_TOKEN = "gms.signin.id_token";
    public static final String EXTRA_SERVER_AUTH_CODE = "gms.signin.server_auth_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        if (request.getStringExtra(EXTRA_ID) != null) {
            setResult(RESULT_OK, new Intent().putExtras(request));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
