/*
 * JoypleAppRequest.send calls one of these two methods, picked by whether the result succeeded.
 */
package com.galvano.platform.account.net;

import org.json.JSONObject;

/**
 * The answer to a JoypleAppRequest, delivered on the main thread: onComplete with the server's
 * content, or onError with the API error.
 */
public interface JoypleAppResponse {
    void onComplete(JSONObject jsonObject, Response response);

    void onError(Response response);
}
