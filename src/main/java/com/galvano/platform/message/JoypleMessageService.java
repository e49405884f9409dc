/*
 * Registers the device for remote push, using Amazon Device Messaging on devices whose
 * manufacturer is "Amazon" and Firebase Cloud Messaging elsewhere, and keeps the resulting
 * registration id in the single shared instance. Initialize (reached directly or through
 * SetFcmSenderId) starts the matching service, and the id arrives later through the FCM success
 * listener, the ADM lookup or onReceiveResult. The request methods then send that id, and the
 * user's push and ad-push consent, to the server with JSONRequestRunner and report back through
 * IJoypleResultCallback. Local pushes are shown at once or scheduled with AlarmManager, and their
 * event ids are tracked in shared preferences so they can all be cancelled later.
 */
package com.galvano.platform.message;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.widget.Toast;

import com.amazon.device.messaging.ADM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.TokenManager;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.ApplicationUtils;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;
import com.galvano.platform.message.internal.JoypleNotificationHandler;
import com.galvano.platform.message.internal.RegistrationResultReceiver;
import com.galvano.platform.message.local.JoypleLocalPushReceiver;
import com.galvano.platform.message.model.AdPushInfo;
import com.galvano.platform.message.model.JoyplePushMessage;
import com.galvano.platform.message.model.PushStatus;
import com.galvano.platform.message.model.RegistrationID;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the registration receiver interface so results sent to mReceiver come back through
 * onReceiveResult.
 */
