/*
 * Sends HTTP requests through JSONRequestRunner. For listeners of the two server response handler
 * types, it retries once after a token refresh when the server reports an expired token. call()
 * wraps such listeners in an inner listener that reads the reply's status and error fields. Status
 * 0 with errorCode -4 triggers a POST to the reissue endpoint, stores the new tokens in the
 * session, and resends the original request. Other failures reach the listener as OkHttpException,
 * and other listener types skip this check.
 */
package com.galvano.platform.common.internal.net;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.HttpReqeust;
import com.galvano.platform.common.internal.net.http.HttpRequestType;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.internal.net.http.OkHttpException;
import com.galvano.platform.common.internal.net.http.ResponseListener;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

public class JoypleHttpCall
{
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleHttpCall.class);

    public static void call(HttpReqeust request, ResponseListener listener)
    {
        // checkTokenExpires both decides and sends, returning true when it has already dispatched
        // the request, so returning here keeps it from being sent twice.
        if (checkTokenExpires(request, listener))
            return;
        new JSONRequestRunner(request).call(listener);
    }

    public static JSONObject get(HttpReqeust request)
    {
        // Skips the expiry check and returns the runner's JSON result directly.
        return new JSONRequestRunner(request).get();
    }

    private static boolean checkTokenExpires(HttpReqeust request, ResponseListener listener)
    {
        boolean isCheck = listener instanceof ServerResponseHandlerWithJoypleObject || listener instanceof ServerResponseHandler;
        if (isCheck)
        {
            new JSONRequestRunner(request).call(new ResponseListener()
            {
                @Override
                public void onComplete(JSONObject result)
                {
                    // optInt yields 0 when "status" is missing or not numeric, so a reply without
                    // a status is treated as a failure.
                    if (result.optInt("status") == 0)
                    {
                        // These defaults apply when there is no "error" object; for example,
                        // {"status":0} fails with PARSE_ERROR and "Json parsing error".
                        int errorCode = JSONRequestRunner.PARSE_ERROR;
                        String errorMsg = "Json parsing error";
                        JSONObject error = result.optJSONObject("error");
                        if (error != null)
                        {
                            errorCode = error.optInt("errorCode");
                            errorMsg = error.optString("errorType");
                        }
                        switch (errorCode)
                        {
                            case -4: //JWT_EXPIRED_TOKEN_ERROR(-4):
                                // Only the expired-token code leads to a refresh; every other code
                                // goes straight to onFail.
                                refreshTokenAndRetryAPI(request, listener);
                                break;
                            default:
                                listener.onFail(new OkHttpException(errorCode, errorMsg));
                                break;
                        }
                    }
                    else
                        listener.onComplete(result);
                }

                @Override
                public void onFail(OkHttpException exception)
                {
                    listener.onFail(exception);
                }
            });
            return true;
        }
        return false;
    }

    private static void refreshTokenAndRetryAPI(HttpReqeust request, ResponseListener listener)
    {
        // The reissue call is an AUTHORIZATION-type POST, and its reply is parsed into a
        // JoypleToken.
        JoypleHttpRequest req = new JoypleHttpRequest.Builder(JoypleAccountAPI.REISSUED_URI)
                .method(HttpMethod.POST)
                .reqeustType(HttpRequestType.AUTHORIZATION)
                .build();
        new JSONRequestRunner(req).call(new ServerResponseHandlerWithJoypleObject<>(TAG + "refreshTokenAndRetryAPI",
                result ->
                {
                    if (!result.isSuccess())
                    {
                        // When the refresh fails, the listener gets the refresh call's error
                        // instead of the original -4.
                        listener.onFail(new OkHttpException(result.getErrorCode(), result.getErrorMessage()));
                        return;
                    }

                    JoypleToken joypleToken = result.getContent();
                    JoypleSession.restoreSessionByTokenInfo(joypleToken.getAccessToken(), joypleToken.getRefreshToken());
                    // The retry goes straight to the runner rather than through call(), so a
                    // second expired-token reply is not refreshed again.
                    new JSONRequestRunner(request).call(listener);
                },
                    JoypleToken.class));
    }
}
