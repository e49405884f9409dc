/*
 * Runs Android runtime-permission requests for one shared service instance, and reports what
 * happened at the system prompt, the explanation activity, the app settings screen, the
 * exact-alarm settings screen or a snackbar through IJoypleResultCallback. Each request in
 * progress is kept in mRequestPermission under its request code, so that
 * onRequestPermissionsResult and the activity-result lambdas can find it later and remove it when
 * they send a final status. The host must pass the system's permission results to
 * onRequestPermissionsResult, because the flags mPreShowDetailView, mEnableChoiceStr,
 * mSnackBarDetailClick and mSettingRequestCode carry state from a call to its later result.
 * mPermissionFlag, checked and set under LOCK, stops a second explanation activity from starting
 * while one is open, and every outcome goes out through sendPermissionCallback, which sorts
 * statuses into success and failure results.
 */
package com.galvano.platform.common.permission

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.galvano.platform.common.core.ActivityResultHelper
import com.galvano.platform.common.core.IJoypleResultCallback
import com.galvano.platform.common.core.JoypleResult
import com.galvano.platform.common.database.LanguageDataAdapter
import com.galvano.platform.common.log.JoypleLogger
import com.galvano.platform.common.permission.snackbar.Snackbar
import com.galvano.platform.common.permission.snackbar.SnackbarManager
import com.galvano.platform.common.permission.snackbar.enums.SnackbarType
import com.galvano.platform.common.permission.snackbar.listeners.ActionClickListener
import com.galvano.platform.common.permission.snackbar.listeners.EventListener
import com.galvano.platform.common.utils.DeviceUtilsManager
import com.galvano.platform.common.utils.JoypleUtil

import kotlin.jvm.JvmStatic

/**
 * Get the instance through GetInstance so that all callers share the same pending-request map and
 * flags.
 */
class JoyplePermissionService {

    /**
     * The holder is a Kotlin object, so INSTANCE is created once, the first time GetInstance reads
     * it.
     */
    private object JoypleAndroidPermissionImplHolder {
        val INSTANCE = JoyplePermissionService()
    }

    /**
     * When true, a denied request or a snackbar action click opens the explanation activity. When
     * false, a denial is reported at once and a snackbar action click sends SNACKBAR_DETAIL.
     */
    var autoOpenPermissionView = true

    /**
     * LOCK guards only the check-and-set of mPermissionFlag. The result lambdas set the flag back
     * to false without taking it.
     */
    private val LOCK = Any()
    private var mPermissionFlag = false
    /**
     * Requests waiting for a result, keyed by request code. requestPermission, the public
     * showDetailPermissionView and the snackbar action add entries, and the paths that send a
     * final status remove them. An entry with the same code replaces the earlier one.
     */
    private val mRequestPermission: HashMap<Int, RequestPermission> = HashMap<Int, RequestPermission>()
    /**
     * True after the public showDetailPermissionView has shown the explanation first. It lets a
     * later denial go straight to app settings when PermissionUtils.IsPermissionCheck agrees.
     */
    private var mPreShowDetailView = false
    /**
     * Holds only the latest value given to requestPermission. It is copied into the bundle when a
     * denial opens the explanation view, so a newer call overwrites it for older pending requests.
     */
    private var mEnableChoiceStr = false
    /**
     * Set by the snackbar action click so that the dismissal which follows is not also reported as
     * SNACKBAR_DISMISSED.
     */
    private var mSnackBarDetailClick = false
    /**
     * Request code of the entry the settings-screen lambdas look up. It stays -1 until a denial
     * path sets it.
     */
    private var mSettingRequestCode = -1

