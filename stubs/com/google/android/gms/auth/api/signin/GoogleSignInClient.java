/*
 * Stand-in for Google Play services' GoogleSignInClient (sign-in service, can't be had here):
 * silent sign-in from the account kept on the app, the sign-in screen's intent, sign-out, and
 * revoking the app's access.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final Context mContext;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
        mOptions = options;
    }

    public Intent getSignInIntent() {
        return new Intent(mContext, SignInScreenActivity.class);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        // Only the stored account is read here; Play services' silent sign-in refreshes the
        // account's tokens over the network.
        GoogleSignInAccount account = GoogleSignIn.restore(mOptions);
        if (account == null) {
            return Tasks.forException(new ApiException(GoogleSignIn.SIGN_IN_REQUIRED, "Sign in required"));
        }
        return Tasks.forResult(account);
    }

    public Task<Void> signOut() {
        GoogleSignIn.store(null);
        return Tasks.forResult(null);
    }

    /** Signs out and takes back the access that the account granted this app. */
    public Task<Void> revokeAccess() {
        GoogleSignIn.revoke();
        return Tasks.forResult(null);
    }
}
