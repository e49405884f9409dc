/*
 * Stand-in for the Facebook SDK's AccessToken (com.facebook), which can't be had here: the token
 * the login screen stand-in issued to one account of one app, until it expires.
 */
package com.facebook;

public final class AccessToken {

    private final String mToken;
    private final String mApplicationId;
    private final String mUserId;
    private final long mExpiresAtMillis;

    /**
     * Null or empty token, app id or user id are stored as given here, whereas the SDK's
     * AccessToken constructor rejects them.
     */
    public AccessToken(String token, String applicationId, String userId, long expiresAtMillis) {
        mToken = token;
        mApplicationId = applicationId;
        mUserId = userId;
        mExpiresAtMillis = expiresAtMillis;
    }

    public String getToken() {
        return mToken;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= mExpiresAtMillis;
    }
}