    /**
     * SCHEDULE_EXACT_ALARM has to match exactly. On Android 12 and later it is checked with
     * canScheduleExactAlarms, and on earlier versions it counts as granted. Every other name is
     * normalized to android.permission. plus the text after its last dot.
     */
    fun isPermissionGranted(context: Context, permission: String?): Boolean {
        if (permission.equals("SCHEDULE_EXACT_ALARM")) {
            var isCheck = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                if (!alarmManager.canScheduleExactAlarms()) {
                    isCheck = false
                }
            }

            return isCheck
        } else {
            // For example, both "android.permission.CAMERA" and "CAMERA" are checked as
            // "android.permission.CAMERA". A null name is checked as the bare prefix.
            val permissionStr = PERMISSION_PREFIX + getPermissionName(permission)
            val result = ContextCompat.checkSelfPermission(context, permissionStr)
            return result == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Uses the same name normalization as isPermissionGranted and returns what ActivityCompat
     * reports for that one permission.
     */
    fun shouldShowRequestPermissionRationale(activity: Activity, permission: String?): Boolean {
        val permissionStr = PERMISSION_PREFIX + getPermissionName(permission)
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionStr)
    }

    /**
     * Sends no system prompt when the permission does not exist or is already allowed:
     * checkRequestPermission has reported that case. Otherwise one permission string is requested
     * under the entry's request code, and the answer arrives through onRequestPermissionsResult.
     */
    fun requestPermission(activity: Activity, permissions: String?, enableChoiceStr: Boolean, callback: IJoypleResultCallback<JoyplePermissionInfo>?) {
        val runtimePermission: RuntimePermission = RuntimePermission.getRuntimePermissions(permissions)
        val requestPermission = RequestPermission(activity, runtimePermission, callback)
        if (checkRequestPermission(runtimePermission, requestPermission, callback) == false) {
            return
        }

        JoypleLogger.d("$TAG RequestPermission : $requestPermission")
        mEnableChoiceStr = enableChoiceStr
        // The entry is stored before the request so that onRequestPermissionsResult can find it by
        // the same code.
        mRequestPermission[requestPermission.requestCode] = requestPermission
        ActivityCompat.requestPermissions(activity, arrayOf<String>(requestPermission.requestPermissionWithStr), requestPermission.requestCode)
    }

    /**
     * A duration of -1 makes the private overload fall back to LENGTH_SHORT.
     */
    fun showPermissionSnack(activity: Activity, permission: String?, enableChoiceStr: Boolean, permissionCallback: IJoypleResultCallback<JoyplePermissionInfo>?) {
        showPermissionSnack(activity, permission, enableChoiceStr, Snackbar.SnackbarDuration.LENGTH_SHORT, -1, permissionCallback)
    }

    /**
     * The lDuration given here is used as the snackbar duration. Only a value of -1 falls back to
     * LENGTH_INDEFINITE.
     */
    fun showPermissionSnack(activity: Activity, permission: String?, enableChoiceStr: Boolean, lDuration: Long, permissionCallback: IJoypleResultCallback<JoyplePermissionInfo>?) {
        showPermissionSnack(activity, permission, enableChoiceStr, Snackbar.SnackbarDuration.LENGTH_INDEFINITE, lDuration, permissionCallback)
    }

    /**
     * Does not show the snackbar when checkPermissionSnack fails: the permission is missing, has
     * no description, or is already granted. Otherwise it shows localized text with a
     * "permission_detail" action, and setSnackListener decides what the action click and the
     * dismissal report.
     */
    private fun showPermissionSnack(activity: Activity, permission: String?, enableChoiceStr: Boolean, duration: Snackbar.SnackbarDuration, lDuration: Long, permissionCallback: IJoypleResultCallback<JoyplePermissionInfo>?) {
        val permissionName = getPermissionName(permission)
        val runtimePermission: RuntimePermission = RuntimePermission.getRuntimePermissions(permissionName)
        // Starts at NONE. checkPermissionSnack changes it to PERMISSION_NOT_EXIST when the
        // permission does not exist.
        runtimePermission.status = PermissionStatus.NONE
        if (checkPermissionSnack(activity, permissionCallback, runtimePermission) == false) {
            return
        }

        val snackbarStr: CharSequence
        // Storage permissions get the write-storage text, and every other permission gets the
        // account text.
        if (PermissionUtils.IsStoragePermission(runtimePermission.permission)) {
            snackbarStr = LanguageDataAdapter.GetInstance().getLocalizeString("permission_writestore_simple_desc")
        } else {
            snackbarStr = LanguageDataAdapter.GetInstance().getLocalizeString("permission_account_simple_desc")
        }

        val snackbar: Snackbar = Snackbar.with(activity).text(snackbarStr)
                .type(SnackbarType.MULTI_LINE)
                .actionLabel(LanguageDataAdapter.GetInstance().getLocalizeString("permission_detail"))
                .actionColor(Color.RED)

        setSnackListener(activity, snackbar, runtimePermission, enableChoiceStr, permissionCallback)

        // The millisecond duration is applied first and is replaced by the enum duration only when
        // it is -1.
        snackbar.duration(lDuration)
        if (lDuration == -1L) {
            snackbar.duration(duration)
        }

        // Android views must be touched on the main thread, so showing is posted there whatever
        // thread the caller is on.
        activity.runOnUiThread { SnackbarManager.show(snackbar) }
    }

