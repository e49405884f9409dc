/*
 * Fetches the policy entries to show, checks and updates a user's agreements against the content
 * server, and runs the agreement screen. showPolicyUI ties these together: when an agreement flag
 * is already stored it skips everything else; otherwise it loads the entries with
 * requestPopUpPolicyInfo, opens JoyplePolicyActivity through the proxy activity and returns the
 * entries the screen hands back. Each request shows the shared loading indicator before it is sent
 * and hides it in every callback path, then reports through an IJoypleResultCallback. Status
 * notifications mark the start, display and end of the flow.
 */
package com.galvano.platform.common.policy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.JoypleLoadingManager;
import com.galvano.platform.common.JoypleStatusManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleProxyActivity;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoyplePolicyManager {
    private static final String TAG = JoypleUtil.GetClassTagName(JoyplePolicyManager.class);

    private final static String POLICY_HOST = "https://policy.platform.example";
    private static final String MOBILE_TERMS_URI = "/provision";

    /**
     * Initialization-on-demand holder: the JVM creates INSTANCE once, on the first GetInstance
     * call, and class loading supplies the thread safety, so no locking is needed.
     */
    private static final class JoyplePolicyHolder {
        public static final JoyplePolicyManager INSTANCE = new JoyplePolicyManager();
    }

    public static JoyplePolicyManager GetInstance() {
        return JoyplePolicyHolder.INSTANCE;
    }

    /**
     * Loads the policy entries for the current game, language and mcc from the common server. It
     * passes them on in the order the server lists them and does not sort them here. The list is
     * an ArrayList, which showPolicyUI depends on when it casts the content to put it into an
     * Intent.
     */
    public void requestPopUpPolicyInfo(final Activity activity, final IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {
        String url = JoypleServer.getInstance().getCommonServerUrl() + "/v2/policy/info";

        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("gcode", JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("lan", JoypleGameInfoManager.GetInstance().getJoypleLanguage())
                .addParameters("mcc", DeviceUtilsManager.GetInstance().getMcc());

        // Shown before the request starts; the response handler hides it first thing on both
        // success and failure, so any new exit from onResult must keep that hide call ahead of it.
        JoypleLoadingManager.GetInstance().showProgress(activity);

        JSONRequestRunner runner = new JSONRequestRunner(builder);
        JoypleServerResponseHandler responseHandler = new JoypleServerResponseHandler(TAG + "requestJoyplePolicyInfo", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                // A failed call forwards the server's error code and message unchanged and builds
                // no list.
                if (result.isSuccess() == false) {
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                List<JoyplePolicyInfo> arrPolicy = new ArrayList<>();

                JSONObject content = result.getContent();
                JSONArray arr = content.optJSONArray("info");
                // Each element of the info array becomes one JoyplePolicyInfo. Fields missing from
                // an element fall back to that constructor's defaults; for example, an unknown
                // type becomes NONE.
                for (int i = 0; i < arr.length(); i++) {
                    JoyplePolicyInfo policy = new JoyplePolicyInfo(arr.optJSONObject(i));
                    arrPolicy.add(policy);
                }
                callback.onResult(JoypleResult.GetSuccessResult(arrPolicy));
            }
        });
        runner.call(responseHandler);
    }


    /**
     * Asks the content server, with an authorized GET, for the user's current policy state. It
     * wraps the raw response JSON in JoypleCheckUserPolicyResult, and the success path does no
     * parsing of its own.
     */
    public void checkUserPolicy(final Activity activity, final IJoypleResultCallback<JoypleCheckUserPolicyResult> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleServer.getInstance().getContentServerUrl() + "/v2/users/policy");
        request.addParameter("len", JoypleGameInfoManager.GetInstance().getJoypleLanguage());
        request.addParameter("isClickbar", "N");
        request.addParameter("mcc", DeviceUtilsManager.GetInstance().getMcc());
        request.setRequestType(Request.RequestType.AUTHORIZATION);

        JoypleLoadingManager.GetInstance().showProgress(activity);

        request.get(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject jsonObject, Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);
                JoypleCheckUserPolicyResult joypleCheckUserPolicyResult = new JoypleCheckUserPolicyResult(jsonObject);

                callback.onResult(JoypleResult.GetSuccessResult(joypleCheckUserPolicyResult));
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                // Both error callbacks in this class pass the API error's type string to the
                // caller as the error message.
                int errorCode = response.getAPIError().getErrorCode();
                String errorMessage = response.getAPIError().getErrorType();

                callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
            }
        });
    }

    /**
     * Sends the user's choices as a JSON POST. Each entry contributes only its type and a Y/N
     * agreed flag through getUpdatePolicyJsonData. An empty list is still sent, as an empty
     * agreedPolicyList array.
     */
    public void updateUserPolicy(final Activity activity, final List<JoyplePolicyInfo> arrPolicy, final IJoypleResultCallback<Void> callback) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleServer.getInstance().getContentServerUrl() + "/v2/users/policy/update");
        request.setRequestType(Request.RequestType.AUTHORIZATION);
        request.setContentType(Request.ContentType.JSON);
        request.setBodyType(Request.BodyType.JSON);
        request.addParameter("len", JoypleGameInfoManager.GetInstance().getJoypleLanguage());
        request.addParameter("isClickbar", "N");
        request.addParameter("mcc", DeviceUtilsManager.GetInstance().getMcc());

        JSONArray jsonArr = new JSONArray();
        for (JoyplePolicyInfo policyInfo : arrPolicy) {
            jsonArr.put(policyInfo.getUpdatePolicyJsonData());
        }
        request.addParameter("agreedPolicyList", jsonArr);


        JoypleLoadingManager.GetInstance().showProgress(activity);

        request.post(new JoypleAppResponse() {

            @Override
            public void onComplete(JSONObject jsonObject, Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                // Success carries no content, and the response body is not read.
                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onError(Response response) {
                JoypleLoadingManager.GetInstance().hideProgress(activity);

                int errorCode = response.getAPIError().getErrorCode();
                String errorMessage = response.getAPIError().getErrorType();

                JoypleLogger.d(TAG + "updateUserPolicy Failed!!! " + errorCode + ", " + errorMessage);
                callback.onResult(JoypleResult.GetFailResult(errorCode, errorMessage));
            }
        });
    }

    /**
     * Runs the whole agreement flow. The START status is sent first in every case. END follows
     * either at once, when the stored agreement flag is set, or after the agreement screen
     * returns.
     */
    public void showPolicyUI(final Activity activity,final IJoypleResultCallback<List<JoyplePolicyInfo>> callback) {

        JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);

        // A stored agreement skips both the network and the screen and reports success with an
        // empty list. Callers therefore cannot tell from the list alone which entries were agreed.
        if (JoypleSharedPreferenceManager.getAgreementStatus(activity) == true) {
            JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
            callback.onResult(JoypleResult.GetSuccessResult(new ArrayList<JoyplePolicyInfo>()));
            return;
        }

        requestPopUpPolicyInfo(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
            @Override
            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {

                // A failed load passes the error straight on, and no screen is opened.
                if (result.isSuccess() == false) {
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_SHOW);

                Intent intent = new Intent(activity, JoyplePolicyActivity.class);
                // The cast holds because requestPopUpPolicyInfo always builds an ArrayList.
                // JoyplePolicyInfo is Serializable, so the list can travel as an extra, and the
                // screen returns it under this same key.
                intent.putExtra("arrJoyplePolicyInfo", (ArrayList<JoyplePolicyInfo>)result.getContent());

                JoypleProxyActivity.RunJoypleActivity(activity, intent, new JoypleProxyActivity.JoypleActivityListener() {
                    @Override
                    public void onCreate(Activity activity, Bundle savedInstanceState) {

                    }

                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                        // The flag is stored whatever resultCode the screen returns, so the next
                        // showPolicyUI call takes the early-exit path.
                        JoypleSharedPreferenceManager.setAgreementStatus(activity, true);
                        JoypleStatusManager.GetInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);

                        // Reads back the list the screen put in its result, under the key used to
                        // send it, so agreement changes made on the screen reach the caller.
                        ArrayList arrayList =  (ArrayList)intent.getExtras().getSerializable("arrJoyplePolicyInfo");
                        callback.onResult(JoypleResult.GetSuccessResult(arrayList));
                    }

                    @Override
                    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

                    }
                });
            }
        });
    }
}
