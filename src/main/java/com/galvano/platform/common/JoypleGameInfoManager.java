/*
 * Holds process-wide game and SDK configuration in one lazily created singleton and runs the few
 * network calls that fill it. initialize records the game code, client secret, market, package
 * name and version, keeps a context and registers a lifecycle observer once per process; the
 * stored context is what the advertising-ID path later reads. requestCrytInfo returns cached
 * crypto info or falls back to requestKeyInfo, whose response also sets the notice, account-link,
 * webview-orientation and log-level settings read by the getters. settingGoogleAdid chains a
 * background lookup, a crypto-info request and an upload, and saves hashes so unchanged values are
 * not resent. Most other members are setters and getters over shared mutable fields.
 */
package com.galvano.platform.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.core.JoypleThreadManager;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.idp.JoypleEmailAuthInfo;
import com.galvano.platform.common.internal.JoypleAppStatus;
import com.galvano.platform.common.internal.eJoypleScreenOrientation;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.collection.JoypleLogManager;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.CodecUtils;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.user.JoypleGameCharacter;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class JoypleGameInfoManager {

    private static final String TAG = JoypleUtil.GetClassTagName(JoypleGameInfoManager.class);
    /**
     * Static, so lifecycle callbacks are registered at most once per process even if initialize
     * runs again; compareAndSet lets only the first caller through.
     */
    private static AtomicBoolean REGISTER_ACTIVITY_LIFECYCLED = new AtomicBoolean(false);

    /**
     * Volatile because it is written on the caller's thread in initializeContext and read from the
     * background runnable in settingGoogleAdid. Set once; later initialize calls keep the first
     * value.
     */
    private volatile Context mMainContext;

    /**
     * Cache filled by requestKeyInfo and reset to null by initialize, so a new client secret
     * forces a fresh key request.
     */
    private CryptoInfo mCryptoInfo;

    // Application 상태 조회를 위한 Interface
    private JoypleAppStatus mAppStatus = null;

    /**
     * Stays -1 and empty until initialize; requests built before then send these defaults.
     */
    private int mGameCode = -1;
    private String mClientSecret = "";
    private Market mMarket;
    private String mPackageName;

    private String mGameVer = "";
    private String mGoogleAdid = "";
    /**
     * Defaults to true, so getGoogleAdid returns the stored id until a lookup reports limited
     * tracking.
     */
    private boolean mGoogleAdidTrackingEnabled = true;

    /**
     * Empty means unset: initialize fills it from the device only in that case, so a language set
     * earlier through setJoypleLanguage is kept.
     */
    private String mJoypleLanguage = "";
    private boolean mbEnableVTC = false;
    private boolean mbUseMaintenanceJoyplePopUpUI = false; // Joyple Maintenace UI 설정
    private boolean mbUseGameMaintenaceService = false; // Joyple Maintenace UI 설정
    private boolean mbUseAccountLinkUIByDuplicate = true; // 계정통합 ui 설정
    private boolean mbEnableDuplicate = false;  // 계정 통합을 통한 이메일 중복 설정
    private boolean mbActiveGuestTypeInLoginUI = false;    // 로그인 ui 게스트 타입 활성화 설정
    /**
     * Empty until settingCountryCode succeeds; isKorea falls back to it when the mcc check does
     * not match.
     */
    private String mCountryCode = "";
    private eJoypleScreenOrientation mWebviewOrientation = eJoypleScreenOrientation.AUTO;
    private eJoypleScreenOrientation mHelpdeskWebviewOrientation = eJoypleScreenOrientation.AUTO;
    private boolean mbIsChinaBuild = false;
    private boolean mbEnableChineseRelaNameDuplicate = true;
    private boolean mbIgnoreEula = false;
    private String mKakaoPlayerId = "";
    private boolean mbOneStoreIapRelease = true;
    private String mCustomerGameNickName = "";
    private String mCustomerGameServerName = "";
    private String mCustomerUserFieldsJson = "";

    private float mIAAVolume = 1.0f;
    private boolean mbIAATestMode = false;
    private String mIAAUserKey;
    private String mIAACharacterId;

    private JoypleGameCharacter mCurGameCharacterInfo;

    private String mBillingCountryCode = "";
    private String mBillingUserKey = "";

    /**
     * Starts with the email provider alone; registerAuthProviders replaces the whole array and
     * always keeps email first.
     */
    private IIdpAuthInfo[] mIdpAuthProviders = {new JoypleEmailAuthInfo()};

    /**
     * Holder idiom: the JVM creates INSTANCE when GetInstance first touches this class, and class
     * initialization makes that creation happen once even under concurrent callers.
     */
    private static final class GameInfoManagerHolder {
        public static final JoypleGameInfoManager INSTANCE = new JoypleGameInfoManager();
    }

    public static JoypleGameInfoManager GetInstance() {
        return GameInfoManagerHolder.INSTANCE;
    }

    // Package-private: do not change the access modifier.
    void initialize(Activity activity, String clientSecret, int gameCode, Market market) {
        // Called again, this overwrites the identity fields but keeps the stored context and
        // lifecycle observer from the first call.
        this.mGameCode = gameCode;
        this.mClientSecret = clientSecret;
        this.mMarket = market;

        this.mPackageName = activity.getPackageName();
        // Dropping cached crypto info makes the next requestCrytInfo fetch keys with the newly
        // supplied client secret.
        this.mCryptoInfo = null;

        initializeContext(activity);

        if( TextUtils.isEmpty(mJoypleLanguage) )
        {
            mJoypleLanguage = DeviceUtilsManager.getDeviceLanguage(activity);
        }

        // mAppStatus is only created here, so isForeground reports false until the first
        // initialize call.
        if (REGISTER_ACTIVITY_LIFECYCLED.compareAndSet(false, true)) {
            mAppStatus = new JoypleAppStatus(activity);
            activity.getApplication().registerActivityLifecycleCallbacks(mAppStatus);
        }

        try {
            // versionName of this package; a lookup failure leaves an empty version instead of
            // throwing.
            this.mGameVer = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            this.mGameVer = "";
        }
    }

    /**
     * A cached, still-valid CryptoInfo is returned synchronously on the caller's thread; otherwise
     * the result arrives later through requestKeyInfo. Two calls made before the first response
     * each start their own request. A null callback is allowed on both paths.
     */
    public void requestCrytInfo(final IJoypleResultCallback<CryptoInfo> joypleCallback) {
        if (mCryptoInfo != null && mCryptoInfo.isValidCrypto()) {
            if (joypleCallback != null) {
                joypleCallback.onResult(JoypleResult.GetSuccessResult(mCryptoInfo));
            }
        } else {
            requestKeyInfo(joypleCallback);
        }
    }

    public void requestCommunityUrl(final IJoypleResultCallback<String> callback) {
        // Sends the game code and current language as query parameters; before initialize the code
        // goes out as -1.
        String url = JoypleServer.getInstance().getCommonServerUrl() + "/community/url";

        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.GET)
                .addParameters("gcode", mGameCode)
                .addParameters("lan", mJoypleLanguage);

        new JSONRequestRunner(builder)
                .call(new JoypleServerResponseHandler(TAG + "getCommunityUrl", new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> joypleResult) {
                        if (!joypleResult.isSuccess()) {
                            if (callback != null) {
                                callback.onResult(JoypleResult.GetFailResult(joypleResult.getErrorCode(), joypleResult.getErrorMessage()));
                            }
                            return;
                        }

                        JSONObject response = joypleResult.getContent();
                        // optString yields an empty string when the response has no url field, so
                        // a success can carry an empty URL.
                        String result =  response.optString("url");

                        if (callback != null) {
                            callback.onResult(JoypleResult.GetSuccessResult(result));
                        }
                    }
                }));
    }

    public void settingCountryCode() { // 국가코드 획득
        // A filled code short-circuits, while a failed request leaves the field empty so the next
        // call tries again; calls made before the first answer each send a request.
        if (!ObjectUtils.isEmpty(mCountryCode)) {
            return;
        }
        JoypleCommonService.GetInstance().requestCountryCode("", new IJoypleResultCallback<String>() {
            @Override
            public void onResult(JoypleResult<String> result) {
                if (result.isSuccess()) {
                    // Only a successful result replaces the field; readers see the empty default
                    // until then.
                    mCountryCode = result.getContent();
                }
            }
        });
    }

    public void settingGoogleAdid(final String userKey) {
        // Both the upload and the saved hash depend on the user key, so without one nothing is
        // sent or stored.
        if (ObjectUtils.isEmpty(userKey)) {
            JoypleLogger.d(TAG + "UserKey is empty!!!");
            return;
        }

        // AdvertisingIdClient가 포함되지 않은 빌드에서는 수집하지 않음
        try {
            // Loading the class by name first means the lookup below is only attempted when the
            // ads identifier library is packaged.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        } catch (ClassNotFoundException ee) {
            JoypleLogger.d(TAG + "get google AdvertisingId failed");
            return;
        }

        // getAdvertisingIdInfo blocks and must not run on the main thread, so the lookup goes to
        // the COMMON worker; everything after it, including the crypto request and upload, starts
        // from that thread.
        JoypleThreadManager.GetInstance().execute(JoypleThreadManager.EThreadType.COMMON, new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads mMainContext, so initialize must have run before this method; the two
                    // result fields are shared with getGoogleAdid.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mMainContext);
                    mGoogleAdid = adInfo.getId();
                    mGoogleAdidTrackingEnabled = !adInfo.isLimitAdTrackingEnabled();

                    JoypleLogger.d(TAG + "Google Adid : %s, GoogleAdidTrackingEnabled : %s",
                            mGoogleAdid, mGoogleAdidTrackingEnabled);

                    // Proceeds only when both the advertising id and the device id are present;
                    // otherwise it just logs.
                    if (!ObjectUtils.isEmpty(mGoogleAdid)
                            && !ObjectUtils.isEmpty(DeviceUtilsManager.getJoypleDeviceId(mMainContext))) {

                        // With limited tracking the id is blanked before hashing, so its hash
                        // differs from one saved while tracking was on and one upload with an
                        // empty adid follows.
                        if (!mGoogleAdidTrackingEnabled) {
                            mGoogleAdid = "";
                        }

                        String hashAdid = CodecUtils.Sha256hash(mGoogleAdid);
                        String preferenceAdid = JoypleSharedPreferenceManager.getHashAdvertisingId(mMainContext);
                        String hashUserKey = CodecUtils.Sha256hash(userKey);
                        String preferenceUserKey = JoypleSharedPreferenceManager.getHashUserkey(mMainContext);

                        // These are hashes saved after the last successful upload; if both match,
                        // the server already has this pair and nothing is sent. Either value
                        // changing, such as a different user logging in on the same device,
                        // triggers a resend.
                        if (hashAdid.equals(preferenceAdid)
                                && hashUserKey.equals(preferenceUserKey)) {
                            JoypleLogger.d(TAG + "preferenceAdid && preferenceUserKey && preferenceGoogleAdidTrackingEnabled equal!!");
                            return;
                        }

                        // Crypto info is needed to encrypt the user key, device id and advertising
                        // id; a failure only logs and leaves the saved hashes untouched, so a
                        // later call retries.
                        requestCrytInfo(new IJoypleResultCallback<CryptoInfo>() {
                            @Override
                            public void onResult(JoypleResult<CryptoInfo> cryptoInfoJoypleResult) {
                                try {
                                    if (!cryptoInfoJoypleResult.isSuccess()) {
                                        JoypleLogger.d(TAG +  "RequestCrytInfo is failed");
                                        return;
                                    }

                                    String cryptUserKey = CryptoUtil.AesEncryptWithCryptoInfo(userKey, cryptoInfoJoypleResult.getContent());
                                    String cryptDeviceId = CryptoUtil.AesEncryptWithCryptoInfo(DeviceUtilsManager.getJoypleDeviceId(mMainContext), cryptoInfoJoypleResult.getContent());
                                    String adid = "";
                                    // When tracking is limited the adid parameter stays empty and
                                    // adid_state is 0; otherwise adid_state is 1.
                                    if (mGoogleAdidTrackingEnabled) {
                                        adid = CryptoUtil.AesEncryptWithCryptoInfo(mGoogleAdid, cryptoInfoJoypleResult.getContent());
                                    }

                                    // Sends the client secret as c together with the three
                                    // encrypted values.
                                    AbstractRequest.Builder builder = new AbstractRequest.Builder(JoypleAccountAPI.ADVERTISINGID_COLLECT_URI)
                                            .method(HttpMethod.POST)
                                            .addParameters("c", GetInstance().getClientSecret())
                                            .addParameters("userkey", cryptUserKey)
                                            .addParameters("udid", cryptDeviceId)
                                            .addParameters("adid", adid)
                                            .addParameters("adid_state", mGoogleAdidTrackingEnabled ? 1 : 0);

                                    new JSONRequestRunner(builder)
                                            .call(new JoypleServerResponseHandler(TAG + "settingGoogleAdid", new IJoypleResultCallback<JSONObject>() {
                                                @Override
                                                public void onResult(JoypleResult<JSONObject> result) {
                                                    if (!result.isSuccess()) {
                                                        int errorCode = result.getErrorCode();
                                                        String errorMessage = result.getErrorMessage();
                                                        JoypleLogger.i(TAG + "collectAdvertisingId, errorCode:%d, errorMessage:%s", errorCode, errorMessage);
                                                        return;
                                                    }

                                                    // Hashes are saved only here, after the server
                                                    // accepts the upload, so a failure at any earlier
                                                    // step keeps the previous pair and the next call
                                                    // resends.
                                                    JoypleLogger.i(TAG + "collectAdvertisingId onComplete called");

                                                    // 서버 전송 성공한 경우 Preference에 저장
                                                    JoypleSharedPreferenceManager.setHashAdvertisingId(mMainContext, hashAdid);
                                                    JoypleSharedPreferenceManager.setHashUserkey(mMainContext, hashUserKey);
                                                }
                                            }));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } else {
                        JoypleLogger.d(TAG + "Google Adid or androidId is empty!!");
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Email is placed first regardless of params, then each param with a non-empty provider id
     * follows in order. Example: three params where the second has an empty id give a four-slot
     * array, nIdx ends at 3, and the copy keeps email plus the first and third. Duplicates,
     * including another email provider, are kept, and getAuthProvider returns the first match. A
     * null array leaves the list unchanged, while a call with no arguments resets it to email
     * only.
     */
    public void registerAuthProviders(IIdpAuthInfo... params) {
        if (params == null) {
            return;
        }

        // Email이 무조건 포함되게 하기 위해
        IIdpAuthInfo[] idpAuthProviders = new IIdpAuthInfo[params.length + 1];
        idpAuthProviders[0] = new JoypleEmailAuthInfo();

        int nIdx = 1;
        for (IIdpAuthInfo item : params) {
            if (!TextUtils.isEmpty(item.getAuthProviderId())) {
                idpAuthProviders[nIdx++] = item;
            }
        }

        // 건너뛴 항목으로 남는 빈 칸 제거
        mIdpAuthProviders = Arrays.copyOf(idpAuthProviders, nIdx);
    }

    /**
     * Returns the stored array itself; registerAuthProviders swaps in a new array rather than
     * editing this one.
     */
    public IIdpAuthInfo[] getAuthProviders() {
        return mIdpAuthProviders;
    }

    /**
     * Linear search by auth type returning the first registered match, or null when none is
     * registered.
     */
    public IIdpAuthInfo getAuthProvider(AuthType authType) {
        for(IIdpAuthInfo authInfo : mIdpAuthProviders) {
            if (authInfo.getAuthType() == authType) {
                return authInfo;
            }
        }

        return null;
    }

    /**
     * A registered provider counts as enabled, except that a registered VTC provider also needs
     * setVTCEnabled(true); an unregistered type always gives false.
     */
    public boolean enableAuthProvider(AuthType authType) {
        for(IIdpAuthInfo authInfo : mIdpAuthProviders) {
            if (authInfo.getAuthType() == authType) {
                if (authType == AuthType.VTC) {
                    return GetInstance().getVTCEnabled();
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Stores the three values exactly as passed, nulls included; nothing here checks the JSON
     * string.
     */
    public void setCustomerValue(String gameNickName, String serverName, String userFieldsJson) {
        this.mCustomerGameNickName = gameNickName;
        this.mCustomerGameServerName = serverName;
        this.mCustomerUserFieldsJson = userFieldsJson;
    }

    public String getCustomerGameNickName(){ return this.mCustomerGameNickName; }
    public String getCustomerGameServerName(){ return  this.mCustomerGameServerName; }
    public String getCustomerUserFieldsJson(){ return this.mCustomerUserFieldsJson; }

    /**
     * Delegates to the lifecycle observer created by the first initialize; before that it logs and
     * returns false.
     */
    public boolean isForeground() {
        if (mAppStatus == null) {
            JoypleLogger.d(TAG + "AppStatus is null");
            return false;
        }

        return mAppStatus.isForeground();
    }

    public boolean isKorea() {
        // An mcc of 450 answers true without consulting the country code; otherwise the cached
        // code is compared case-insensitively with kr, so before settingCountryCode succeeds the
        // empty code gives false.
        String mcc = DeviceUtilsManager.GetInstance().getMcc();

        if (mcc.equals("450")) {
            return true;
        } else {
            return mCountryCode.toLowerCase().equals("kr");
        }
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * The application context when one was available, else the activity first passed to
     * initialize; null before initialize.
     */
    public Context getMainContext() {
        return mMainContext;
    }

    public int getGameCode() {
        return mGameCode;
    }

    public String getClientSecret() {
        return mClientSecret;
    }

    public Market getMarket() {
        return mMarket;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getGameVer() {
        return mGameVer;
    }

    public String getGoogleAdid() {
        // Hides the id whenever tracking is limited, even if a value was stored.
        return mGoogleAdidTrackingEnabled ? mGoogleAdid : "";
    }

    public void setJoypleLanguage(String language) {
        // Lower-cases with a fixed English locale so the result does not depend on device locale
        // rules, then maps vn to vi: VN becomes vn and then vi, while en-US becomes en-us and
        // stays so.
        mJoypleLanguage = language.toLowerCase(Locale.ENGLISH);

        if(mJoypleLanguage.equals("vn"))    // VietNam
        {
            mJoypleLanguage = "vi";
        }
    }

    public String getJoypleLanguage() { return mJoypleLanguage; }

    public void setVTCEnabled(boolean enable) {
        mbEnableVTC = enable;
    }

    /**
     * Read by enableAuthProvider for the VTC type.
     */
    public boolean getVTCEnabled() {
        return mbEnableVTC;
    }

    /**
     * This and the following settings keep their field defaults until requestKeyInfo stores the
     * server values.
     */
    public boolean isUseMaintenanceJoyplePopUpUi() {
        return mbUseMaintenanceJoyplePopUpUI;
    }

    public boolean isUseGameMaintenaceService() {
        return mbUseGameMaintenaceService;
    }

    public boolean isUIAccountLinkByDuplicate() { return mbUseAccountLinkUIByDuplicate; }

    public boolean isEnableDuplicate() { return mbEnableDuplicate; }

    public eJoypleScreenOrientation getWebviewOrientation() { return mWebviewOrientation; }
    public eJoypleScreenOrientation getHelpdeskWebviewOrientation() { return mHelpdeskWebviewOrientation; }

    public void setChinaBuild(boolean isChinaBuild) {
        this.mbIsChinaBuild = isChinaBuild;
    }

    public boolean isChinaBuild() {
        return mbIsChinaBuild;
    }

    public void setUseChineseRealNameDuplicate(boolean enable) { this.mbEnableChineseRelaNameDuplicate = enable; }

    public boolean isEnableChineseRelaNameDuplicate() { return mbEnableChineseRelaNameDuplicate; }

    public void setIgnoreEula(boolean bIgnoreEula) { this.mbIgnoreEula = bIgnoreEula; }

    public boolean isIgnoreEula() { return mbIgnoreEula; }

    public void setKakaoPlayerId(String playerId) {
        this.mKakaoPlayerId = playerId;
    }
    public String getKakaoPlayerId() {
        return this.mKakaoPlayerId;
    }

    public void setOneStoreIapRelease(boolean release) {
        this.mbOneStoreIapRelease = release;
    }
    public boolean isOneStoreIapRelease() {
        return this.mbOneStoreIapRelease;
    }

    public boolean isQAServer() {
        // Looks for a QA marker substring in the branch URL; an empty URL counts as not QA.
        String branchUrl = JoypleServer.getInstance().getBranchUrl();
        if (ObjectUtils.isEmpty(branchUrl)) {
            return false;
        } else if (branchUrl.contains("joyple-qa")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isLiveServer() {
        // Same substring test with the live host marker; a URL matching neither marker makes both
        // checks false.
        String branchUrl = JoypleServer.getInstance().getBranchUrl();
        if (ObjectUtils.isEmpty(branchUrl)) {
            return false;
        } else if (branchUrl.contains("gbranch.joycityglobal")) {
            return true;
        } else {
            return false;
        }
    }

    public void setActiveGuestTypeInLoginUI(boolean active) { this.mbActiveGuestTypeInLoginUI = active; }

    public boolean isActiveGuestTypeInLoginUI() { return mbActiveGuestTypeInLoginUI; }

    public void setCurGameCharacterInfo(JoypleGameCharacter characterInfo) {
        this.mCurGameCharacterInfo = characterInfo;
    }

    public JoypleGameCharacter getCurGameCharacterInfo() { return this.mCurGameCharacterInfo; }

    public float getIAAVolume() { return this.mIAAVolume; }

    public void setIAAVolume(float volume) {
        // Clamps to the range 0 to 1: 1.5 stores 1.0, -0.2 stores 0.0, and 0.4 is kept.
        if (volume <= 0.0f) volume = 0.0f;
        if (volume >= 1.0f) volume = 1.0f;
        this.mIAAVolume = volume;
    }

    public boolean isIAATestMode() { return this.mbIAATestMode; }

    public void setIAATestMode(boolean testMode) { this.mbIAATestMode = testMode; }

    public String getBillingCountryCode() { return mBillingCountryCode; }

    public void setBillingCountryCode(String code) { this.mBillingCountryCode = code; }

    public void setBillingUserInfo(String userKey) { this.mBillingUserKey = userKey; }

    public String getBillingUser() { return mBillingUserKey; }

    /**
     * Overrides read by the IAA getters below; empty or null values make them fall back to the
     * login profile and the current character.
     */
    public void setUserInfo(String userKey, String characterId) {
        this.mIAAUserKey = userKey;
        this.mIAACharacterId = characterId;
    }

    public String getIAAUserKey() {
        // TextUtils.isEmpty treats null and empty alike, so an unset override falls back to the
        // logged-in user's key.
        if (TextUtils.isEmpty(mIAAUserKey)) {
            return Profile.getLoginUserKey();
        } else {
            return mIAAUserKey;
        }
    }

    public JoypleGameCharacter getIAAGameCharacterInfo() {
        if (TextUtils.isEmpty(mIAACharacterId)) {
            // Without an override the currently set character is returned, which is null if none
            // was set.
            return GetInstance().getCurGameCharacterInfo();
        } else {
            // With an override a new character is built carrying only the id; the other text
            // fields are empty and the number is 0.
            return new JoypleGameCharacter(mIAACharacterId, "", "", "", 0);
        }
    }

    private void initializeContext(Context activityContext) {
        JoypleLogger.d(TAG + "applicationContext start");
        // Runs only while no context is stored, so the first activity decides it; the application
        // context is preferred because it outlives any single activity.
        if (activityContext != null && mMainContext == null) {
            Context applicationContext = activityContext.getApplicationContext();
            if (applicationContext != null) {
                JoypleLogger.d(TAG + "applicationContext not null");
            } else {
                JoypleLogger.d(TAG + "applicationContext is null");
            }
            this.mMainContext = (applicationContext != null) ? applicationContext : activityContext;
        }
    }

    /**
     * POSTs the client secret to the common server's key endpoint. On failure the error is passed
     * on and the cache and settings stay as they were. On success the response fills several
     * settings before the crypto cache, so those getters show defaults until the first success.
     */
    private void requestKeyInfo(final IJoypleResultCallback<CryptoInfo> callback) {
        JoypleLogger.d(TAG + "Request to requestKeyInfo");

        String url = JoypleServer.getInstance().getCommonServerUrl() + "/key/info";
        AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
                .method(HttpMethod.POST)
                .addParameters("c", this.mClientSecret);

        new JSONRequestRunner(builder)
                .call(new JoypleServerResponseHandler(TAG + "requestKeyInfo", new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> joypleResult) {
                        if (!joypleResult.isSuccess()) {
                            if (callback != null) {
                                callback.onResult(JoypleResult.GetFailResult(joypleResult.getErrorCode(), joypleResult.getErrorMessage()));
                            }
                            return;
                        }

                        JSONObject response = joypleResult.getContent();

                        // Notice Popup UI 추출값
                        mbUseMaintenanceJoyplePopUpUI = (response.optInt("joyple_notice_ui") == 1) ? true : false;
                        // A joyple_notice_ui of 1 turns the popup on; the service flag is true for
                        // any value but 2, so a missing field, read as 0, gives popup off and
                        // service on, and 2 gives both off.
                        mbUseGameMaintenaceService = (response.optInt("joyple_notice_ui") == 2) ? false : true;
                        // AccountLink UI 변경값
                        mbUseAccountLinkUIByDuplicate = (response.optInt("sdk_ui_account_link_flag", 1) == 1) ? true : false;
                        // 계정 통합을 통한 이메일 중복 허용 여부
                        mbEnableDuplicate = (response.optInt("sdk_account_link_enable_duplicate_flag") == 1) ? true : false;
                        // Webview / 고객센터 Webview orientation
                        mWebviewOrientation = eJoypleScreenOrientation.FindByJoypleScreenValue(response.optInt("webview_rotation"));
                        // FindByJoypleScreenValue maps the numeric rotation fields; a missing
                        // field is passed as 0.
                        mHelpdeskWebviewOrientation = eJoypleScreenOrientation.FindByJoypleScreenValue(response.optInt("helpdesk_webview_rotation"));
                        // AOS Log Level
                        int nLogLevel = response.optInt("aos_log_level", 1);
                        // A missing aos_log_level defaults to 1, and the log manager is started
                        // again with it on every successful key request.
                        JoypleLogManager.GetInstance().startWithLogLevel(nLogLevel);

                        // Built from the fields t, k and i, with missing ones read as 0 or empty;
                        // requestCrytInfo relies on isValidCrypto to decide whether this cache is
                        // reused.
                        mCryptoInfo = new CryptoInfo(response.optInt("t"), response.optString("k"), response.optString("i"));

                        if (callback != null) {
                            callback.onResult(JoypleResult.GetSuccessResult(mCryptoInfo));
                        }
                    }
                }));

    }
}
