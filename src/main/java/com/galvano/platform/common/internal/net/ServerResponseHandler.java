/*
 * Adds no behavior of its own; every response is read by the inherited envelope handling, and only
 * the class name differs.
 */
package com.galvano.platform.common.internal.net;

import com.galvano.platform.common.core.IJoypleResultCallback;

import org.json.JSONObject;

/**
 * The envelope handler under the name JoypleHttpCall checks for the token reissue.
 */
public class ServerResponseHandler extends JoypleServerResponseHandler {

    public ServerResponseHandler(String tag, IJoypleResultCallback<JSONObject> callback) {
        super(tag, callback);
    }
}
