/*
 * Stand-in for Google Play services' GoogleSignInAccount (sign-in service, can't be had here):
 * the signed-in account, with the ids and tokens the sign-in screen returned. Its id token is
 * good for an hour from sign-in.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;

    private final String mId;
    private final String mEmail;
    private final String mIdToken;
    private final String mServerAuthCode;
    private final long mExpiresAt;

    GoogleSignInAccount(String id, String email, String idToken, String serverAuthCode, long expiresAt) {
        mId = id;
        mEmail = email;
        mIdToken = idToken;
        mServerAuthCode = serverAuthCode;
        mExpiresAt = expiresAt;
    }

    public String getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getIdToken() {
        return mIdToken;
    }

    public String getServerAuthCode() {
        return mServerAuthCode;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= mExpiresAt;
    }
}
