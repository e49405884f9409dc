/*
 * A singleton created on the first getInstance call through the holder class. Its two token fields
 * start as "" and are written together only through the package-private setTokens, which
 * JoypleSession calls.
 */
package com.galvano.platform.account.core;

/**
 * Holds the session's tokens. JoypleSession writes them.
 */
public class TokenManager {
    private volatile String mAccessToken = "";
    private volatile String mRefreshToken = "";

    private static final class TokenManagerHolder {
        public static final TokenManager INSTANCE = new TokenManager();
    }

    public static TokenManager getInstance() {
        return TokenManagerHolder.INSTANCE;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    void setTokens(String accessToken, String refreshToken) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }
}
