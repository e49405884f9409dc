/* Stand-in for Firebase's RemoteMessage, which can't be had here: a received message's data. */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value != null) {
                    // Every extra becomes data in this stub; Firebase's getData() leaves out keys
                    // such as from and google.-prefixed ones.
                    mData.put(key, String.valueOf(value));
                }
            }
        }
    }

    public Map<String, String> getData() {
        return mData;
    }
}
