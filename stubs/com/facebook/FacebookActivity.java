/*
 * Stand-in for the Facebook SDK's login screen (com.facebook), which can't be had here. It shows
 * the app and the read permissions asked for, takes the account the user types, and on "Log in"
 * issues that account a user id (fixed per app and account) and a new access token; "Cancel" or
 * Back ends it cancelled. LoginManager reads the result it sets.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

public class FacebookActivity extends Activity {

    public static final String EXTRA_APPLICATION_ID = "com.facebook.application_id";
    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
    public static final String EXTRA_USER_ID = "com.facebook.user_id";
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.access_token";
    public static final String EXTRA_EXPIRES_AT = "com.facebook.expires_at";
    public static final String EXTRA_ERROR = "com.facebook.error";

    /** View tags, so a run can find the screen's controls. */
    public static final String TAG_ACCOUNT = "account";
    public static final String TAG_LOG_IN = "log_in";
    public static final String TAG_CANCEL = "cancel";

    private static final long TOKEN_LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private EditText mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String applicationId = getIntent().getStringExtra(EXTRA_APPLICATION_ID);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Log in to app " + applicationId + " (" + getIntent().getStringExtra(EXTRA_PERMISSIONS) + ")");
        layout.addView(title);
        mAccount = new EditText(this);
        mAccount.setTag(TAG_ACCOUNT);
        mAccount.setHint("Email or phone");
        layout.addView(mAccount);
        Button logIn = new Button(this);
        logIn.setTag(TAG_LOG_IN);
        logIn.setText("Log in");
        logIn.setOnClickListener(v -> logIn(applicationId));
        layout.addView(logIn);
        Button cancel = new Button(this);
        cancel.setTag(TAG_CANCEL);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        layout.addView(cancel);
        setContentView(layout);
    }

    private void logIn(String applicationId) {
        Intent data = new Intent();
        String account = mAccount.getText().toString().trim();
        if (applicationId == null || applicationId.isEmpty()) {
            data.putExtra(EXTRA_ERROR, "No Facebook app id was given to the login screen");
        } else if (account.isEmpty()) {
            data.putExtra(EXTRA_ERROR, "No account was entered");
        } else {
            // The user id here is a name-based UUID of app id, a slash and the account, with the
            // top bit cleared so it is never negative, and it repeats for the same pair; the SDK's
            // user ids come from Facebook's servers.
            long userId = UUID.nameUUIDFromBytes((applicationId + "/" + account).getBytes(StandardCharsets.UTF_8))
                    .getMostSignificantBits() & Long.MAX_VALUE;
            // The token is 24 random bytes written as 48 hex digits and made on the device, while
            // the SDK's tokens are issued by Facebook's servers.
            byte[] token = new byte[24];
            RANDOM.nextBytes(token);
            StringBuilder hex = new StringBuilder();
            for (byte b : token) {
                hex.append(String.format("%02x", b));
            }
            data.putExtra(EXTRA_APPLICATION_ID, applicationId);
            data.putExtra(EXTRA_USER_ID, String.valueOf(userId));
            data.putExtra(EXTRA_ACCESS_TOKEN, hex.toString());
            data.putExtra(EXTRA_EXPIRES_AT, System.currentTimeMillis() + TOKEN_LIFETIME_MILLIS);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
