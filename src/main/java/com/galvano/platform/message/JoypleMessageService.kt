/*
 * Keeps one push-messaging service per process, which gets a Firebase Cloud Messaging token, talks
 * to the push server and schedules local notifications. initialize checks that FCM can be used,
 * then asks for the token asynchronously; the token lands in mRegistrationId either from that
 * request or from onReceiveResult. The server calls (token registration, push and ad-push status,
 * status query, direct send) post through JoypleHttpCall and report through the optional callback.
 * Local pushes go through AlarmManager with one PendingIntent per event ID, and those IDs are kept
 * in shared preferences so they can be cancelled later. Call initialize first, and wait for the
 * token to arrive before registering it without passing one.
 */
package com.galvano.platform.message

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.AlignmentSpan
import android.widget.Toast

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.galvano.platform.account.api.Profile
import com.galvano.platform.common.JoypleGameInfoManager
import com.galvano.platform.common.core.IJoypleResultCallback
import com.galvano.platform.common.core.JoypleResult
import com.galvano.platform.common.core.JoypleSharedPreferenceManager
import com.galvano.platform.common.internal.net.JoypleHttpCall
import com.galvano.platform.common.internal.net.JoypleHttpRequest
import com.galvano.platform.common.internal.net.ServerResponseHandler
import com.galvano.platform.common.internal.net.http.HttpMethod
import com.galvano.platform.common.internal.net.http.HttpRequestType
import com.galvano.platform.common.log.JoypleLogger
import com.galvano.platform.common.utils.ApplicationUtils
import com.galvano.platform.common.utils.DeviceUtilsManager
import com.galvano.platform.common.utils.JoypleUtil
import com.galvano.platform.common.utils.ObjectUtils
import com.galvano.platform.message.internal.JoypleNotificationHandler
import com.galvano.platform.message.internal.RegistrationResultReceiver
import com.galvano.platform.message.local.JoypleLocalPushReceiver
import com.galvano.platform.message.model.AdPushInfo
import com.galvano.platform.message.model.JoyplePushMessage
import com.galvano.platform.message.model.PushStatus
import com.galvano.platform.message.model.RegistrationID

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Private constructor: the only instance is built in MessageImplHolder and returned by
 * GetInstance. It implements the registration-receiver interface so that results sent to mReceiver
 * come back to onReceiveResult.
 */
class JoypleMessageService private constructor() : RegistrationResultReceiver.IRegistrationReceiver {
    /**
     * Stops initialize from running twice. startFCMService sets it back to false when FCM is
     * unusable, so a later initialize call tries again.
     */
    private var mbReceiverRegistered = false
    /**
     * Set to true at the start of each token-registration attempt that uses the cached token, and
     * back to false when no token is held.
     */
    private var mbPushAvailable = false
    private var mReceiver: RegistrationResultReceiver? = null
    /**
     * The current FCM token, or empty until one arrives. Both the token task and onReceiveResult
     * write it, and the last write wins.
     */
    private var mRegistrationId = ""

    /**
     * Only the first call, or the first after FCM was found unusable, does any work. The token
     * request is asynchronous, so mRegistrationId can still be empty when this returns.
     */
    fun initialize(activity: Activity) {
        if (!mbReceiverRegistered) {
            mReceiver = RegistrationResultReceiver(Handler(Looper.getMainLooper())).also { it.setReceiver(this) }
            mbReceiverRegistered = true
            startFCMService(activity)
        }
    }

    fun setNotificationIconStyle(
        context: Context,
        smallIcon: String?,
        largeIcon: String?,
    ) {
        // Only stores the two icon names. Nothing in this class reads them.
        JoypleSharedPreferenceManager.setNotificationIconName(context, smallIcon, largeIcon)
    }

