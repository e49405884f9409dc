/*
 * Subclasses provide the provider sign-in and the account data through the abstract methods, and
 * call the protected helpers here for the server steps. Every request comes from newRequest, which
 * prefixes the common server URL, maps the request type and copies the account info plus
 * service_type. Every answer passes through toResponse, which turns it back into a JoypleResult. A
 * successful authorize writes the user key and both tokens through JoypleSession.storeSession, and
 * an expiry clears all three to "".
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.JoypleUtil;

import org.json.JSONObject;

import java.util.Map;

/**
 * Base of the sign-in clients. A client signs in with its provider, and this base checks the
 * account with the server, authorizes it into a Joyple session, links it to the logged-in user,
 * and expires the session.
 */
public abstract class AuthClient {
    /**
     * Used as the prefix of every log line written by this class.
     */
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClient.class);

    private static final int SERVICE_TYPE_LOGIN = 1;
    private static final String ACCOUNT_CHECK_PATH = "/v2/account/check";
    private static final String AUTHORIZE_PATH = "/v2/account/authorize";
    private static final String ACCOUNT_LINK_PATH = "/v2/account/link";
    private static final String EXPIRE_PATH = "/v2/account/expire";

    /**
     * Sent as service_type with every request that carries account info. The base class never
     * assigns it, so it stays 0 unless a subclass sets it.
     */
    protected int _serviceType;

    public abstract void init(Activity activity, IJoypleResultCallback<AuthClient> callback);

    public abstract void setExtraData(Bundle bundle);

    protected abstract void authorizeByType(Activity activity, int serviceType, IJoypleResultCallback<Void> callback);

    public abstract void linkService(Activity activity, IJoypleResultCallback<Void> callback);

    public abstract void linkServiceBySnsToken(Activity activity, String token, IJoypleResultCallback<Void> callback);

    public abstract void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> callback);

    public abstract void idpLogin(Activity activity, IJoypleResultCallback<Void> callback);

    protected abstract Map<String, Object> getAcountInfo();

    protected abstract String getEmail();

    protected abstract String getToken();

    protected abstract AuthType getAuthType();

    protected abstract void notifySessionStatus();

    /**
     * Logs in with this client's provider and ends with a Joyple session.
     */
    public void login(Activity activity, IJoypleResultCallback<Void> callback) {
        // Hands the callback on unchanged, so the caller gets whatever authorizeByType reports,
        // with SERVICE_TYPE_LOGIN (1) as the service type.
        authorizeByType(activity, SERVICE_TYPE_LOGIN, callback);
    }

    /**
     * Asks the server about the provider's account. The content carries "policy", 1 when the user
     * has agreed to the policies.
     */
    protected void checkAccount(Request.RequestType requestType, Map<String, Object> accountInfo, final IJoypleResultCallback<JSONObject> callback) {
        // The caller picks the request type. With COMMON, JoypleAppRequest sends no Authorization
        // header.
        JoypleAppRequest request = newRequest(ACCOUNT_CHECK_PATH, requestType, accountInfo);
        request.post(toResponse(callback));
    }

    /**
     * Authorizes the provider's account and keeps the issued user key and tokens as the session.
     */
    protected void joypleAuthorize(Activity activity, final IJoypleResultCallback<Void> callback) {
        // This is a COMMON request, since no session exists yet, and it sends the subclass's
        // account info.
        JoypleAppRequest request = newRequest(AUTHORIZE_PATH, Request.RequestType.COMMON, getAcountInfo());
        // Sends 1 when an agreement is stored for this activity, and 0 otherwise.
        request.addParameter("policy", JoypleSharedPreferenceManager.getAgreementStatus(activity) ? 1 : 0);
        request.post(toResponse(new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // On failure no session is stored, and the code and message reach the caller
                // unchanged.
                if (!result.isSuccess()) {
                    handleError(result, callback);
                    return;
                }
                // optString gives "" for a missing key, so a reply without "userkey" stores "" and
                // Profile then reports no one as logged in.
                JoypleToken token = new JoypleToken(result.getContent());
                JoypleSession.storeSession(result.getContent().optString("userkey"), token.getAccessToken(), token.getRefreshToken());
                JoypleLogger.d(TAG + "authorized : " + JoypleSession.getUserKey());
                // notifySessionStatus runs only after the key and tokens are stored, so the
                // subclass sees the new session, and the caller hears of success last.
                notifySessionStatus();
                callback.onResult(JoypleResult.GetSuccessResult());
            }
        }));
    }

    /**
     * Links the provider's account to the logged-in user.
     */
    protected void thirdPartyAccountLink(Activity activity, Map<String, Object> accountInfo, final IJoypleResultCallback<Void> callback) {
        // An AUTHORIZATION request, so it carries the current session's Authorization header.
        JoypleAppRequest request = newRequest(ACCOUNT_LINK_PATH, Request.RequestType.AUTHORIZATION, accountInfo);
        request.post(toResponse(new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    handleError(result, callback);
                    return;
                }
                callback.onResult(JoypleResult.GetSuccessResult());
            }
        }));
    }

    protected void handleError(JoypleResult<JSONObject> result, IJoypleResultCallback<Void> callback) {
        JoypleLogger.d(TAG + "handleError : " + result.getErrorCode() + ", " + result.getErrorMessage());
        // Keeps the code and message but retypes the failure from JSONObject to Void for callers
        // that expect no content.
        callback.onResult(JoypleResult.<JSONObject, Void>GetFailResult(result));
    }

    /**
     * Expires the session on the server, then logs out here.
     */
    protected void doExpiresSession() {
        // TextUtils.isEmpty is true for both null and "". With no access token there is nothing to
        // expire on the server, so only the local logout runs.
        if (TextUtils.isEmpty(TokenManager.getInstance().getAccessToken())) {
            authExpires();
            return;
        }
        // Passes null account info, so the request carries no parameters, not even service_type.
        JoypleAppRequest request = newRequest(EXPIRE_PATH, Request.RequestType.AUTHORIZATION, null);
        request.post(toResponse(new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                // The local logout runs whatever the server answers, so a network failure still
                // ends the session here.
                authExpires();
            }
        }));
    }

    /**
     * Ends the session here. Clients add their provider's logout.
     */
    protected void authExpires() {
        JoypleLogger.d(TAG + "authExpires");
        // After this, getLoginUserKey returns "", and a later doExpiresSession skips the server
        // because the access token is empty.
        JoypleSession.storeSession("", "", "");
    }

    private JoypleAppRequest newRequest(String path, Request.RequestType requestType, Map<String, Object> accountInfo) {
        // For example, the common server URL followed by "/v2/account/check".
        JoypleAppRequest request = new JoypleAppRequest(JoypleServer.getInstance().getCommonServerUrl() + path);
        request.setRequestType(requestType);
        // A null map skips the whole block, service_type included.
        if (accountInfo != null) {
            for (Map.Entry<String, Object> entry : accountInfo.entrySet()) {
                request.addParameter(entry.getKey(), entry.getValue());
            }
            request.addParameter("service_type", _serviceType);
        }
        return request;
    }

    private static JoypleAppResponse toResponse(final IJoypleResultCallback<JSONObject> callback) {
        return new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject jsonObject, Response response) {
                // The server's JSON becomes the success content.
                callback.onResult(JoypleResult.GetSuccessResult(jsonObject));
            }

            @Override
            public void onError(Response response) {
                // The server's errorType travels as the failure's message, next to its error code.
                callback.onResult(JoypleResult.<JSONObject>GetFailResult(response.getAPIError().getErrorCode(), response.getAPIError().getErrorType()));
            }
        };
    }
}