    /**
     * Opens the explanation activity before any system prompt. A permission that does not exist
     * reports PERMISSION_NOT_EXIST, and one without a description reports DETAIL_NOT_OPEN with
     * NOT_DESC. Whether the permission is already granted is not checked here.
     */
    fun showDetailPermissionView(activity: Activity, permissions: String?, enableChoiceStr: Boolean, permissionCallback: IJoypleResultCallback<JoyplePermissionInfo>?) {
        val runtimePermission = RuntimePermission.getRuntimePermissions(permissions)
        val requestPermission = RequestPermission(activity, runtimePermission, permissionCallback)
        if (!requestPermission.isExist) {
            if (requestPermission.getPermissionCallback() != null) {
                sendPermissionCallback(PermissionStatus.PERMISSION_NOT_EXIST, JoyplePermissionException.JoyplePermissionExceptionType.PERMISSION_NOT_EXIST, runtimePermission.simplePermissionName, requestPermission.getPermissionCallback())
            }
            return
        } else if (!requestPermission.existDesc) {
            JoypleLogger.d("$TAG DetailView not open " + JoyplePermissionException.JoyplePermissionExceptionType.NOT_DESC.errorMessage)
            if (requestPermission.getPermissionCallback() != null) {
                sendPermissionCallback(PermissionStatus.DETAIL_NOT_OPEN, JoyplePermissionException.JoyplePermissionExceptionType.NOT_DESC, runtimePermission.simplePermissionName, requestPermission.getPermissionCallback())
            }
            return
        }

        // Stored so that the activity result, which returns the request code under
        // PERMISSION_REQUEST_KEY, can find this entry.
        mRequestPermission[requestPermission.requestCode] = requestPermission

        val bundle = Bundle()
        bundle.putInt(PERMISSION_REQUEST_KEY, requestPermission.requestCode)
        bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, enableChoiceStr)
        bundle.putString(PERMISSIONS_NAME_KEY, requestPermission.requestPermissionWithStr)
        // Tells the next denial in onRequestPermissionsResult that the explanation was already
        // shown.
        mPreShowDetailView = true
        // Passing false makes the activity result report DETAIL_VIEW_CLOSE.
        showDetailPermissionView(activity, false, bundle)
    }

    /**
     * Opens this app's system settings page. On return it ignores resultCode and checks the
     * permission again, reporting USER_ALLOWED or USER_DENIED. The RequestPermission here only
     * carries the callback and is never put in mRequestPermission.
     */
    fun showApplicationDetailSetting(activity: Activity, permission: String?, permissionCallback: IJoypleResultCallback<JoyplePermissionInfo>?) {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", activity.packageName, null)
        intent.data = uri

        ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_SETTING_REQUEST_CODE, intent) { resultCode, data ->
            val runtimePermission = RuntimePermission.getRuntimePermissions(permission)
            val requestPermission = RequestPermission(activity, runtimePermission, permissionCallback)

            if (isPermissionGranted(activity, permission)) {
                sendPermissionCallback(PermissionStatus.USER_ALLOWED, null, runtimePermission.simplePermissionName, requestPermission.getPermissionCallback())
            } else {
                sendPermissionCallback(PermissionStatus.USER_DENIED, JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED, runtimePermission.simplePermissionName, requestPermission.getPermissionCallback())
            }
        }
    }

    /**
     * Below Android 12, or when exact alarms are already allowed, it reports USER_ALLOWED at once
     * without opening a screen. Otherwise it opens the exact-alarm settings and checks again when
     * the user comes back.
     */
    fun showAlarmReminderSetting(activity: Activity, permissionCallback: IJoypleResultCallback<JoyplePermissionInfo>?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (alarmManager.canScheduleExactAlarms()) {
                if (permissionCallback != null) {
                    permissionCallback.onResult(JoypleResult.GetSuccessResult<JoyplePermissionInfo>(JoyplePermissionInfo(PermissionStatus.USER_ALLOWED, "SCHEDULE_EXACT_ALARM")))
                }
                return
            }
        } else {
            if (permissionCallback != null) {
                permissionCallback.onResult(JoypleResult.GetSuccessResult<JoyplePermissionInfo>(JoyplePermissionInfo(PermissionStatus.USER_ALLOWED, "SCHEDULE_EXACT_ALARM")))
            }
            return
        }

        val intent = Intent()
        intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
        val uri = Uri.fromParts("package", activity.packageName, null)
        intent.data = uri

        // This lambda is reached only on Android 12 and later, because both earlier branches
        // return.
        ActivityResultHelper.startActivityForResult(activity, UI_ALARM_REMINDER_REQUEST_CODE, intent) { resultCode, data ->
            var alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            if (alarmManager.canScheduleExactAlarms()) {
                sendPermissionCallback(PermissionStatus.USER_ALLOWED, null, "SCHEDULE_EXACT_ALARM", permissionCallback)
            } else {
                sendPermissionCallback(PermissionStatus.USER_DENIED, JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED, "SCHEDULE_EXACT_ALARM", permissionCallback)
            }
        }
    }

    /**
     * Request codes not in the map are ignored. The call carries one permission and one grant
     * result per request. A grant finishes the request. A denial either opens app settings,
     * reopens the explanation view with the entry kept, or finishes with USER_DENIED_DONT_ASK or
     * USER_DENIED.
     */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: String, grantResults: Int) {
        if (mRequestPermission.containsKey(requestCode) == false) {
            return
        }

        val requestPermission: RequestPermission? = mRequestPermission[requestCode]
        // The result is recorded on the entry before its grantResult is read below.
        requestPermission?.setRequestResult(permissions, grantResults)

        if (requestPermission != null && requestPermission.grantResult == PackageManager.PERMISSION_GRANTED) {
            if (requestPermission.getPermissionCallback() != null) {
                sendPermissionCallback(PermissionStatus.USER_ALLOWED, null,
                        requestPermission.requestPermission.simplePermissionName,
                        requestPermission.getPermissionCallback())
            }
            mRequestPermission.remove(requestPermission.requestCode)
        } else {
            // Taken only when the public showDetailPermissionView ran first. The flag is cleared
            // here so that a later denial does not take this path again.
            if (mPreShowDetailView && PermissionUtils.IsPermissionCheck(activity, requestPermission?.dontShowCheckPermission)) {
                mPreShowDetailView = false
                // The lambda reads mSettingRequestCode when it runs, not when it is created.
                mSettingRequestCode = requestCode

                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", activity.packageName, null)
                intent.data = uri

                ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_SETTING_REQUEST_CODE, intent) { resultCode, data ->
                    val requestPermission = mRequestPermission[mSettingRequestCode] ?: return@startActivityForResult
                    // The entry is removed before reporting, so the user coming back from settings
                    // ends the request whatever they changed.
                    mRequestPermission.remove(mSettingRequestCode)

                    if (requestPermission.getPermissionCallback() != null) {
                        if (isPermissionGranted(activity, requestPermission.requestPermission.simplePermissionName)) {
                            sendPermissionCallback(PermissionStatus.USER_ALLOWED, null, requestPermission.requestPermission.simplePermissionName, requestPermission.getPermissionCallback())
                        } else {
                            sendPermissionCallback(PermissionStatus.USER_DENIED, JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED, requestPermission.requestPermission.simplePermissionName, requestPermission.getPermissionCallback())
                        }
                    }
                }
                return
            }

            // Cleared on every other denial path as well, so it applies to one result only.
            mPreShowDetailView = false
            // The entry stays in the map on this path, because the explanation view's result still
            // has to look it up.
            if (autoOpenPermissionView && requestPermission != null && requestPermission.existDesc) {
                val bundle = Bundle()
                bundle.putInt(PERMISSION_REQUEST_KEY, requestPermission.requestCode)
                bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, mEnableChoiceStr)
                bundle.putString(PERMISSIONS_NAME_KEY, requestPermission.requestPermissionWithStr)
                bundle.putBoolean(PERMISSION_ENALBE_DONT_SHOW_PERMISSION, requestPermission.isDontShowPermission)

                PermissionUtils.SaveLocalPermissionCheck(activity, requestPermission.dontShowCheckPermission)
                showDetailPermissionView(activity, true, bundle)
            } else {
                // Removed before the callback, so the request ends here with either the don't-ask
                // or the plain denied status.
                mRequestPermission.remove(requestCode)
                if (requestPermission?.getPermissionCallback() != null) {
                    if (requestPermission.isDontShowPermission) {
                        sendPermissionCallback(PermissionStatus.USER_DENIED_DONT_ASK, JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED, requestPermission.requestPermission.simplePermissionName, requestPermission.getPermissionCallback())
                    } else {
                        sendPermissionCallback(PermissionStatus.USER_DENIED, JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED, requestPermission.requestPermission.simplePermissionName, requestPermission.getPermissionCallback())
                    }
                }
            }
        }
    }

    /**
     * If an explanation activity is already open, a second call returns at once without any
     * callback, and its map entry stays. Only the first bundle is used. The result lambda finds
     * the entry through the request code in the returned extras and reports according to
     * isRequestPermission and isDontShowPermission.
     */
    private fun showDetailPermissionView(activity: Activity, isRequestPermission: Boolean, vararg bundle: Bundle) {
        synchronized(LOCK) {
            if (mPermissionFlag) {
                return
            }
            mPermissionFlag = true
        }

        try {
            val intent = Intent(activity, Class.forName(PERMISSION_ACTIVITY))
            if (bundle.isNotEmpty()) {
                intent.putExtras(bundle[0])
            }
            ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_REQUEST_CODE, intent) { resultCode, data ->
                mPermissionFlag = false
                val bundle = data?.getExtras() ?: return@startActivityForResult
                val groupCode = bundle.getInt(PERMISSION_REQUEST_KEY, -1)
                if (mRequestPermission.containsKey(groupCode) == false) {
                    return@startActivityForResult
                }

                val requestPermission: RequestPermission = mRequestPermission[groupCode] ?: return@startActivityForResult
                // An entry without a callback returns here and is not removed.
                if (requestPermission.getPermissionCallback() == null) {
                    return@startActivityForResult
                }

                if (isRequestPermission) {
                    if (requestPermission.isDontShowPermission) {
                        mSettingRequestCode = groupCode
                        mPreShowDetailView = false

                        // Any other result code saves the local check and sends the user to app
                        // settings instead.
                        if (resultCode == 1) { // Permission : 다시 보지 않기
                            mRequestPermission.remove(groupCode)
                            if (requestPermission.getPermissionCallback() != null) {
                                sendPermissionCallback(PermissionStatus.USER_DENIED_DONT_ASK, JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED, requestPermission.requestPermission.simplePermissionName, requestPermission.getPermissionCallback())
                            }
                            return@startActivityForResult
                        } else {
                            PermissionUtils.SaveLocalPermissionCheck(activity, requestPermission.dontShowCheckPermission)
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri = Uri.fromParts("package", activity.packageName, null)
                            intent.data = uri

                            // Unlike the settings path in onRequestPermissionsResult, a permission
                            // still denied on return is reported as USER_DENIED_DONT_ASK.
                            ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_SETTING_REQUEST_CODE, intent) { resultCode, data ->
                                val requestPermission = mRequestPermission[mSettingRequestCode] ?: return@startActivityForResult
                                mRequestPermission.remove(mSettingRequestCode)

                                if (requestPermission.getPermissionCallback() != null) {
                                    if (isPermissionGranted(activity, requestPermission.requestPermission.simplePermissionName)) {
                                        sendPermissionCallback(PermissionStatus.USER_ALLOWED, null, requestPermission.requestPermission.simplePermissionName, requestPermission.getPermissionCallback())
                                    } else {
                                        sendPermissionCallback(PermissionStatus.USER_DENIED_DONT_ASK, JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED, requestPermission.requestPermission.simplePermissionName, requestPermission.getPermissionCallback())
                                    }
                                }
                            }
                        }
                    } else {
                        // A denial that is not "don't ask again" ends as a plain USER_DENIED once
                        // the view closes.
                        mRequestPermission.remove(groupCode)
                        sendPermissionCallback(PermissionStatus.USER_DENIED, JoyplePermissionException.JoyplePermissionExceptionType.USER_DENIED, requestPermission.requestPermission.simplePermissionName, requestPermission.getPermissionCallback())
                    }
                } else {
                    // When the view was opened before any prompt, closing it counts as success
                    // with DETAIL_VIEW_CLOSE.
                    mRequestPermission.remove(groupCode)
                    sendPermissionCallback(PermissionStatus.DETAIL_VIEW_CLOSE, null, requestPermission.requestPermission.simplePermissionName, requestPermission.getPermissionCallback())
                }
            }

        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * USER_ALLOWED, DETAIL_VIEW_CLOSE, SNACKBAR_DETAIL and SNACKBAR_DISMISSED become success
     * results, and every other status becomes a failure result. A null callback does nothing.
     */
    fun sendPermissionCallback(status: PermissionStatus, errorType: JoyplePermissionException.JoyplePermissionExceptionType?, permission: String, callback: IJoypleResultCallback<JoyplePermissionInfo>?) {
        if (status == PermissionStatus.USER_ALLOWED || status == PermissionStatus.DETAIL_VIEW_CLOSE || status == PermissionStatus.SNACKBAR_DETAIL || status == PermissionStatus.SNACKBAR_DISMISSED) {
            if (callback != null) {
                callback.onResult(JoypleResult.GetSuccessResult(JoyplePermissionInfo(status, permission)))
            }
        } else {
            if (callback != null) {
                val joyplePermissionInfo = JoyplePermissionInfo(status, permission)
                // A null errorType gives code -1 and an empty message. For example, USER_DENIED
                // with the USER_DENIED type gives a failure carrying that type's code and message.
                val errorCode = errorType?.errorCode ?: -1
                val errorMessage = errorType?.errorMessage ?: ""
                callback.onResult(JoypleResult.GetFailResult(joyplePermissionInfo, errorCode, errorMessage))
            }
        }
    }

    /**
     * Only onDismissed and the action click do anything. The click sets mSnackBarDetailClick, so
     * the dismissal that follows it is skipped once.
     */
    private fun setSnackListener(activity: Activity, snackbar: Snackbar, runtimePermission: RuntimePermission, enableChoiceStr: Boolean, permissionCallback: IJoypleResultCallback<JoyplePermissionInfo>?) {
        snackbar.eventListener(object : EventListener {
            override fun onShow(snackbar: Snackbar) {
            }

            override fun onShown(snackbar: Snackbar) {
            }

            override fun onDismiss(snackbar: Snackbar) {
            }

            override fun onDismissed(snackbar: Snackbar) {
                // The flag is reset here, so only the one dismissal after a click is skipped.
                if (mSnackBarDetailClick) {
                    mSnackBarDetailClick = false
                    return
                }

                permissionCallback?.let {
                    sendPermissionCallback(PermissionStatus.SNACKBAR_DISMISSED, null, runtimePermission.simplePermissionName, permissionCallback)
                }
            }

        })
        snackbar.actionListener(object : ActionClickListener {
            override fun onActionClicked(snackbar: Snackbar) {
                JoypleLogger.v(TAG, "Snackbar autoOpenPermissionView $autoOpenPermissionView")
                mSnackBarDetailClick = true
                // With auto-open off, the click only reports SNACKBAR_DETAIL and opens nothing.
                if (!autoOpenPermissionView) {
                    permissionCallback?.let {
                        sendPermissionCallback(PermissionStatus.SNACKBAR_DETAIL, null, runtimePermission.simplePermissionName, permissionCallback)
                    }
                    return
                }

                val requestPermission = RequestPermission(activity, runtimePermission, permissionCallback)
                // Added before the guard below, so if another explanation view is open the method
                // returns and this entry stays in the map.
                mRequestPermission[requestPermission.requestCode] = requestPermission

                val bundle = Bundle()
                bundle.putInt(PERMISSION_REQUEST_KEY, requestPermission.requestCode)
                bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, enableChoiceStr)
                bundle.putString(PERMISSIONS_NAME_KEY, requestPermission.requestPermissionWithStr)

                // This is the same LOCK and mPermissionFlag guard as in the private
                // showDetailPermissionView, so snackbar and request paths cannot open two views at
                // once.
                synchronized(LOCK) {
                    if (mPermissionFlag) {
                        return
                    }
                    mPermissionFlag = true
                }

                try {
                    val intent = Intent(activity, Class.forName(PERMISSION_ACTIVITY))
                    intent.putExtras(bundle)

                    // The returned result code is not read here. Any return with extras and a
                    // known request code reports DETAIL_VIEW_CLOSE.
                    ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_REQUEST_CODE, intent) { resultCode, data ->
                        mPermissionFlag = false
                        val bundle = data?.getExtras() ?: return@startActivityForResult
                        val groupCode = bundle.getInt(PERMISSION_REQUEST_KEY, -1)

                        if (!mRequestPermission.containsKey(groupCode)) {
                            return@startActivityForResult
                        }

                        val requestPermission: RequestPermission = mRequestPermission[groupCode] ?: return@startActivityForResult
                        mRequestPermission.remove(groupCode)
                        permissionCallback?.let {
                            sendPermissionCallback(PermissionStatus.DETAIL_VIEW_CLOSE, null, requestPermission.requestPermission.simplePermissionName, permissionCallback)
                        }
                    }
                } catch (e: ClassNotFoundException) {
                    e.printStackTrace()
                }
            }

        })
    }

    /**
     * Returns true only when a system prompt should be sent. A permission that does not exist
     * reports NOT_OPEND as a failure, and one already allowed reports USER_ALLOWED as a success.
     * Both return false.
     */
    private fun checkRequestPermission(runtimePermission: RuntimePermission, permission: RequestPermission, permissionCallback: IJoypleResultCallback<JoyplePermissionInfo>?): Boolean {
        if (!permission.isExist) {
            permissionCallback?.let {
                sendPermissionCallback(PermissionStatus.NOT_OPEND, JoyplePermissionException.JoyplePermissionExceptionType.PERMISSION_NOT_EXIST, runtimePermission.simplePermissionName, permissionCallback)
            }
            return false
        }

        if (permission.isAllowed) {
            permissionCallback?.let {
                sendPermissionCallback(PermissionStatus.USER_ALLOWED, null, runtimePermission.simplePermissionName, permissionCallback)
            }
            return false
        }

        return true
    }

    /**
     * Checks, in order, that the permission exists, that it has a description, and that it is not
     * yet granted. The first check that fails reports and returns false. For example, a granted
     * permission that has a description gets SNACKBAR_NOT_OPEN with SNACKBAR_ALREADY_PERMISSION.
     */
    private fun checkPermissionSnack(activity: Activity, permissionCallback: IJoypleResultCallback<JoyplePermissionInfo>?, runtimePermission: RuntimePermission): Boolean {
        if (!DeviceUtilsManager.isExistPermission(activity, runtimePermission.permissionName)) {
            JoypleLogger.d(TAG + runtimePermission.permissionName + " " + JoyplePermissionException.JoyplePermissionExceptionType.PERMISSION_NOT_EXIST.errorMessage)
            runtimePermission.status = PermissionStatus.PERMISSION_NOT_EXIST
            permissionCallback?.let {
                sendPermissionCallback(PermissionStatus.PERMISSION_NOT_EXIST, JoyplePermissionException.JoyplePermissionExceptionType.PERMISSION_NOT_EXIST, runtimePermission.simplePermissionName, permissionCallback)
            }
            return false
        }

        if (!PermissionUtils.ExistDescription(runtimePermission.permission)) {
            JoypleLogger.d(TAG + runtimePermission.permissionName + " " + JoyplePermissionException.JoyplePermissionExceptionType.NOT_DESC.errorMessage)
            permissionCallback?.let {
                sendPermissionCallback(PermissionStatus.SNACKBAR_NOT_OPEN, JoyplePermissionException.JoyplePermissionExceptionType.NOT_DESC, runtimePermission.simplePermissionName, permissionCallback)
            }
            return false
        }

        if (isPermissionGranted(activity, runtimePermission.permissionName)) {
            JoypleLogger.d(TAG + runtimePermission.permissionName + " " + JoyplePermissionException.JoyplePermissionExceptionType.SNACKBAR_ALREADY_PERMISSION.errorMessage)
            permissionCallback?.let {
                sendPermissionCallback(PermissionStatus.SNACKBAR_NOT_OPEN, JoyplePermissionException.JoyplePermissionExceptionType.SNACKBAR_ALREADY_PERMISSION, runtimePermission.simplePermissionName, permissionCallback)
            }
            return false
        }

        return true
    }

    /**
     * Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole string is
     * kept. A trailing dot gives an empty name, and null gives an empty string.
     */
    private fun getPermissionName(permission: String?): String {
        if (permission != null) {
            return permission.substring(permission.lastIndexOf(".") + 1, permission.length)
        }

        return ""
    }

    companion object {
        /**
         * Put in front of the short names from getPermissionName to form full Android permission
         * strings.
         */
        val PERMISSION_PREFIX = "android.permission."
        /**
         * Resolved with Class.forName when an explanation view opens. A ClassNotFoundException is
         * caught and only printed.
         */
        val PERMISSION_ACTIVITY = "com.galvano.platform.common.permission.ui.PermissionActivity"

        private val TAG: String = JoypleUtil.GetClassTagName(JoyplePermissionService::class.java)
        /**
         * Codes given to ActivityResultHelper. They keep the explanation view, app settings and
         * exact-alarm settings results apart.
         */
        private val UI_PERMISSION_REQUEST_CODE = 25001
        private val UI_PERMISSION_SETTING_REQUEST_CODE = 25002
        private val UI_ALARM_REMINDER_REQUEST_CODE = 25003

        /**
         * Keys for the extras sent to the explanation activity. PERMISSION_REQUEST_KEY is also
         * read back from its result to find the pending entry.
         */
        val PERMISSION_REQUEST_KEY = "permission_request_key"
        val PERMISSIONS_NAME_KEY = "permissions_name_key"
        val PERMISSION_ENABLE_CHOICE_KEY = "permission_enable_choice"
        val PERMISSION_ENALBE_DONT_SHOW_PERMISSION = "is_dont_show_permission"

        /**
         * JvmStatic lets Java callers call GetInstance as a static method on the class.
         */
        @JvmStatic
        fun GetInstance() = JoypleAndroidPermissionImplHolder.INSTANCE
    }
}
