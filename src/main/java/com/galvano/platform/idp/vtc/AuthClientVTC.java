/*
 * Signs a player in through the VTC (GoPlay) SDK and then into the platform account. One lazily
 * created instance caches the client credentials, the VTC access token and the user id. idpLogin
 * runs init, then VTCManager.login, and stores the session fields that getAcountInfo later packs
 * for checkAccount or thirdPartyAccountLink. authorizeByType chains login, account check,
 * agreement storage and, unless EULA is ignored, the policy UI before joypleAuthorize. Each step
 * reports through callbacks, and a failure at any step stops the chain and goes to the caller's
 * callback.
 */
package com.galvano.platform.idp.vtc;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.goplay.gamesdk.models.GoPlaySession;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.JoyplePolicyManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AuthClientVTC extends AuthClient {
    private static final String TAG = JoypleUtil.GetClassTagName(AuthClientVTC.class);

    //api data
    private boolean mbIsInit = false;
    /**
     * Filled from the game's VTC auth provider by the first init call that finds either value
     * empty, and kept even if init then fails the enabled check.
     */
    private String mClientId;
    private String mClientSecret;

    // properties
    private String mVTCAccessToken;
    /**
     * Set only by a successful idpLogin, from the session's numeric userId turned into text; null
     * until then, and getAcountInfo sends it as the id field.
     */
    private String mVTCUserId;
    /**
     * Created only once init passes every check, so it stays null after a failed init; authExpires
     * guards for that.
     */
    private VTCManager mVTCManager;

    /**
     * Holder idiom: the JVM builds the instance on the first getInstance call, and class
     * initialization runs it once across threads.
     */
    private static final class AuthClientHolder{
        public static final AuthClientVTC instance = new AuthClientVTC();
    }

    public static AuthClientVTC getInstance(){
        return AuthClientVTC.AuthClientHolder.instance;
    }

    @Override
    public void init(Activity activity, IJoypleResultCallback<AuthClient> callback) {
        // already initialized
        if (mbIsInit) {
            // Later calls return at once, so credentials and the enabled flag are not checked
            // again once the manager exists.
            callback.onResult(JoypleResult.GetSuccessResult(this));
            return;
        }

        // Credentials are fetched only when either is missing; a missing provider entry fails with
        // -500 and leaves the client uninitialized.
        if(TextUtils.isEmpty(mClientId) || TextUtils.isEmpty(mClientSecret)){
            IIdpAuthInfo authInfo = JoypleGameInfoManager.GetInstance().getAuthProvider(AuthType.VTC);
            if(authInfo == null){
                callback.onResult(JoypleResult.GetFailResult(-500, "VTC authorization setting error."));
                return;
            }
            mClientId = authInfo.getAuthProviderId();
            mClientSecret = authInfo.getAuthProviderSecret();
        }

        // Checked after the credentials are cached, so a disabled VTC fails with -699 while
        // mClientId and mClientSecret stay set.
        if(!JoypleGameInfoManager.GetInstance().getVTCEnabled()) {
            callback.onResult(JoypleResult.GetFailResult(-699, "VTC Auth unabled!!"));
            return;
        }

        // The flag is set before the SDK init, so any later call takes the early return above.
        this.mbIsInit = true;
        this.mVTCManager = new VTCManager();
        JoypleLogger.d(TAG + "VTC ClientId : " + mClientId);
        this.mVTCManager.init(activity, mClientId, mClientSecret);

        callback.onResult(JoypleResult.GetSuccessResult(this));
    }

    @Override
    public void setExtraData(Bundle bundle) {

    }

    @Override
    protected void authorizeByType(final Activity activity, int serviceType, final IJoypleResultCallback<Void> callback) {
        // Records the requested service type in the base-class field before the asynchronous chain
        // starts.
        _serviceType= serviceType;

        idpLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if(!result.isSuccess()){
                    callback.onResult(result);
                    return;
                }

                // Reached only after VTC login succeeded, so getAcountInfo holds the fresh user id
                // and token.
                checkAccount(Request.RequestType.COMMON, getAcountInfo(), new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> result) {
                        if (!result.isSuccess()) {
                            handleError(result, callback);
                            return;
                        }

                        JSONObject content = result.getContent();
                        // Agreement is stored as accepted only when the server's policy field is
                        // exactly 1; a missing field reads as 0, so not accepted.
                        JoypleSharedPreferenceManager.setAgreementStatus(activity, (content.optInt("policy") == 1));

                        if(JoypleGameInfoManager.GetInstance().isIgnoreEula()){
                            joypleAuthorize(activity, callback);
                            return;
                        }
                        // If the policy screen does not succeed, the session is expired and the
                        // caller gets -521 with the policy error message, so no platform
                        // authorization happens.
                        JoyplePolicyManager.GetInstance().showPolicyUI(activity, new IJoypleResultCallback<List<JoyplePolicyInfo>>() {
                            @Override
                            public void onResult(JoypleResult<List<JoyplePolicyInfo>> result) {
                                if(!result.isSuccess()){
                                    doExpiresSession();
                                    callback.onResult(JoypleResult.GetFailResult(-521, result.getErrorMessage()));
                                    return;
                                }
                                joypleAuthorize(activity, callback);
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    public void linkService(final Activity activity, final IJoypleResultCallback<Void> callback) {
        // Linking always uses service type 3 rather than a caller-supplied value.
        _serviceType = 3;

        idpLogin(activity, new IJoypleResultCallback<Void>() {
            @Override
            public void onResult(JoypleResult<Void> result) {
                if(!result.isSuccess()){
                    callback.onResult(result);
                    return;
                }

                thirdPartyAccountLink(activity, getAcountInfo(), new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    @Override
    public void linkServiceBySnsToken(Activity activity, String token, IJoypleResultCallback<Void> callback) {
        // Token-based linking is not offered for VTC and always fails with -500.
        callback.onResult(JoypleResult.GetFailResult(-500, "Not Supported API"));
        return;
    }

    @Override
    public void autoIdpLogin(Activity activity, IJoypleResultCallback<Void> callback) {
        // Reports success at once without the VTC SDK, so token and user id keep whatever an
        // earlier idpLogin in this process stored.
        callback.onResult(JoypleResult.GetSuccessResult());
        return;
    }

    @Override
    public void idpLogin(final Activity activity, final IJoypleResultCallback<Void> callback) {
        // Running init first makes mVTCManager non-null before login; init failures are passed on
        // with the same code and message.
        init(activity, new IJoypleResultCallback<AuthClient>() {
            @Override
            public void onResult(JoypleResult<AuthClient> result) {
                if(!result.isSuccess()){
                    callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                    return;
                }

                mVTCManager.login(activity, new IJoypleResultCallback<GoPlaySession>() {
                    @Override
                    public void onResult(JoypleResult<GoPlaySession> result) {
                        if(!result.isSuccess()){
                            callback.onResult(JoypleResult.GetFailResult(result.getErrorCode(), result.getErrorMessage()));
                            return;
                        }

                        // Both fields are overwritten only on success; a failed login leaves the
                        // earlier values in place.
                        mVTCAccessToken = result.getContent().accessToken;
                        mVTCUserId = String.valueOf(result.getContent().userId);

                        callback.onResult(JoypleResult.GetSuccessResult());
                        return;
                    }
                });
            }
        });
    }

    @Override
    protected void authExpires() {
        // Base-class expiry runs first, then the VTC SDK session is logged out if the manager was
        // ever created.
        super.authExpires();
        if(mVTCManager != null)
            mVTCManager.logOut();
    }

    @Override
    protected Map<String, Object> getAcountInfo() {
        // Values can be null before any successful idpLogin; HashMap accepts null values.
        Map<String, Object> info = new HashMap<String, Object>();

        info.put("login_type", getAuthType().getLoginType());
        info.put("id", mVTCUserId);
        info.put("sns_access_token", getToken());

        return info;
    }

    @Override
    protected String getEmail() {
        return "";
    }

    @Override
    protected String getToken() {
        return mVTCAccessToken;
    }

    protected String getPwd(){
        return "";
    }

    @Override
    protected AuthType getAuthType() {
        return AuthType.VTC;
    }

    @Override
    protected void notifySessionStatus() {
        // Stores VTC as the login type using the app's main context, not the calling activity.
        JoypleSharedPreferenceManager.setLoginType(JoypleGameInfoManager.GetInstance().getMainContext(), getAuthType());
    }

}
