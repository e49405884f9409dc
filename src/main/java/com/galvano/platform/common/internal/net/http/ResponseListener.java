/*
 * Callback pair for an HTTP request: a parsed JSON body on success, an OkHttpException on failure.
 */
package com.galvano.platform.common.internal.net.http;

import org.json.JSONObject;

/**
 * Both methods are called on the main thread.
 */
public interface ResponseListener {
    void onComplete(JSONObject result);

    void onFail(OkHttpException exception);
}
