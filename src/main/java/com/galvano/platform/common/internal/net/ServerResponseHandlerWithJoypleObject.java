/*
 * The parent reads the envelope into a JoypleResult of JSONObject; the lambda here turns that into
 * a JoypleResult of T for the caller's callback.
 */
package com.galvano.platform.common.internal.net;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;

import org.json.JSONObject;

/**
 * Reads the envelope like JoypleServerResponseHandler and hands on the content as a T, made by
 * T's constructor that takes the content JSONObject.
 */
public class ServerResponseHandlerWithJoypleObject<T> extends JoypleServerResponseHandler {

    public ServerResponseHandlerWithJoypleObject(String tag, final IJoypleResultCallback<T> callback, final Class<T> clazz) {
        super(tag, result -> {
            if (!result.isSuccess()) {
                // Failures pass through as failures of type T.
                callback.onResult(JoypleResult.GetFailResult(result));
                return;
            }
            T content;
            try {
                // T needs a public constructor taking one JSONObject, since getConstructor finds
                // only public ones. Any lookup or constructor exception becomes a PARSE_ERROR
                // failure with the exception's text.
                content = clazz.getConstructor(JSONObject.class).newInstance(result.getContent());
            } catch (Exception e) {
                callback.onResult(JoypleResult.GetFailResult(JSONRequestRunner.PARSE_ERROR, String.valueOf(e)));
                return;
            }
            callback.onResult(JoypleResult.GetSuccessResult(content));
        });
    }
}