    /**
     * 조이텍 푸시 서버에 FCM의 Token/ Device 정보를 저장합니다.
     */
    fun requestRegisterPushToken(
        activity: Activity,
        userKey: String?,
        callback: IJoypleResultCallback<Void?>?,
    ) {
        // The flag is raised before the token check and lowered again on the empty-token path
        // below.
        mbPushAvailable = true
        // An empty token gives failure code -500 at once, with no server call. For example,
        // calling this right after initialize, before the FCM token task completes, takes this
        // path.
        if (TextUtils.isEmpty(mRegistrationId)) {
            JoypleLogger.d(TAG + "%s", "FCM RegId is NULL!")
            callback?.onResult(JoypleResult.GetFailResult(-500, "FCM RegId is NULL!"))
            mbPushAvailable = false
            return
        }
        // Hands the cached token to the overload that sends it to the server.
        requestRegisterPushToken(activity, userKey, mRegistrationId, callback)
    }

    /**
     * 조이텍 푸시 서버에 현재 단말의 FCM token 및 관련 정보를 저장합니다.
     */
    fun requestRegisterPushToken(
        activity: Activity,
        userKey: String?,
        pushToken: String?,
        callback: IJoypleResultCallback<Void?>?,
    ) {
        // Sends the user key, the game code, the market code, the device MCC, the platform
        // language and the token as POST parameters. A failed response passes the server result to
        // the callback; success carries no payload.
        JoypleHttpCall.call(JoypleHttpRequest.Builder(JoypleMessageAPI.GALVANO_PUSH_SETTING_API)
            .method(HttpMethod.POST)
            .addParameter("userkey", userKey)
            .addParameter("game_code", JoypleGameInfoManager.GetInstance().gameCode)
            .addParameter("market", JoypleGameInfoManager.GetInstance().market.getMarketCode(false))
            .addParameter("token", pushToken)
            .addParameter("mcc", DeviceUtilsManager.getMcc(activity))
            .addParameter("lan",JoypleGameInfoManager.GetInstance().joypleLanguage)
            .build(), ServerResponseHandler("${TAG}RequestRegisterPushToken"){ result ->
                if (!result.isSuccess) {
                    callback?.onResult(JoypleResult.GetFailResult(result))
                    return@ServerResponseHandler
                }
                callback?.onResult(JoypleResult.GetSuccessResult())
            })
    }

    /**
     * 조이 플랫폼 푸시 체크 상태를 업데이트 합니다.
     */
    fun updatePushStatus(pushStatus: PushStatus, callback: IJoypleResultCallback<Void?>?) {
        // With no logged-in user key, the callback gets code -540 and no request is sent.
        val userKey = Profile.getLoginUserKey()
        if (TextUtils.isEmpty(userKey)) {
            JoypleLogger.d(TAG + "UserKey is null")
            callback?.onResult(JoypleResult.GetFailResult(-540, "UserKey is null!!!"))
            return
        }
        updatePushStatus(userKey, pushStatus, callback)
    }

    /**
     * 조이 플랫폼 푸시 체크 상태를 업데이트하는 API를 호출합니다.
     */
    fun updatePushStatus(userKey: String?, pushStatus: PushStatus, callback: IJoypleResultCallback<Void?>?) {
        // The status is sent as pushStatus.value, together with the user key and the game code.
        JoypleHttpCall.call(JoypleHttpRequest.Builder(JoypleMessageAPI.GALVANO_PUSH_UPDATED_STATUS_API)
            .method(HttpMethod.POST)
            .addParameter("userkey", userKey)
            .addParameter("game_code", JoypleGameInfoManager.GetInstance().gameCode)
            .addParameter("status", pushStatus.value)
            .build(), ServerResponseHandler("${TAG}UpdatePushStatus"){ result ->
                if (!result.isSuccess) {
                    callback?.onResult(JoypleResult.GetFailResult(result))
                    return@ServerResponseHandler
                }
                callback?.onResult(JoypleResult.GetSuccessResult())
            })
    }

