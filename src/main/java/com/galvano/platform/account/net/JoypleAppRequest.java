/*
 * Wraps one AbstractRequest.Builder. The setters record parameters and types on it, then get or
 * post sets the method and runs a JSONRequestRunner. Its JoypleServerResponseHandler result
 * becomes a Response and is routed to onComplete or onError. The builder is kept and changed in
 * place, so a second get or post on the same object sends the parameters gathered so far again.
 */
package com.galvano.platform.account.net;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpContentType;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.HttpRequestType;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

/**
 * A request to the platform's account/content server, sent over the SDK's HTTP stack. GET puts
 * the parameters in the query; POST sends them as a form, or as a JSON body when the content or
 * body type is JSON. AUTHORIZATION requests carry the login's Authorization and Device-Info headers.
 */
public class JoypleAppRequest {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleAppRequest.class);

    private final AbstractRequest.Builder mBuilder;

    public JoypleAppRequest(String url) {
        mBuilder = new AbstractRequest.Builder(url);
    }

    public void addParameter(String key, Object value) {
        mBuilder.addParameters(key, value);
    }

    public void setRequestType(Request.RequestType requestType) {
        // Only AUTHORIZATION maps to the authorized HTTP type. COMMON and null both give NONE, so
        // no Authorization header is sent.
        mBuilder.reqeustType(requestType == Request.RequestType.AUTHORIZATION ? HttpRequestType.AUTHORIZATION : HttpRequestType.NONE);
    }

    public void setContentType(Request.ContentType contentType) {
        // Only JSON changes the builder, so a null argument leaves its default content type.
        if (contentType == Request.ContentType.JSON) {
            mBuilder.contentType(HttpContentType.JSON);
        }
    }

    public void setBodyType(Request.BodyType bodyType) {
        // Has the same effect as setContentType(JSON): both set the builder's content type to
        // JSON.
        if (bodyType == Request.BodyType.JSON) {
            mBuilder.contentType(HttpContentType.JSON);
        }
    }

    public void get(JoypleAppResponse response) {
        send(HttpMethod.GET, response);
    }

    public void post(JoypleAppResponse response) {
        send(HttpMethod.POST, response);
    }

    private void send(HttpMethod method, final JoypleAppResponse response) {
        // The method is set just before sending, so it is the last setting the builder receives.
        mBuilder.method(method);

        // The handler's tag is the class tag plus the method name, for example ending in "POST".
        new JSONRequestRunner(mBuilder).call(new JoypleServerResponseHandler(TAG + method.name(), new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // A Response is built for both outcomes from the result's code and message, and
                // only the branch chooses which callback gets it.
                Response res = new Response(result.getErrorCode(), result.getErrorMessage());
                if (result.isSuccess()) {
                    response.onComplete(result.getContent(), res);
                } else {
                    response.onError(res);
                }
            }
        }));
    }
}
