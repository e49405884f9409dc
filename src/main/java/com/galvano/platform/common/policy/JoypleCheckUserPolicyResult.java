/*
 * Wraps the server's JSON answer unchanged and prints it as JSON text.
 */
package com.galvano.platform.common.policy;

import org.json.JSONObject;

/**
 * The user's policy state as the server answered it to checkUserPolicy.
 */
public class JoypleCheckUserPolicyResult {

    private final JSONObject mRawData;

    public JoypleCheckUserPolicyResult(JSONObject json) {
        // A null answer becomes an empty object, so toString prints "{}" instead of throwing.
        mRawData = (json == null) ? new JSONObject() : json;
    }

    @Override
    public String toString() {
        return mRawData.toString();
    }
}
