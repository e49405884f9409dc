/*
 * Parses the bridge's JSON once in the constructor into an action type and a param object, which
 * the getters read with defaults. A bad or unknown message is logged, not thrown.
 */
package com.galvano.platform.common.webview.iternal;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action sent by a web page through the JS bridge's joypleResponse, as JSON:
 * {"action":"pg_complete","param":{"payment_key":"..."}}. The result keys (success, error_code,
 * error_type, close_webview) are read from "param".
 */
public class JoypleWebActionData {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleWebActionData.class);

    public enum ActionType {
        webview_close,
        webview_loading_close,
        webview_button,
        change_auth_type,
        pg_complete,
        pg_fail,
        cellPhone_verify,
        paycoUser_verify,
        paycoUser_withdraw,
        paycoUser_exchage_credit
    }

    private ActionType mActionType;
    /**
     * Starts empty, so the getters return their defaults when "param" is absent or parsing fails.
     */
    private JSONObject mParam = new JSONObject();

    public JoypleWebActionData(String json) {
        try {
            JSONObject data = new JSONObject(json);
            // A "param" that is not an object is ignored.
            JSONObject param = data.optJSONObject("param");
            if (param != null) {
                mParam = param;
            }
            // A missing action reads as "", so valueOf throws and the action type stays null.
            // Param is read first, so an unknown action still keeps its param.
            mActionType = ActionType.valueOf(data.optString("action"));
        } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            JoypleLogger.d(TAG + "unknown web action : " + json);
        }
    }

    public ActionType getActionType() {
        return mActionType;
    }

    public JSONObject getParam() {
        return mParam;
    }

    public boolean isCloseWebView() {
        // Defaults to true, so the web view closes unless the page sends close_webview false.
        return mParam.optBoolean("close_webview", true);
    }

    public boolean isSuccess() {
        // False when absent or not a boolean.
        return mParam.optBoolean("success");
    }

    public int getErrorCode() {
        // 0 when absent or not a number.
        return mParam.optInt("error_code");
    }

    public String getErrorMsg() {
        // "" when absent.
        return mParam.optString("error_type");
    }
}