    /**
     * Uses the same endpoint as updatePushStatus, but takes the user key from the caller instead
     * of Profile and always sends the literal status 1.
     */
    fun updatePushStatusWithLogout(userKey: String?, callback: IJoypleResultCallback<Void?>?) {
        JoypleHttpCall.call(JoypleHttpRequest.Builder(JoypleMessageAPI.GALVANO_PUSH_UPDATED_STATUS_API)
            .method(HttpMethod.POST)
            .addParameter("userkey", userKey)
            .addParameter("game_code", JoypleGameInfoManager.GetInstance().gameCode)
            .addParameter("status", 1)
            .build(), ServerResponseHandler("${TAG}UpdatePushStatusWithLogout") { result ->
                if (!result.isSuccess) {
                    callback?.onResult(JoypleResult.GetFailResult(result))
                    return@ServerResponseHandler
                }
                callback?.onResult(JoypleResult.GetSuccessResult())
            })
    }

    /**
     * Needs a logged-in user key but does not send it. The request uses the AUTHORIZATION type and
     * sends "on" only for PUSH_ON; every other status sends "off".
     */
    fun updateAdPushStatus(activity: Activity, isShowToast: Boolean, pushStatus: PushStatus, callback: IJoypleResultCallback<AdPushInfo?>?) {
        val userKey = Profile.getLoginUserKey()
        if (TextUtils.isEmpty(userKey)) {
            JoypleLogger.d(TAG + "UserKey is null")
            callback?.onResult(JoypleResult.GetFailResult(-540, "UserKey is null!!!"))
            return
        }
        JoypleHttpCall.call(JoypleHttpRequest.Builder(JoypleMessageAPI.GALVANO_AD_PUSH_UPDATED_STATUS_API)
            .method(HttpMethod.POST)
            .reqeustType(HttpRequestType.AUTHORIZATION)
            .addParameter("status", if (pushStatus == PushStatus.PUSH_ON) "on" else "off")
            .addParameter("time_type","ad")
            .addParameter("location_type","in_game_action")
            .build(), ServerResponseHandler(TAG + "requestSendMessage") { result ->
                if (!result.isSuccess) {
                    callback?.onResult(JoypleResult.GetFailResult(result))
                    return@ServerResponseHandler
                }
                // Casts the response content to JSONObject and builds AdPushInfo from it;
                // changedTime is read from that object.
                val data = result.content as JSONObject?
                val adPushInfo = AdPushInfo(data)
                // The confirmation toast appears only when the caller asks for it and the game
                // info reports Korea. It is built inside runOnUiThread so that the Toast is shown
                // on the activity's UI thread.
                if (isShowToast && JoypleGameInfoManager.GetInstance().isKorea) {
                    activity.runOnUiThread {
                        val strInfo = StringBuilder()
                        if (pushStatus == PushStatus.PUSH_ON) {
                            strInfo.append("광고성 정보 알림에 대해 수신 동의하셨습니다.\n(")
                        } else {
                            strInfo.append("광고성 정보 알림에 대해 수신 거부하셨습니다.\n(")
                        }
                        // changedTime is treated as seconds; timeStampToDate multiplies it by 1000
                        // before formatting.
                        strInfo.append(timeStampToDate(adPushInfo.changedTime))
                        strInfo.append(")")
                        val spannableString: Spannable = SpannableString(strInfo.toString())
                        // Centre-aligns the two-line message (the notice, then the date in
                        // parentheses) inside the toast.
                        spannableString.setSpan(
                            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                            0,
                            strInfo.length - 1,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE,
                        )
                        Toast.makeText(activity, spannableString, Toast.LENGTH_SHORT).show()
                    }
                }
                // After the ad status succeeds, the general push status is set to the same value
                // and its result is ignored. The success callback below runs without waiting for
                // that request.
                updatePushStatus(pushStatus) { _ -> }
                callback?.onResult(JoypleResult.GetSuccessResult(adPushInfo))
            })
    }