public class JoypleMessageService implements RegistrationResultReceiver.IRegistrationReceiver {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleMessageService.class);

    /**
     * Public preference and bundle keys; PROPERTY_REG_ID is the key onReceiveResult reads the
     * registration id from.
     */
    public static final String PROPERTY_SERVICE_TAG = "service_tag";
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Shared-preference key under which a JSON object with userkey and push_token is stored;
     * pushInfoClear removes it.
     */
    private static final String PUSH_INFO = "push_info";

    private RegistrationResultReceiver mReceiver;
    private ADM mAmazonDeviceMessaging;
    /**
     * Guards Initialize against starting a service twice; the start methods set it back to false
     * when their checks fail so a later call can try again.
     */
    private boolean mbReceiverRegistered = false;
    private boolean mbPushAvailable = false;

    /**
     * Must be set through SetFcmSenderId before the FCM path can start; it is also passed to
     * Firebase as the application id.
     */
    private String mFcmSenderId = "";
    /**
     * Current push token, empty until a service delivers one; RequestRegisterPushToken and
     * GetRegistrationID both depend on it being non-empty.
     */
    private String mRegistrationId = "";

    /**
     * The instance is created on the first call, when MessageImplHolder is first loaded, so every
     * caller shares one registration state.
     */
    public static JoypleMessageService GetInstance() {
        return MessageImplHolder.INSTANCE;
    }

    private static final class MessageImplHolder {
        static final JoypleMessageService INSTANCE = new JoypleMessageService();
    }

    /**
     * FCM, ADM 초기화 서비스
     *
     * @param activity 액티비티
     */
    public void Initialize(Activity activity) {

        // Only the first successful start does work; later calls return at once while the flag
        // stays true.
        if (!mbReceiverRegistered) {
            // A Handler created with no arguments uses the looper of the calling thread, so this
            // must run on a thread that has one, such as the main thread.
            mReceiver = new RegistrationResultReceiver(new Handler());
            mReceiver.setReceiver(this);

            mbReceiverRegistered = true;

            // 아마존, 구글 분리
            if (isAmazonDevice()) {
                startADMService(activity);
            } else {
                // On non-Amazon devices this returns without starting if no sender id was set yet,
                // which is why SetFcmSenderId stores the id before calling Initialize.
                startFCMService(activity);
            }
        }

    }

    /**
     * FCM SenderID 값을 등록한다.
     *
     * @param senderId FCM SenderID
     */
    public void SetFcmSenderId(Activity activity, String senderId) {

        // Stored before Initialize runs because startFCMService reads it; an earlier Initialize
        // that failed for lack of a sender id reset the guard flag, so this call can start FCM.
        mFcmSenderId = senderId;

        JoypleLogger.i(TAG + "FCM SenderID : " + senderId);

        // 푸쉬 서비스를 시작한다.
        Initialize(activity);

    }

    /**
     * 푸시 메시지에서 사용할 이미지 설정을 등록한다.
     *
     * @param context           컨텍스트
     * @param notiIconName      메인 아이콘 파일명
     * @param notiIconNamePause 푸시 메시지 등록용 아이콘 파일명
     */
    public void SetNotificationIconStyle(Context context, String notiIconName, String notiIconNamePause) {
        JoypleSharedPreferenceManager.setNotificationIconName(context, notiIconName, notiIconNamePause);
    }

    /**
     * 푸시 메시지를 등록한 정보를 서버에 전달한다.(Register push meesage)
     *
     * @param activity 액티비티
     * @param UserKey  요청한 user key
     */
    public void RequestRegisterPushToken(Activity activity, String UserKey, IJoypleResultCallback<Void> callback) {

        mbPushAvailable = true;

        // The token is filled in asynchronously, so a call made right after Initialize can land
        // here and fail with code -500 before the token has arrived.
        if (TextUtils.isEmpty(mRegistrationId)) {
            String errMsg = isAmazonDevice() ? "ADM RegId is NULL!" : "FCM RegId is NULL!";

            JoypleLogger.d(TAG + "%s", errMsg);
            if (callback != null) {
                callback.onResult(JoypleResult.GetFailResult(-500, errMsg));
            }

            mbPushAvailable = false;

            return;
        }

        // Delegates to the overload with the cached token as the push token.
        RequestRegisterPushToken(activity, UserKey, mRegistrationId, callback);
    }

    /**
     * 푸시 메시지를 등록한 정보를 서버에 전달한다.(Register push meesage)
     *
     * @param activity 액티비티
     * @param userKey  요청한 user key
     * @param aos_push_token  푸시 토큰
     */
    public void RequestRegisterPushToken(Activity activity, String userKey, String aos_push_token, final IJoypleResultCallback<Void> callback) {
        // Request parameters for the push setting endpoint: the user, game, market code, token,
        // mobile country code and language.
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("userkey", userKey);
        paramMap.put("game_code", JoypleGameInfoManager.GetInstance().getGameCode());
        paramMap.put("market", JoypleGameInfoManager.GetInstance().getMarket().getMarketCode(false));
        paramMap.put("token", aos_push_token);
        paramMap.put("mcc", DeviceUtilsManager.getMcc(activity));
        paramMap.put("lan", JoypleGameInfoManager.GetInstance().getJoypleLanguage());

        AbstractRequest.Builder builder = new AbstractRequest.Builder(JoypleMessageAPI.GALVANO_PUSH_SETTING_API)
                .method(HttpMethod.POST)
                .addParameters(paramMap);

        // Both outcomes are reported only when a callback was given; a failure passes the server
        // result on, a success carries no content.
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "RequestRegisterPushToken", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    if (callback != null) {
                        callback.onResult(JoypleResult.GetFailResult(joypleResult));
                    }

                    return;
                }

                if (callback != null) {
                    callback.onResult(JoypleResult.GetSuccessResult());
                }
            }
        }));
    }

    /**
     * PUSH_ON or PUSH_OFF 여부를 서버에 등록한다.
     *
     * @param status
     */
    public void RequestUpdatePushStatus(PushStatus status, final IJoypleResultCallback<Void> callback) {

        // Uses the logged-in user; with no login the callback gets code -500 and no request is
        // sent.
        String userKey = Profile.getLoginUserKey();

        if (TextUtils.isEmpty(userKey)) {
            JoypleLogger.d(TAG + "UserKey is null");
            callback.onResult(JoypleResult.GetFailResult(-500, "UserKey is null!!!"));

            return;
        }

        AbstractRequest.Builder builder = new AbstractRequest.Builder(JoypleMessageAPI.GALVANO_PUSH_UDATED_STATUS_API)
                .method(HttpMethod.POST)
                .addParameters("userkey", userKey)
                .addParameters("game_code", JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("status", status.getValue());

        // The callback is called without a null check here, so callers must always pass one.
        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestUpdatePushStatus", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(joypleResult));
                    return;
                }

                callback.onResult(JoypleResult.GetSuccessResult());
            }
        }));
    }


    /**
     * Same endpoint and parameters as RequestUpdatePushStatus, but with the user key given by the
     * caller instead of the logged-in one.
     */
    public void UpdatePushStatus(String userKey, PushStatus status, final IJoypleResultCallback<Void> callback) {

        AbstractRequest.Builder builder = new AbstractRequest.Builder(JoypleMessageAPI.GALVANO_PUSH_UDATED_STATUS_API)
                .method(HttpMethod.POST)
                .addParameters("userkey", userKey)
                .addParameters("game_code", JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("status", status.getValue());

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestUpdatePushStatus", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(joypleResult));
                    return;
                }

                callback.onResult(JoypleResult.GetSuccessResult());
            }
        }));
    }


    /**
     * Sends the fixed status value 1 to the same status endpoint for the given user, without using
     * a PushStatus value.
     */
    public void UpdatePushStatusWithLogout(String userKey, final IJoypleResultCallback<Void> callback) {
        AbstractRequest.Builder builder = new AbstractRequest.Builder(JoypleMessageAPI.GALVANO_PUSH_UDATED_STATUS_API)
                .method(HttpMethod.POST)
                .addParameters("userkey", userKey)
                .addParameters("game_code", JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("status", 1);

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestUpdatePushStatus", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(joypleResult));
                    return;
                }

                callback.onResult(JoypleResult.GetSuccessResult());
            }
        }));
    }

    /**
     * Sets ad-push consent on the server, optionally shows a confirmation toast in Korea, and on
     * success also updates the general push status in the background. Requires a logged-in user,
     * otherwise the callback gets code -500.
     */
    public void UpdateAdPushStatus(final Activity activity, final boolean isShowToast, final PushStatus pushStatus, final IJoypleResultCallback<AdPushInfo> callback) {
        String userKey = Profile.getLoginUserKey();

        if (TextUtils.isEmpty(userKey)) {
            JoypleLogger.d(TAG + "UserKey is null");
            callback.onResult(JoypleResult.GetFailResult(-500, "UserKey is null!!!"));
            return;
        }

        // This endpoint uses the Authorization and Device-Info headers rather than userkey and
        // game_code parameters; PUSH_ON maps to "on" and any other status to "off".
        AbstractRequest.Builder builder = new AbstractRequest.Builder(JoypleMessageAPI.GALVANO_AD_PUSH_UDATED_STATUS_API)
                .method(HttpMethod.POST)
                .addHeaders(getDefaultHeader())

                .addParameters("status", pushStatus == PushStatus.PUSH_ON ? "on" : "off")
                .addParameters("time_type", "ad")
                .addParameters("location_type", "in_game_action");

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestSendMessage", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(joypleResult));
                    return;
                }

                // The server response is wrapped in AdPushInfo, whose changed time feeds the toast
                // text and which is returned to the caller.
                final AdPushInfo adPushInfo = new AdPushInfo(joypleResult.getContent());

                if (isShowToast) {
                    if (JoypleGameInfoManager.GetInstance().isKorea()) {
                        // 한국에서만 가운데 정렬된 토스트를 출력한다.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                StringBuilder message = new StringBuilder();
                                if (pushStatus == PushStatus.PUSH_ON) {
                                    message.append("광고성 정보 알림에 대해 수신 동의하셨습니다.\n(");
                                } else {
                                    message.append("광고성 정보 알림에 대해 수신 거부하셨습니다.\n(");
                                }
                                // 시간 표시는 "(yyyy년 MM월 dd일)" 형태이다. 이에 따라 TimeStamp 를 변환할 메소드를 적용한다.
                                message.append(timeStampToDate(adPushInfo.getChangedTime()));
                                message.append(")");

                                // The AlignmentSpan centres the two-line text inside the toast.
                                Spannable centeredText = new SpannableString(message.toString());
                                centeredText.setSpan(
                                        new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                        0,
                                        message.length() - 1,
                                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                                Toast.makeText(activity, centeredText, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                // Runs on its own, and the callback below does not wait for it, so the caller
                // learns only the ad-push result.
                RequestUpdatePushStatus(pushStatus, new IJoypleResultCallback<Void>() {
                    @Override
                    public void onResult(JoypleResult<Void> result) {
                        // PushStatus 업데이트 결과는 사용하지 않는다.
                    }
                });

                // 서버의 광고성 푸시 수신 동의/ 거부 업데이트 결과
                callback.onResult(JoypleResult.GetSuccessResult(adPushInfo));
            }
        }));
    }

    /**
     * Re-sends "on" ad-push consent with location type "regularly"; it does nothing without a
     * logged-in user, and the server result is ignored.
     */
    public void UpdateAdPushStatusByRegularly() {
        String userKey = Profile.getLoginUserKey();
        if (TextUtils.isEmpty(userKey)) {
            JoypleLogger.d(TAG + "UserKey is null");
            return;
        }

        AbstractRequest.Builder builder = new AbstractRequest.Builder(JoypleMessageAPI.GALVANO_AD_PUSH_UDATED_STATUS_API)
                .method(HttpMethod.POST)
                .addHeaders(getDefaultHeader())
                .addParameters("status", "on")                   // on 고정(정기 업데이트)
                .addParameters("time_type", "ad")
                .addParameters("location_type", "regularly");    // 고정값

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestSendMessage", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> joypleResult) {
                // 반환값 로직 없음
            }
        }));
    }

    /**
     * 서버에서 저장된 PUSH_ON or PUSH_OFF 여부를 반환한다.
     *
     * @param callback
     */
    public void RequestPushStatus(final IJoypleResultCallback<PushStatus> callback) {

        String userKey = Profile.getLoginUserKey();

        if (TextUtils.isEmpty(userKey)) {
            JoypleLogger.d(TAG + "UserKey is null");

            callback.onResult(JoypleResult.GetFailResult(-500, "UserKey is null!!!"));

            return;
        }

        // Reached only with a non-empty user key; the overload does the request.
        RequestPushStatus(userKey, callback);
    }

    /**
     * 서버에서 저장된 PUSH_ON or PUSH_OFF 여부를 반환한다.
     *
     * @param callback
     */
    public void RequestPushStatus(String userKey, final IJoypleResultCallback<PushStatus> callback) {

        AbstractRequest.Builder builder = new AbstractRequest.Builder(JoypleMessageAPI.GALVANO_PUSH_STATUS_API)
                .method(HttpMethod.GET)
                .addParameters("userkey", userKey)
                .addParameters("game_code", JoypleGameInfoManager.GetInstance().getGameCode());

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestPushStatus", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> joypleResult) {
                if (!joypleResult.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(joypleResult));
                    return;
                }

                PushStatus pushStatus;

                // optInt gives 0 when "status" is missing, so only an explicit 2 means PUSH_OFF; a
                // status of 1, 0 or a missing field all give PUSH_ON.
                int status = joypleResult.getContent().optInt("status");
                if (status == 2) {
                    pushStatus = PushStatus.PUSH_OFF;
                } else {
                    pushStatus = PushStatus.PUSH_ON;
                }
                callback.onResult(JoypleResult.GetSuccessResult(pushStatus));
            }
        }));
    }

    /**
     * 서버를 통해 각각의 유저에게 푸시 메시지를 발송한다.
     *
     * @param userKeyList 푸시를 받을 유저 키 목록
     * @param title       푸시 타이틀
     * @param body        푸시 메시지
     * @param callback    콜백
     */
    public void RequestSendMessage(String userKeyList, String title, String body, final IJoypleResultCallback<Void> callback) {
        // userKeyList is sent as one string, exactly as the caller formatted it.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(JoypleMessageAPI.GALVANO_PUSH_EACH_SEND_API)
                .method(HttpMethod.POST)
                .addParameters("userkey_list", userKeyList)
                .addParameters("game_code", JoypleGameInfoManager.GetInstance().getGameCode())
                .addParameters("title", title)
                .addParameters("body", body);

        new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestSendMessage", new IJoypleResultCallback<JSONObject>() {
            @Override
            public void onResult(JoypleResult<JSONObject> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(result));
                    return;
                }

                callback.onResult(JoypleResult.GetSuccessResult());
            }
        }));
    }

    /**
     * delayTime is in seconds: zero or less shows the notification at once through
     * JoypleNotificationHandler, and anything larger schedules an alarm that fires
     * JoypleLocalPushReceiver. The event id is used as the PendingIntent request code, so
     * scheduling the same id again replaces the earlier alarm.
     */
    public void SendLocalPush(Context activity, int localPushEventID, boolean bIsNoLock, long delayTime, String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putInt("display_type", bIsNoLock ? JoyplePushMessage.DISPLAY_TYPE_NO_LOCK : JoyplePushMessage.DISPLAY_TYPE_DEFAULT); // 1 : DISPLAY_FORCE or DISPLAY_NO_LOCK, 2 : default
        bundle.putString("title", title);
        bundle.putString("body", body);
        bundle.putInt("local_push_event_id", localPushEventID);

        // The immediate path returns before the id is stored, so only scheduled pushes are tracked
        // for cancelling.
        if (delayTime <= 0) {
            JoyplePushMessage joyplePushMessage = new JoyplePushMessage(activity, bundle);
            JoypleNotificationHandler.GetInstance().onReceive(activity, joyplePushMessage);
            return;
        }

        // Action, target class and request code are what later identify this alarm;
        // CancelLocalPush rebuilds the same three values.
        Intent intent = new Intent("com.galvano.platform.push.LOCAL_PUSH_RECEIVE");
        intent.setClass(activity, JoypleLocalPushReceiver.class);
        intent.putExtras(bundle);

        // FLAG_UPDATE_CURRENT swaps in the new extras when an alarm with the same id already
        // exists; FLAG_IMMUTABLE is added from API 23 on, which newer Android versions require for
        // PendingIntents.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, localPushEventID, intent, flag);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            try {
                // Before KitKat, set was already exact; from KitKat on, set may be deferred, so
                // setExact is used. Example: delayTime 30 gives a trigger time of now plus 30000
                // ms.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (delayTime * 1000), pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, (System.currentTimeMillis() + (delayTime * 1000)), pendingIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // setExact throws where exact alarms are not permitted; an inexact alarm still
                // shows the push.
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (delayTime * 1000), pendingIntent);
            }
        }

        // Records the id so CancelAlllocalPush can find it later; the set is written even when no
        // AlarmManager was available.
        JoypleSharedPreferenceManager.addLocalPushEventID(activity, localPushEventID);
    }

    /**
     * Android matches PendingIntents without comparing extras, so an intent with the same action,
     * class and request code is enough to find the scheduled alarm and cancel it.
     */
    public void CancelLocalPush(Context activity, int localPushEventID) {

        Intent intent = new Intent("com.galvano.platform.push.LOCAL_PUSH_RECEIVE");
        intent.setClass(activity, JoypleLocalPushReceiver.class);

        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT;

        // Flags must be compatible with the ones used when scheduling; FLAG_UPDATE_CURRENT here
        // also creates a PendingIntent if none was pending, which cancel then handles.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, localPushEventID, intent, flag);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        // The id is removed from the stored set whether or not an alarm was actually pending.
        JoypleSharedPreferenceManager.removeLocalPushEventID(activity, localPushEventID);
    }

    public void CancelAlllocalPush(Context activity) {
        // Uses the ids stored by SendLocalPush; each one is cancelled and removed from preferences
        // through CancelLocalPush.
        List<Integer> loctalpushEventIDs = JoypleSharedPreferenceManager.getLocalPushEventIDs(activity);

        for (int localpushEventID : loctalpushEventIDs) {
            CancelLocalPush(activity, localpushEventID);
        }

    }

    /**
     * Returns null until a token is known; the type comes from the manufacturer check, matching
     * which service Initialize chose.
     */
    public RegistrationID GetRegistrationID() {
        if (ObjectUtils.isEmpty(mRegistrationId)) {
            return null;
        }

        if (isAmazonDevice()) {
            return new RegistrationID(RegistrationID.TYPE.ADM, mRegistrationId);
        } else {
            return new RegistrationID(RegistrationID.TYPE.FCM, mRegistrationId);
        }
    }

    public RegistrationResultReceiver GetReceiver() {
        return mReceiver;
    }

    /**
     * commit writes synchronously, and any failure while reading or writing preferences is
     * ignored.
     */
    public void pushInfoClear(Context context) {
        try {
            SharedPreferences pref = JoypleSharedPreferenceManager.getCommonPreferences(context);
            SharedPreferences.Editor edit = pref.edit();
            edit.remove(PUSH_INFO);
            edit.commit();
        } catch (Exception ignore) {
        }
    }

    //=============================================================================================================
    //-------------------------------------------------------------------------------------------------------------
    // Implement : Message Service Result
    //-------------------------------------------------------------------------------------------------------------
    //=============================================================================================================

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        // Results that arrive before Initialize created the receiver are dropped.
        if (mReceiver == null) {
            return;
        }

        if (resultCode == Activity.RESULT_OK) {
            JoypleLogger.d(TAG + "Registration is RESULT_OK");
            // On RESULT_OK the id is taken from the bundle under PROPERTY_REG_ID and replaces the
            // current one, even if it is null.
            String registrationId = resultData.getString(PROPERTY_REG_ID);

            mRegistrationId = registrationId;
        } else if (resultCode == Activity.RESULT_CANCELED) {
            JoypleLogger.d(TAG + "Registration from FCM RESULT_CANCELED.");
        } else if (resultCode == 1) {
            JoypleLogger.d(TAG + "Registration from FCM was null or empty.");
        }

    }

    //=============================================================================================================
    //-------------------------------------------------------------------------------------------------------------
    // Amazon Device Service
    //-------------------------------------------------------------------------------------------------------------
    //=============================================================================================================

    private boolean isAmazonDevice() {

        // Exact, case-sensitive match on Build.MANUFACTURER; both service selection and the
        // registration id type depend on it.
        return Build.MANUFACTURER.equals("Amazon");
    }

    //=============================================================================================================
    //-------------------------------------------------------------------------------------------------------------
    // Google FCM Service
    //-------------------------------------------------------------------------------------------------------------
    //=============================================================================================================

    private void startFCMService(Context activity) {

        // SenderID 가 없으면 FCM 을 시작하지 않는다. PUSH FAIL
        if (TextUtils.isEmpty(mFcmSenderId)) {
            // Without a sender id the guard flag is reset, so SetFcmSenderId can start FCM later.
            JoypleLogger.d(TAG + "FCM SenderId is null!");
            mbReceiverRegistered = false;
            return;
        }

        // availabe Service check
        if (!isFCMAvailableServices(activity)) {
            JoypleLogger.d(TAG + "FCM service is not available!");
            mbReceiverRegistered = false;
            return;
        }

        try {

            // Uses an existing default FirebaseApp if one is present, for example one set up from
            // the app's resources; otherwise it builds one from the sender id.
            boolean isDefaultAppExist = false;
            List<FirebaseApp> firebaseApps = FirebaseApp.getApps(activity);

            if (!firebaseApps.isEmpty()) {
                for (FirebaseApp app : firebaseApps) {
                    if (app.getName().equals(FirebaseApp.DEFAULT_APP_NAME)) {
                        isDefaultAppExist = true;
                    }
                }
            }

            if (!isDefaultAppExist) {
                FirebaseOptions option = new FirebaseOptions.Builder()
                        .setApplicationId(mFcmSenderId)
                        .build();
                FirebaseApp.initializeApp(activity, option);
            }

            // The token arrives asynchronously; an empty token is ignored and leaves any earlier
            // mRegistrationId in place, and failures are not handled here.
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    String token = instanceIdResult.getToken();

                    if (!ObjectUtils.isEmpty(token)) {
                        mRegistrationId = token;
                        JoypleLogger.d("FCM Token : " + token);
                    }
                }
            });


        } catch (Exception e) {
            JoypleLogger.d(TAG + "FirebaseApp init failed!!!");
            e.printStackTrace();
        }

    }

    /**
     * Checks run in order, and each failure returns false: Google and FCM libraries present,
     * Google Play services available, the c2dm RECEIVE permission, then a service in this package
     * handling MESSAGING_EVENT.
     */
    private boolean isFCMAvailableServices(Context activity) {

        // Check if FirebaseKit is available
        if (!ApplicationUtils.existsGoogleLib() || !ApplicationUtils.existsFCMLib()) {
            return false;
        }

        // Check if Google Play Service is available
        int ret = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (ret != ConnectionResult.SUCCESS) {
            return false;
        }

        PackageManager pm = activity.getPackageManager();

        List<String> permList = new ArrayList<>();
        permList.add("com.google.android.c2dm.permission.RECEIVE");

        boolean isResult = DeviceUtilsManager.isValidPermissions(activity, permList);
        JoypleLogger.d(TAG + "CheckPermissionsResult : " + isResult);

        if (!isResult) {
            return false;
        }

        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.addCategory(activity.getPackageName());

        // Finds services in this app that handle FCM messaging events.
        List<ResolveInfo> info = pm.queryIntentServices(intent, 0);
        if (info.isEmpty()) {
            JoypleLogger.d(TAG + "FCM Intent Service not set. : " + intent);

            return false;
        }

        // With more than one FCM agent registered, a "push.fcm" service is not allowed
        int nCount = info.size();
        // With one matching service nothing more is checked, even if its name contains "push.fcm";
        // with two or more, any service whose name contains "push.fcm" stops start-up with a
        // RuntimeException.
        if (1 < nCount) {

            JoypleLogger.d(TAG + "Multiple FCM Intent Service is set.!!!!!!!!");

            for (ResolveInfo eachInfo : info) {
                if (eachInfo.serviceInfo.name.contains("push.fcm")) {
                    String knownAgent = eachInfo.serviceInfo.name;
                    String strError = "JoypleSDK does not allow " + knownAgent + ".  Delete that value from AndroidManifest.xml";
                    JoypleLogger.d(TAG + strError);
                    throw new RuntimeException(strError);
                }
            }
        }

        return true;

    }
	

	//=============================================================================================================
    //-------------------------------------------------------------------------------------------------------------
    // Amazon Device Service
    //-------------------------------------------------------------------------------------------------------------
    //=============================================================================================================

    private void startADMService(Context activity) {

        // availabe Service check
        if (!isADMAvailableServices(activity)) {
            // Clearing the flag lets a later Initialize retry.
            mbReceiverRegistered = false;
            return;
        }

        try {

            mAmazonDeviceMessaging = new ADM(activity);
            if (mAmazonDeviceMessaging.isSupported()) {
                // A cached ADM registration id is used at once; only when it is empty is
                // startRegister called, and the id then stays empty until onReceiveResult or a
                // later Initialize sets it.
                String registrationID = mAmazonDeviceMessaging.getRegistrationId();
                mRegistrationId = registrationID;

                if (TextUtils.isEmpty(registrationID)) {
                    mAmazonDeviceMessaging.startRegister();
                }
            }
        } catch (Exception e) {
            // On any error the ADM handle is dropped and the guard flag reset, so Initialize can
            // retry.
            mAmazonDeviceMessaging = null;
            mbReceiverRegistered = false;

            JoypleLogger.d(TAG + "ADM init fail!!");
        }
    }

    /**
     * Returns false when the ADM class cannot be loaded, when the app lacks its
     * RECEIVE_ADM_MESSAGE or the ADM RECEIVE permission, or when no broadcast receiver in this
     * package handles the ADM RECEIVE action. Only ClassNotFoundException is caught; other
     * exceptions reach the caller.
     */
    private boolean isADMAvailableServices(Context activity) {

        boolean bResultAll = true;

        try {

            // Loads the ADM class by name so a missing Amazon library is caught here instead of
            // when ADM is constructed.
            Class.forName("com.amazon.device.messaging.ADM");

            PackageManager pm = activity.getPackageManager();

            List<String> permList = new ArrayList<>();
            permList.add(activity.getPackageName() + ".permission.RECEIVE_ADM_MESSAGE");
            permList.add("com.amazon.device.messaging.permission.RECEIVE");

            boolean isResult = DeviceUtilsManager.isValidPermissions(activity, permList);
            JoypleLogger.d(TAG + "CheckPermissionsResult : " + isResult);

            if (!isResult) {
                return false;
            }

            Intent intent = new Intent("com.amazon.device.messaging.intent.RECEIVE");
            intent.addCategory(activity.getPackageName());

            List<ResolveInfo> receiversList = pm.queryBroadcastReceivers(intent, 0);
            if (receiversList.isEmpty()) {
                JoypleLogger.d(TAG + "ADM BroadcastReceiver not set. : " + intent);
                return false;
            }


        } catch (ClassNotFoundException e) {
            bResultAll = false;
            JoypleLogger.e(e, TAG + ", ADM Not Found %s", e.getMessage());
        }

        return bResultAll;

    }

    /**
     * Builds the headers the ad-push endpoints need: an Authorization value made from the client
     * secret and the current access and refresh tokens, plus the full device info string.
     */
    private Map<String, String> getDefaultHeader() {
        String authorization = Request.createAuthorizationHeaderValues(new String[]{
                JoypleGameInfoManager.GetInstance().getClientSecret(),
                TokenManager.getInstance().getAccessToken(),
                TokenManager.getInstance().getRefreshToken(),
                ""});
        String deviceInfo = DeviceUtilsManager.GetInstance().getEntireDeviceInfo();

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", authorization);
        headers.put("Device-Info", deviceInfo);
        return headers;
    }

    // 초 단위 TimeStamp 를 "yyyy년 MM월 dd일" 로 변환한다.
    private String timeStampToDate(long timeStamp) {
        // The Korean pattern and Locale.KOREA match the text of the Korea-only toast.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy년 MM월 dd일", Locale.KOREA);
        // The input is in seconds and Date takes milliseconds; the 1000L literal keeps the
        // multiplication in long arithmetic.
        return dateFormat.format(new Date(timeStamp * 1000L));
    }

    private boolean isDuplicatePushInfo(Context context, String userKey, String pushToken) {
        try {
            SharedPreferences pref = JoypleSharedPreferenceManager.getCommonPreferences(context);
            String pushInfo = pref.getString(PUSH_INFO, "");
            if (TextUtils.isEmpty(pushInfo)) {
                return false;
            }

            JSONObject pushInfoJson = new JSONObject(pushInfo);
            String savedUserKey = pushInfoJson.optString("userkey");
            String savedPushToken = pushInfoJson.optString("push_token");

            if (TextUtils.equals(userKey, savedUserKey) && TextUtils.equals(pushToken, savedPushToken)) {
                return true;
            }
        } catch (Exception ignore) {
        }

        return false;
    }

    private void savePushInfo(Context context, String userKey, String pushToken) {
        try {
            SharedPreferences pref = JoypleSharedPreferenceManager.getCommonPreferences(context);

            JSONObject pushInfoJson = new JSONObject();
            pushInfoJson.put("userkey", userKey);
            pushInfoJson.put("push_token", pushToken);

            SharedPreferences.Editor edit = pref.edit();
            edit.putString(PUSH_INFO, pushInfoJson.toString());
            edit.commit();
        } catch (Exception ignore) {
        }
    }


}
