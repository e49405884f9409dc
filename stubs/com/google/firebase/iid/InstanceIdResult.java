/* Stand-in for Firebase's InstanceIdResult, which can't be had here: the token of this install. */
package com.google.firebase.iid;

/**
 * No getId() in this stub, unlike Firebase's InstanceIdResult.
 */
public class InstanceIdResult {

    private final String mToken;

    InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