    /**
     * 레귤러리 광고성 정보 푸시 동의 (Opt in)
     */
    fun updateAdPushStatusByRegularly() {
        // Sends an ad-push opt-in with location_type "regularly". With no user key it returns
        // silently, and the server response is discarded.
        val userKey = Profile.getLoginUserKey()
        if (TextUtils.isEmpty(userKey)) {
            JoypleLogger.d(TAG + "UserKey is null")
            return
        }
        JoypleHttpCall.call(JoypleHttpRequest.Builder(JoypleMessageAPI.GALVANO_AD_PUSH_UPDATED_STATUS_API)
            .method(HttpMethod.POST)
            .reqeustType(HttpRequestType.AUTHORIZATION)
            .addParameter("status", "on")
            .addParameter("time_type","ad")
            .addParameter("location_type","regularly")
            .build(), ServerResponseHandler(TAG + "requestSendMessage") { _ -> return@ServerResponseHandler })
    }

    /**
     * Reads the logged-in user key and returns -540 when it is empty; otherwise it queries the
     * server.
     */
    fun requestPushStatus(callback: IJoypleResultCallback<PushStatus?>?) {
        val userKey = Profile.getLoginUserKey()
        if (TextUtils.isEmpty(userKey)) {
            JoypleLogger.d(TAG + "UserKey is null")
            callback?.onResult(JoypleResult.GetFailResult(-540, "UserKey is null!!!"))
            return
        }
        requestPushStatus(userKey, callback)
    }

    /**
     * 조이 플랫폼 푸시 수신 상태 조회 API
     */
    fun requestPushStatus(userKey: String?, callback: IJoypleResultCallback<PushStatus?>?) {
        // A GET request. A successful response is mapped to a PushStatus from the integer status
        // field.
        JoypleHttpCall.call(JoypleHttpRequest.Builder(JoypleMessageAPI.GALVANO_PUSH_STATUS_API)
            .method(HttpMethod.GET)
            .addParameter("userkey", userKey)
            .addParameter("game_code", JoypleGameInfoManager.GetInstance().gameCode)
            .build(), ServerResponseHandler(TAG + "requestPushStatus") { result ->
                if (!result.isSuccess) {
                    callback?.onResult(JoypleResult.GetFailResult(result))
                    return@ServerResponseHandler
                }
                val data = result.content as JSONObject?
                var pushStatus = PushStatus.PUSH_ON
                // optInt returns 0 when the field is missing, and any value other than 2 maps to
                // PUSH_ON.
                val status = data!!.optInt("status")
                // 리턴값이 2일 경우 푸시 수신거부
                if (status == 2) {
                    pushStatus = PushStatus.PUSH_OFF
                }
                callback?.onResult(JoypleResult.GetSuccessResult(pushStatus))
            })
    }

    /**
     * The single user key goes under the "userkey_list" parameter, with the title and message as
     * "title" and "body".
     */
    fun requestSendMessage(userKey: String?, title: String?, message: String?, callback: IJoypleResultCallback<Void?>?) {
        JoypleHttpCall.call(JoypleHttpRequest.Builder(JoypleMessageAPI.GALVANO_PUSH_EACH_SEND_API)
            .method(HttpMethod.POST)
            .addParameter("userkey_list", userKey)
            .addParameter("game_code", JoypleGameInfoManager.GetInstance().gameCode)
            .addParameter("title", title)
            .addParameter("body", message)
            .build(), ServerResponseHandler(TAG + "requestSendMessage") { result ->
                if (!result.isSuccess) {
                    callback?.onResult(JoypleResult.GetFailResult(result))
                    return@ServerResponseHandler
                }
                callback?.onResult(JoypleResult.GetSuccessResult())
            })
    }

