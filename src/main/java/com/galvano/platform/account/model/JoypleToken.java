/*
 * Reads both tokens once, when the object is built from the server's JSON. optString turns a
 * missing key into "", so a reply without tokens gives empty tokens rather than an exception.
 */
package com.galvano.platform.account.model;

import org.json.JSONObject;

/**
 * The tokens the server issues: {"access_token":..,"refresh_token":..}.
 */
public class JoypleToken {
    private final String mAccessToken;
    private final String mRefreshToken;

    public JoypleToken(JSONObject content) {
        mAccessToken = content.optString("access_token");
        mRefreshToken = content.optString("refresh_token");
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}
