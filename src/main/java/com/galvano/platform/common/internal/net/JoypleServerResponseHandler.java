/*
 * Acts as the ResponseListener for a request and turns each answer into one JoypleResult for the
 * callback. onComplete reads the JSON envelope, and onFail passes a transport failure on with the
 * exception's code and message. mTag only labels the log lines.
 */
package com.galvano.platform.common.internal.net;

import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.internal.net.http.OkHttpException;
import com.galvano.platform.common.internal.net.http.ResponseListener;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

/**
 * Reads the server envelope: {"status":1,"result":{...}} hands the "result" object to the callback
 * as the content; {"status":0,"error":{"errorCode":..,"errorType":..}} gives a failure with that
 * code and type.
 */
public class JoypleServerResponseHandler implements ResponseListener {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleServerResponseHandler.class);

    private final String mTag;
    private final IJoypleResultCallback<JSONObject> mCallback;

    public JoypleServerResponseHandler(String tag, IJoypleResultCallback<JSONObject> callback) {
        mTag = tag;
        mCallback = callback;
    }

    @Override
    public void onComplete(JSONObject result) {
        JoypleLogger.d(TAG + "%s response : %s", mTag, result);
        // Only a status equal to JoypleResult.API_SUCCESS counts as success; a missing status
        // reads as 0 through optInt.
        if (result.optInt("status") == JoypleResult.API_SUCCESS) {
            JSONObject content = result.optJSONObject("result");
            // A success without a result object still gives the callback an empty JSONObject,
            // never null.
            mCallback.onResult(JoypleResult.GetSuccessResult(content == null ? new JSONObject() : content));
            return;
        }

        JSONObject error = result.optJSONObject("error");
        if (error == null) {
            // Neither a success status nor an error object: reported with PARSE_ERROR (-400).
            mCallback.onResult(JoypleResult.GetFailResult(JSONRequestRunner.PARSE_ERROR, "Json parsing error"));
        } else {
            // A missing errorCode reads as 0 and a missing errorType as an empty string.
            mCallback.onResult(JoypleResult.GetFailResult(error.optInt("errorCode"), error.optString("errorType")));
        }
    }

    @Override
    public void onFail(OkHttpException exception) {
        JoypleLogger.d(TAG + "%s failed : %d, %s", mTag, exception.getErrorCode(), exception.getErrorMessage());
        mCallback.onResult(JoypleResult.GetFailResult(exception.getErrorCode(), exception.getErrorMessage()));
    }
}