    /**
     * Puts the display type, title, message and event ID into a bundle. With delaySeconds of zero
     * or less, the bundle is shown at once through JoypleNotificationHandler; no alarm is set and
     * no ID is stored.
     */
    fun sendLocalPush(
        context: Context,
        eventID: Int,
        alwaysIsShown: Boolean,
        delaySeconds: Long,
        title: String?,
        content: String?
    ) {
        val bundle = Bundle()
        // alwaysIsShown picks display type 1; otherwise the type is 2.
        val displayType =
            if (alwaysIsShown) 1 else 2
        bundle.putInt(JoyplePushMessage.DISPLAY_TYPE_TAG, displayType)
        bundle.putString(JoyplePushMessage.TITLE_TAG, title)
        bundle.putString(JoyplePushMessage.MESSAGE_TAG, content)
        bundle.putInt("local_push_event_id", eventID)
        if (delaySeconds <= 0) {
            val joyplePushMessage = JoyplePushMessage(context, bundle)
            JoypleNotificationHandler.GetInstance().onReceive(context, joyplePushMessage)
            return
        }
        // The action, the explicit receiver class and the eventID request code identify the alarm.
        // Scheduling the same eventID again replaces the earlier alarm, and FLAG_UPDATE_CURRENT
        // refreshes its extras.
        val localPushIntent = Intent("com.galvano.platform.push.LOCAL_PUSH_RECEIVE")
        localPushIntent.setClass(context, JoypleLocalPushReceiver::class.java)
        localPushIntent.putExtras(bundle)
        // FLAG_IMMUTABLE is added only on API 23 and above, where the flag exists.
        val flag = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        val pendingIntent = PendingIntent.getBroadcast(context, eventID, localPushIntent, flag)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        if (alarmManager != null) {
            try {
                // A wall-clock RTC_WAKEUP trigger. For example, a delaySeconds of 60 fires 60 ×
                // 1000 = 60,000 ms after the current time.
                val triggerTime = System.currentTimeMillis() + delaySeconds * DateUtils.SECOND_IN_MILLIS
                // setExact can throw, e.g. a SecurityException where exact alarms are not
                // permitted; an inexact alarm is set then, so the push still shows.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
            } catch (e: Exception) {
                e.printStackTrace()
                // Recomputes the trigger time from a fresh clock reading, so the fallback fires a
                // few milliseconds later than the exact attempt would have.
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySeconds * DateUtils.SECOND_IN_MILLIS, pendingIntent)
            }
        }
        // Stored even when no AlarmManager was returned.
        JoypleSharedPreferenceManager.addLocalPushEventID(context, eventID)
    }

    /**
     * Rebuilds a PendingIntent with the same action, class and request code, which matches the one
     * from sendLocalPush; extras play no part in that match. The ID is removed from preferences
     * even when no alarm was pending.
     */
    fun cancelLocalPush(context: Context, eventId: Int) {
        val localPushIntent = Intent("com.galvano.platform.push.LOCAL_PUSH_RECEIVE")
        localPushIntent.setClass(context, JoypleLocalPushReceiver::class.java)
        val flag = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        val pendingIntent = PendingIntent.getBroadcast(context, eventId, localPushIntent, flag)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        alarmManager?.cancel(pendingIntent)
        JoypleSharedPreferenceManager.removeLocalPushEventID(context, eventId)
    }

    fun cancelAllLocalPush(context: Context) {
        // Cancels every event ID saved by sendLocalPush. Pushes delivered at once were never
        // stored, so they are not in this list.
        val eventIDs = JoypleSharedPreferenceManager.getLocalPushEventIDs(context)
        for (eventID in eventIDs) {
            cancelLocalPush(context, eventID)
        }
    }

    /**
     * Null while no token is held; otherwise the token is wrapped with the FCM type.
     */
    val registrationID: RegistrationID?
        get() = if (ObjectUtils.isEmpty(mRegistrationId)) {
            null
        } else RegistrationID(RegistrationID.TYPE.FCM, mRegistrationId)

    /**
     * Null until initialize has created the receiver.
     */
    fun getReceiver(): RegistrationResultReceiver? {
        return mReceiver
    }

    /**
     * Deletes only the saved user-key and token JSON; any exception is swallowed.
     */
    fun pushInfoClear(context: Context) {
        try {
            val sp = JoypleSharedPreferenceManager.getCommonPreferences(context)
            val editor = sp.edit()
            editor.remove(PUSH_INFO)
            editor.apply()
        } catch (e: Exception) {
            // IGNORE
        }
    }

    /**
     * Results are ignored before initialize has created the receiver. RESULT_OK (-1) takes the
     * string under PROPERTY_REG_ID and keeps the old token when that string is null;
     * RESULT_CANCELED (0) and code 1 are only logged.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (mReceiver == null) {
            return
        }
        when (resultCode) {
            Activity.RESULT_OK -> {
                JoypleLogger.d(TAG + "Registration is RESULT_OK")
                val fcmRegId = resultData.getString(PROPERTY_REG_ID)
                if (fcmRegId != null) {
                    mRegistrationId = fcmRegId
                }
            }
            Activity.RESULT_CANCELED -> {
                JoypleLogger.d(TAG + "Registration from FCM RESULT_CANCELED.")
            }
            1 -> {
                JoypleLogger.d(TAG + "Registration from FCM was null or empty.")
            }
            else -> {
            }
        }
    }

    /**
     * If the availability check fails, the registered flag is cleared and no token is requested.
     * An exception thrown by that check is outside the try block and reaches the caller of
     * initialize.
     */
    private fun startFCMService(context: Context) {
        if (!isFCMAvailableServices(context)) {
            JoypleLogger.d("${TAG}FCM service is not available!")
            mbReceiverRegistered = false
            return
        }
        try {
            var isAppInitialized = false
            // Firebase is initialised only when no app with the default name exists yet, so an app
            // the host already set up is reused.
            val firebaseApps = FirebaseApp.getApps(context)
            if (firebaseApps.isNotEmpty()) {
                for (app in firebaseApps) {
                    if (FirebaseApp.DEFAULT_APP_NAME == app.name) {
                        isAppInitialized = true
                    }
                }
            }
            if (!isAppInitialized) {
                FirebaseApp.initializeApp(context)
            }
            // The token arrives later on a task listener. Failures are only logged, and an empty
            // token leaves mRegistrationId unchanged.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    JoypleLogger.d(TAG + task.exception)
                    return@addOnCompleteListener
                }
                val fcmToken = task.result
                if (!ObjectUtils.isEmpty(fcmToken)) {
                    mRegistrationId = fcmToken
                    JoypleLogger.d("FCM Token : $fcmToken")
                }
            }
        } catch (ex: Exception) {
            JoypleLogger.d("${TAG}FirebaseApp init failed!!!")
            ex.printStackTrace()
        }
    }

    /**
     * FCM 사용 가능여부 판단
     *
     * @param context Context
     * Google Play Service가 단말에 설치되었는지 확인 후
     * Google Service Framewor가 없는 경우 FCM 사용을 중지함.
     *
     * @return true(가능) /  false(불가능)
     */
    private fun isFCMAvailableServices(context: Context): Boolean {
        // The checks run in order and stop at the first failure: the libraries are present, Play
        // services reports SUCCESS, the C2DM receive permission is held, and this package declares
        // a MESSAGING_EVENT service.
        if (!(ApplicationUtils.existsGoogleLib() && ApplicationUtils.existsFCMLib())) {
            return false
        }
        val resultCode = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context)
        if (resultCode != ConnectionResult.SUCCESS) {
            return false
        }
        val packageManager = context.packageManager
        val permissions: MutableList<String> = ArrayList()
        permissions.add("com.google.android.c2dm.permission.RECEIVE")
        val checkPermissionsResult = DeviceUtilsManager.isValidPermissions(context, permissions)
        JoypleLogger.d("${TAG}CheckPermissionsResult : $checkPermissionsResult")
        if (!checkPermissionsResult) {
            return false
        }
        val intent = Intent("com.google.firebase.MESSAGING_EVENT")
        // The package-name category limits the service query to this app's own declarations.
        intent.addCategory(context.packageName)
        val resolveInfos = packageManager.queryIntentServices(intent, 0)
        if (resolveInfos.isEmpty()) {
            JoypleLogger.d("${TAG}FCM Intent Service not set. : $intent")
            return false
        }
        // Multiple services are allowed unless one of them has a class name containing "push.fcm";
        // that case throws a RuntimeException naming the service.
        if (resolveInfos.size > 1) {
            JoypleLogger.d(TAG + "Multiple FCM Intent Service is set.!!!!!!!!")
            for (resolveInfo in resolveInfos) {
                val serviceName = resolveInfo.serviceInfo.name
                if (serviceName.contains("push.fcm")) {
                    val errorMessage = "JoypleSDK does not allow ${resolveInfo.serviceInfo.name}.  Delete that value from AndroidManifest.xml"
                    JoypleLogger.d(TAG + errorMessage)
                    throw RuntimeException(errorMessage)
                }
            }
        }
        return true
    }

    /**
     * Multiplies seconds by 1000 and formats the result as year, month and day with Korean
     * markers, in the device's default time zone. For example, 86400 becomes 86,400,000 ms.
     */
    private fun timeStampToDate(timeStamp: Long): String {
        //포멧변경하고 싶은 경우 바꾸면 됩니다.
        val simpleDateFormat = SimpleDateFormat("yyyy년 MM월 dd일", Locale.KOREA)
        //초 단위를 밀리세컨드로 바꿉니다.
        return simpleDateFormat.format(Date(timeStamp * 1000))
    }

    /**
     * Returns true only when the stored JSON holds the same user key and token. Missing or
     * malformed JSON gives false, and so does a null argument, because optString returns an empty
     * string for a missing field.
     */
    private fun isDuplicatePushInfo(context: Context, userkey: String?, pushToken: String?): Boolean {
        try {
            val sp = JoypleSharedPreferenceManager.getCommonPreferences(context)
            val json = sp.getString(PUSH_INFO, "")
            if (TextUtils.isEmpty(json)) {
                return false
            }
            val jo = JSONObject(json)
            val preJoypleID = jo.optString("userkey")
            val preFCMToken = jo.optString("push_token")
            if (TextUtils.equals(userkey, preJoypleID) &&
                    TextUtils.equals(pushToken, preFCMToken)) {
                return true
            }
        } catch (e: Exception) {
            // IGNORE...
            return false
        }
        return false
    }

    /**
     * Overwrites the single PUSH_INFO entry with the newest user key and token, ignoring any
     * failure.
     */
    private fun savePushInfo(context: Context, userkey: String?, pushToken: String?) {
        try {
            val sp = JoypleSharedPreferenceManager.getCommonPreferences(context)
            val jo = JSONObject()
            jo.put("userkey", userkey)
            jo.put("push_token", pushToken)
            val editor = sp.edit()
            editor.putString(PUSH_INFO, jo.toString())
            editor.apply()
        } catch (e: Exception) {
            // IGNORE...
        }
    }

    /**
     * The JVM creates this object on first access, so GetInstance always returns the same
     * instance.
     */
    private object MessageImplHolder {
        val instance: JoypleMessageService = JoypleMessageService()
    }

    companion object {
        /**
         * The bundle key that onReceiveResult reads the token from.
         */
        const val PROPERTY_REG_ID: String = "registration_id"
        const val PROPERTY_SERVICE_TAG: String = "service_tag"
        private val TAG = JoypleUtil.GetClassTagName(JoypleMessageService::class.java)
        /**
         * The shared-preferences key used by pushInfoClear, isDuplicatePushInfo and savePushInfo.
         */
        private const val PUSH_INFO = "push_info"

        @JvmStatic
        fun GetInstance(): JoypleMessageService {
            return MessageImplHolder.instance
        }
    }
}
