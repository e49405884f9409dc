/*
 * Requests Android runtime permissions for an activity and reports each outcome to a caller's
 * callback as a success or failure result carrying a permission status and name. There are three
 * entry paths: a direct OS request (requestPermission), a snackbar with a detail action
 * (showPermissionSnack), and an explanation activity (showDetailPermissionView). Each builds a
 * RequestPermission, registers it in mRequestPermission under its request code, and removes it
 * when a final result is sent. OS results reach this class only when a caller passes them to
 * onRequestPermissionsResult. On denial that method may open the explanation activity or the app's
 * system settings screen, whose ActivityResultHelper listeners look the request up again by code.
 * Shared fields (mPermissionFlag, mPreShowDetailView, mEnableChoiceStr, mSettingRequestCode) carry
 * state between these asynchronous steps.
 */
package com.galvano.platform.common.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.JoyplePermissionException.JoyplePermissionExceptionType;
import com.galvano.platform.common.permission.snackbar.Snackbar;
import com.galvano.platform.common.permission.snackbar.SnackbarManager;
import com.galvano.platform.common.permission.snackbar.enums.SnackbarType;
import com.galvano.platform.common.permission.snackbar.listeners.ActionClickListener;
import com.galvano.platform.common.permission.snackbar.listeners.EventListener;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

public class JoyplePermissionService {

    /**
     * Log tag; most messages below concatenate text directly onto it instead of passing it as a
     * separate argument.
     */
    private static String TAG = JoypleUtil.GetClassTagName(JoyplePermissionService.class);

    /**
     * Re-added after getPermissionName strips a name to its last segment, so "CAMERA" and
     * "android.permission.CAMERA" both end up as "android.permission.CAMERA".
     */
    private static final String PERMISSION_PREFIX = "android.permission.";

    /**
     * Public bundle key telling the explanation activity whether the request is in the
     * don't-ask-again state; set only on the automatic open after an OS denial.
     */
    public static final String PERMISSION_ENALBE_DONT_SHOW_PERMISSION = "is_dont_show_permission";
    /**
     * Bundle key for the full permission string shown by the explanation activity.
     */
    private static final String PERMISSIONS_NAME_KEY = "permissions_name_key";
    /**
     * Bundle key for the request code; the activity's result extras are read with this same key to
     * find the pending request again, defaulting to -1 when absent.
     */
    private static final String PERMISSION_REQUEST_KEY = "permission_request_key";
    /**
     * Bundle key for the enable-choice flag passed to the explanation activity.
     */
    private static final String PERMISSION_ENABLE_CHOICE_KEY = "permission_enable_choice";

    /**
     * Guards the check-and-set of mPermissionFlag so that two callers cannot both pass the check
     * and each open an explanation activity.
     */
    private final Object LOCK = new Object();
    /**
     * Request code under which the explanation activity is started through ActivityResultHelper,
     * from both the private showDetailPermissionView and the snackbar action.
     */
    private static final int UI_PERMISSION_REQUEST_CODE = 25001;
    private static final int UI_PERMISSION_SETTING_REQUEST_CODE = 25002;   // 권한 요청이 OS에 의해 거부 후 다이얼로그가 표시되지 않을 때 설정화면으로 이동 (Dont Ask Again)

    /**
     * Loaded with Class.forName at launch time; if the class cannot be found the exception is
     * printed and no screen opens.
     */
    private static final String PERMISSION_ACTIVITY = "com.galvano.platform.common.permission.ui.PermissionActivity";

    /**
     * Pending requests keyed by their request code. Entries are added when an OS request,
     * explanation view or snackbar detail starts, and removed when a final callback is sent; put
     * with an existing code replaces the earlier request.
     */
    private Map<Integer, RequestPermission> mRequestPermission = new HashMap<Integer, RequestPermission>();
    /**
     * True while an explanation activity is open; set under LOCK before launch and cleared first
     * thing in its result listener.
     */
    private boolean mPermissionFlag = false;
    /**
     * Read at event time, in onRequestPermissionsResult and in the snackbar action listener, not
     * when a request starts.
     */
    private boolean mAutoOpenPermissionView = true;

    /**
     * Set by a snackbar action click so that the next onDismissed sends nothing; that onDismissed
     * resets it to false.
     */
    private boolean mSnackBarDetailClick = false;
    /**
     * Set only by the public showDetailPermissionView. onRequestPermissionsResult reads it on a
     * denial, together with IsPermissionCheck, to choose the settings route, and clears it on both
     * denial branches.
     */
    private boolean mPreShowDetailView = false;
    /**
     * Holds the autoDetailView of the latest requestPermission call; a later call overwrites it
     * before an earlier request's result arrives.
     */
    private boolean mEnableChoiceStr = false;
    /**
     * Code of the request whose settings screen is open; the settings listeners read it from this
     * field at return time, so a later setting of it changes which request they finish.
     */
    private int mSettingRequestCode = -1;

    /**
     * Holder idiom: INSTANCE is created on the first GetInstance call, during class
     * initialization, which the JVM runs only once even when several threads call it.
     */
    private static final class JoypleAndroidPermissionImplHolder {
        static final JoyplePermissionService INSTANCE = new JoyplePermissionService();
    }

    public static JoyplePermissionService GetInstance() {
        return JoypleAndroidPermissionImplHolder.INSTANCE;
    }

    /**
     * 권한 팝업창 권한 허용을 거부 했을 경우 리스너 Dismiss 시에 상세 권한 설명창 자동으로 열어주기 여부 설정
     */
    public void setAutoOpenPermissionView(boolean autoOpenPermissionView) {
        this.mAutoOpenPermissionView = autoOpenPermissionView;
    }

    /**
     * 권한 팝업창이 권한 허용을 거부 했을 경우 상세 권한 설명창이 열리는지 여부
     */
    public boolean isAutoOpenPermissionView() {
        return this.mAutoOpenPermissionView;
    }

    /**
     * 특정 권한을 가졌난 여부를 반환한다.
     *
     * @param context
     * @param permissionName
     * @return boolean
     */
    public boolean isPermissionGranted(Context context, String permissionName) {
        // Accepts a short or fully qualified name. For example, "android.permission.CAMERA" is cut
        // to "CAMERA" and then prefixed again before ContextCompat compares the result with
        // PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, PERMISSION_PREFIX + getPermissionName(permissionName)) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 해당 권한이 존재하는지 체크
     *
     * @param permissionName
     * @return boolean
     */
    private boolean isExistPermission(Context context, String permissionName) {
        // Reads the permissions this package requests in its manifest and compares each one with
        // permissionName by exact string match, so the name must be in the same form as the
        // manifest entry.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] requestPermissionNames = packageInfo.requestedPermissions;

            // Returns true on the first match; if nothing matches, control falls to the false at
            // the end.
            for (String requestPermissionName : requestPermissionNames) {
                if (requestPermissionName.compareTo(permissionName) == 0) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException is only printed, and the method then reports the permission
            // as absent.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 특정 권한에 대해 권한 요청 이유 설명을 보여줘야 하는지를 반환한다.
     *
     * @param activity       권한을 요청한 Activity
     * @param permissionName Activity가 가진 권한 이름
     * @return boolean
     */
    public boolean shouldShowRequestPermissionRationale(Activity activity, String permissionName) {
        // Uses the same name handling as isPermissionGranted, so a short or fully qualified name
        // gives the same answer.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, PERMISSION_PREFIX + getPermissionName(permissionName));
    }


    /**
     * 특정 권한을 요청하는 화면을 보이게 한다.<br>
     * 권한별로 요청이 보이게 되면 해당 권한 요청 화면에서 사용자의 선택 결과는 {@link Activity#onRequestPermissionsResult(int, String[], int[])}
     * 을 통해 확인할 수 있다.
     *
     * @param activity       권한을 요청한 Activity
     * @param permissionName Activity가 가진 권한 이름
     */
    public void requestPermission(final Activity activity, final String permissionName, boolean autoDetailView, IJoypleResultCallback<JoyplePermissionInfo> permissionCallback) {
        // A null callback is only logged; the request still proceeds, and sendPermissionCallback
        // then drops every result.
        if (permissionCallback == null) {
            JoypleLogger.d(TAG + "permission callback is null");
        }

        // A null name returns before any callback is sent.
        if (permissionName == null) {
            JoypleLogger.d(TAG + "String permissions is null");
            return;
        }

        // The name is passed as given here, unlike showPermissionSnack, which first cuts it to its
        // last segment.
        RuntimePermission runtimePermission = RuntimePermission.getRuntimePermissions(permissionName);

        RequestPermission requestPermission = new RequestPermission(activity, runtimePermission, permissionCallback);

        // checkRequestPermission has already sent the callback (activity null, permission not
        // requested by the package, or already granted) when it returns false.
        if (!checkRequestPermission(activity, runtimePermission, requestPermission, permissionCallback)) {
            return;
        }

        JoypleLogger.d(TAG + "RequestPermission : " + requestPermission.toString());

        // Stored in the shared field before the OS dialog opens; onRequestPermissionsResult reads
        // it if it opens the explanation activity automatically after a denial.
        mEnableChoiceStr = autoDetailView;
        // Registered before the OS request so that the result, which arrives later with this code,
        // can find the request.
        mRequestPermission.put(requestPermission.getRequestCode(), requestPermission);

        // Only one permission is requested per call. Its result arrives through the activity's own
        // onRequestPermissionsResult and must be passed on to this class with the same request
        // code.
        ActivityCompat.requestPermissions(activity,
                new String[] {requestPermission.getRequestPermissionWithStr()},
                requestPermission.getRequestCode());
    }

    /**
     * 설명을 버튼으로 보여주고 권한을 받기 위한 스낵바를 표시
     */
    public void showPermissionSnack(final Activity activity, final String permissionName, boolean autoDetailView, IJoypleResultCallback<JoyplePermissionInfo> permissionCallback) {
        // A duration of -1 selects the predefined LENGTH_SHORT in the private overload.
        showPermissionSnack(activity, permissionName, autoDetailView, Snackbar.SnackbarDuration.LENGTH_SHORT, -1, permissionCallback);
    }

    /**
     * 설명을 버튼으로 보여주고 권한을 받기 위한 스낵바를 duration 시간동안 표시
     *
     * @param activity
     * @param permissionName
     * @param duration
     * @param permissionCallback
     */
    public void showPermissionSnack(final Activity activity, final String permissionName, boolean autoDetailView, long duration, IJoypleResultCallback<JoyplePermissionInfo> permissionCallback) {
        // The caller's duration is used unless it is -1, in which case LENGTH_INDEFINITE applies
        // and the snackbar stays until dismissed.
        showPermissionSnack(activity, permissionName, autoDetailView, Snackbar.SnackbarDuration.LENGTH_INDEFINITE, duration, permissionCallback);
    }

    private void showPermissionSnack(final Activity activity, final String permissionName, boolean autoDetailView, Snackbar.SnackbarDuration snackbarDuration, long duration, IJoypleResultCallback<JoyplePermissionInfo> permissionCallback) {

        // The name is cut to its last segment before lookup, for example
        // "android.permission.CAMERA" becomes "CAMERA".
        RuntimePermission runtimePermission = RuntimePermission.getRuntimePermissions(getPermissionName(permissionName));
        // Starts from NONE; checkPermissionSnack may change it to PERMISSION_NOT_EXIST.
        runtimePermission.setPermissionStatus(PermissionStatus.NONE);

        // Each failing check sends its own callback, so this method just returns.
        if (!checkPermissionSnack(activity, permissionCallback, runtimePermission)) {
            return;
        }

        // Storage permissions get the storage-specific localized text; every other permission gets
        // the account description string.
        String snackBarStr = PermissionUtils.IsStoragePermission(runtimePermission.getPermission()) ? LanguageDataAdapter.GetInstance().getLocalizeString("permission_writestore_simple_desc") : LanguageDataAdapter.GetInstance().getLocalizeString("permission_account_simple_desc");

        // The action label is the localized detail text. Clicking it is handled by the listener
        // attached in setSnackListener.
        final Snackbar snack = Snackbar.with(activity)
                .text(snackBarStr)
                .type(SnackbarType.MULTI_LINE)
                .actionLabel(LanguageDataAdapter.GetInstance().getLocalizeString("permission_detail"))
                .actionColor(Color.RED);

        // Listeners are attached before the snackbar is shown, so both a dismissal and an action
        // click are reported.
        setSnackListener(activity, snack, runtimePermission, autoDetailView, permissionCallback);

        if (duration == -1) {       // duration 이 -1 인 경우 사전에 정의된 스낵바 시간을 사용
            snack.duration(snackbarDuration);
        } else {
            // The long is narrowed to int, so values outside the int range do not keep their
            // value.
            snack.duration((int) duration);
        }

        // Showing is posted to the UI thread, so this method may be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SnackbarManager.show(snack);
            }
        });
    }

    /**
     * 특정 권한 상세 설명 창을 보이게 한다.
     *
     * @param activity       권한을 요청한 Activity
     * @param permissionName 권한 이름
     */
    public void showDetailPermissionView(Activity activity, String permissionName, boolean enableChoice, IJoypleResultCallback<JoyplePermissionInfo> permissionCallback) {

        // The name is passed unchanged, as in requestPermission.
        RuntimePermission runtimePermission = RuntimePermission.getRuntimePermissions(permissionName);

        RequestPermission requestPermission = new RequestPermission(activity, runtimePermission, permissionCallback);

        // sendPermissionCallback ignores a null callback, so this path needs no null check of its
        // own.
        if (!requestPermission.isExist()) {
            sendPermissionCallback(PermissionStatus.PERMISSION_NOT_EXIST, JoyplePermissionExceptionType.PERMISSION_NOT_EXIST, runtimePermission.getSimplePermissionName(), requestPermission.getCallback());
            return;
        }

        // Without a description for the permission, the view is not opened and a DETAIL_NOT_OPEN
        // failure is reported.
        if (!requestPermission.getExistDesc()) {
            JoypleLogger.d(TAG + "DetailView not open" + JoyplePermissionExceptionType.NOT_DESC.getErrorMessage());
            if (permissionCallback != null) {
                sendPermissionCallback(PermissionStatus.DETAIL_NOT_OPEN, JoyplePermissionExceptionType.NOT_DESC, runtimePermission.getSimplePermissionName(), requestPermission.getCallback());
            }
            return;
        }

        // Registered so that the explanation activity's result, matched by request code, finds
        // this request and its callback.
        mRequestPermission.put(requestPermission.getRequestCode(), requestPermission);

        Bundle bundle = new Bundle();
        bundle.putInt(PERMISSION_REQUEST_KEY, requestPermission.getRequestCode());
        bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, enableChoice);
        bundle.putString(PERMISSIONS_NAME_KEY, requestPermission.getRequestPermissionWithStr());

        // Marks that the explanation view came first. A later denial passed to
        // onRequestPermissionsResult then goes straight to the settings screen when
        // IsPermissionCheck also holds.
        mPreShowDetailView = true;
        // isRequestPermission is false, so closing the view reports a DETAIL_VIEW_CLOSE success.
        showDetailPermissionView(activity, false, bundle);

    }

    /**
     * Opens the system app-details screen for this package. The request is not registered in
     * mRequestPermission; the outcome is decided on return.
     */
    public void showApplicationDetailSetting(final Activity activity, final String permissionName, final IJoypleResultCallback<JoyplePermissionInfo> permissionCallback) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The app-details screen is addressed by a "package" scheme URI built from this app's
        // package name.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);

        ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_SETTING_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Built after the return only to reach the callback; the result code from the
                // settings screen is ignored.
                RuntimePermission runtimePermission = RuntimePermission.getRuntimePermissions(permissionName);
                RequestPermission requestPermission = new RequestPermission(activity, runtimePermission, permissionCallback);

                // The outcome is the permission's grant state at return time, so granting it in
                // settings yields USER_ALLOWED.
                if (isPermissionGranted(activity, permissionName)) {
                    sendPermissionCallback(PermissionStatus.USER_ALLOWED, null, runtimePermission.getSimplePermissionName(), requestPermission.getCallback());
                } else {
                    sendPermissionCallback(PermissionStatus.USER_DENIED, JoyplePermissionExceptionType.USER_DENIED, runtimePermission.getSimplePermissionName(), requestPermission.getCallback());
                }
            }
        });
    }


    /**
     * 특정 권한 설정창이 종료되면 호출 permission callback을 하기 위한 메소드
     *
     * @param activity
     * @param reqCode
     * @param permissionName
     * @param grantResults
     */
    public void onRequestPermissionsResult(Activity activity, int reqCode, String permissionName, int grantResults) {

        // Codes that were never registered, or were already finished, are ignored without a
        // callback.
        if (mRequestPermission.containsKey(reqCode)) {

            RequestPermission requestPermission = mRequestPermission.get(reqCode);

            // Records the OS result on the request; getGrantResult below reads what was recorded.
            requestPermission.setRequestResult(permissionName, grantResults);

            // A grant reports USER_ALLOWED and ends the request.
            if (requestPermission.getGrantResult() == PackageManager.PERMISSION_GRANTED) {
                if (requestPermission.getCallback() != null) {
                    sendPermissionCallback(PermissionStatus.USER_ALLOWED, null, requestPermission.getRequestPermission().getSimplePermissionName(), requestPermission.getCallback());
                }
                mRequestPermission.remove(reqCode);

            } else {
                // The settings route needs both conditions: the explanation view was shown before
                // this request, and IsPermissionCheck holds for the request's don't-show names.
                if (mPreShowDetailView && PermissionUtils.IsPermissionCheck(activity, requestPermission.getDontShowPermissionNames())) {

                    // Cleared so the settings route is taken once per explanation view.
                    mPreShowDetailView = false;
                    // Kept in the field so the settings listener can find the request when the
                    // user returns.
                    mSettingRequestCode = reqCode;

                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);

                    ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_SETTING_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data) {
                            // If the request was already removed, the listener returns without a
                            // callback.
                            RequestPermission request = mRequestPermission.get(mSettingRequestCode);
                            if (request == null)
                                return;

                            // Removed before the callback, so the request ends whichever way the
                            // check below goes.
                            mRequestPermission.remove(mSettingRequestCode);
                            if (request.getCallback() != null) {
                                RuntimePermission runtimePermission = request.getRequestPermission();
                                // Decided by the current grant state after returning from
                                // settings, not by the result code.
                                if (isPermissionGranted(activity, runtimePermission.getSimplePermissionName())) {
                                    sendPermissionCallback(PermissionStatus.USER_ALLOWED, null, request.getRequestPermission().getSimplePermissionName(), request.getCallback());
                                } else {
                                    sendPermissionCallback(PermissionStatus.USER_DENIED, JoyplePermissionExceptionType.USER_DENIED, request.getRequestPermission().getSimplePermissionName(), request.getCallback());
                                }
                            }
                        }
                    });

                } else {
                    mPreShowDetailView = false;

                    if (mAutoOpenPermissionView && requestPermission.getExistDesc()) {  // 자동으로 상세 설명창을 띄우게 되어 있을 경우

                        // The request stays registered, so the explanation activity's result can
                        // find it by code and finish it.
                        Bundle bundle = new Bundle();
                        bundle.putInt(PERMISSION_REQUEST_KEY, requestPermission.getRequestCode());
                        bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, mEnableChoiceStr);
                        bundle.putString(PERMISSIONS_NAME_KEY, requestPermission.getRequestPermissionWithStr());
                        // Lets the explanation activity know whether the OS will still show its
                        // own dialog for this permission.
                        bundle.putBoolean(PERMISSION_ENALBE_DONT_SHOW_PERMISSION, requestPermission.isDontShowPermission());

                        // The don't-show names are saved locally before the explanation activity
                        // opens.
                        PermissionUtils.SaveLocalPermissionCheck(activity, requestPermission.getDontShowPermissionNames());
                        // isRequestPermission is true, so the result listener handles
                        // don't-ask-again and plain denial instead of reporting a closed view.
                        showDetailPermissionView(activity, true, bundle);

                    } else {

                        // Final denial: the request is removed whether or not a callback is
                        // present.
                        mRequestPermission.remove(reqCode);

                        if (requestPermission.getCallback() != null) {
                            // 사용자가 권한을 거부한 후 OS 권한 요청이 표시되지 않도록 거부 하였을 경우 (다시 묻지 않기)
                            if (requestPermission.isDontShowPermission()) {
                                sendPermissionCallback(PermissionStatus.USER_DENIED_DONT_ASK
                                        , JoyplePermissionExceptionType.USER_DENIED
                                        , requestPermission.getRequestPermission().getSimplePermissionName()
                                        , requestPermission.getCallback());
                            } else {
                                sendPermissionCallback(PermissionStatus.USER_DENIED
                                        , JoyplePermissionExceptionType.USER_DENIED
                                        , requestPermission.getRequestPermission().getSimplePermissionName()
                                        , requestPermission.getCallback());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the first bundle is used; with no bundles the activity starts without extras.
     */
    private void showDetailPermissionView(Activity activity, final boolean isRequestPermission, Bundle... bundles) {

        // If an explanation activity is already open, this call returns without opening a screen
        // or sending a callback, and the request stays registered.
        synchronized (LOCK) {
            if (mPermissionFlag) {
                return;
            }
            mPermissionFlag = true;
        }

        try {
            // The activity class is resolved by name at run time.
            Intent intent = new Intent(activity, Class.forName(PERMISSION_ACTIVITY));
            if (bundles != null && bundles.length != 0) {
                intent.putExtras(bundles[0]);
            }

            ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    // Cleared before the checks below, so an early return still allows the next
                    // explanation view to open.
                    mPermissionFlag = false;

                    // With no result data, no callback is sent and the request stays in
                    // mRequestPermission.
                    if (data == null)
                        return;

                    if (data.getExtras() == null)
                        return;

                    Bundle reqBundle = data.getExtras();
                    // A missing key gives -1, and the containsKey check below then skips the
                    // callback.
                    int requestCode = reqBundle.getInt(JoyplePermissionService.PERMISSION_REQUEST_KEY, -1);

                    if (mRequestPermission.containsKey(requestCode)) {
                        RequestPermission requestPermission = mRequestPermission.get(requestCode);
                        if (requestPermission == null) {
                            return;
                        }

                        if (requestPermission.getCallback() != null) {
                            // True when the view was opened after an OS denial, and false when it
                            // was opened directly through the public showDetailPermissionView.
                            if (isRequestPermission) {
                                // 다시 묻지 않기 상태인 경우 설정창으로 이동한다.
                                if (requestPermission.isDontShowPermission()) {
                                    mSettingRequestCode = requestCode;
                                    mPreShowDetailView = false;

                                    // When the explanation activity returns result code 1, the
                                    // request ends with USER_DENIED_DONT_ASK and settings are not
                                    // opened; any other code continues to the settings screen.
                                    if (resultCode == 1) {
                                        mRequestPermission.remove(requestCode);
                                        sendPermissionCallback(PermissionStatus.USER_DENIED_DONT_ASK
                                                , JoyplePermissionExceptionType.USER_DENIED
                                                , requestPermission.getRequestPermission().getSimplePermissionName()
                                                , requestPermission.getCallback());
                                        return;
                                    }

                                    // The don't-show names are saved locally before the settings
                                    // screen opens.
                                    PermissionUtils.SaveLocalPermissionCheck(activity, requestPermission.getDontShowPermissionNames());

                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                    intent.setData(uri);

                                    ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_SETTING_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
                                        @Override
                                        public void onActivityResult(int resultCode, Intent data) {

                                            // The request is found again through
                                            // mSettingRequestCode, as in
                                            // onRequestPermissionsResult's settings route.
                                            RequestPermission request = mRequestPermission.get(mSettingRequestCode);
                                            if (request == null)
                                                return;

                                            mRequestPermission.remove(mSettingRequestCode);

                                            if (request.getCallback() != null) {
                                                RuntimePermission runtimePermission = request.getRequestPermission();
                                                if (isPermissionGranted(activity, runtimePermission.getSimplePermissionName())) {
                                                    sendPermissionCallback(PermissionStatus.USER_ALLOWED, null, request.getRequestPermission().getSimplePermissionName(), request.getCallback());
                                                } else {
                                                    // Still not granted after settings is reported here
                                                    // as USER_DENIED_DONT_ASK, while the settings route
                                                    // in onRequestPermissionsResult reports USER_DENIED.
                                                    sendPermissionCallback(PermissionStatus.USER_DENIED_DONT_ASK, JoyplePermissionExceptionType.USER_DENIED, request.getRequestPermission().getSimplePermissionName(), request.getCallback());
                                                }
                                            }
                                        }
                                    });
                                } else {
                                    // Without the don't-ask-again state the view's close is a
                                    // plain denial, and no settings screen is offered.
                                    mRequestPermission.remove(requestCode);
                                    sendPermissionCallback(PermissionStatus.USER_DENIED
                                            , JoyplePermissionExceptionType.USER_DENIED
                                            , requestPermission.getRequestPermission().getSimplePermissionName()
                                            , requestPermission.getCallback());
                                }
                            }
                            // 설명창에서만 호출 하였을 경우.
                            else {
                                // A view opened directly ends with a DETAIL_VIEW_CLOSE success,
                                // whatever the result code.
                                mRequestPermission.remove(requestCode);
                                sendPermissionCallback(PermissionStatus.DETAIL_VIEW_CLOSE, null, requestPermission.getRequestPermission().getSimplePermissionName(), requestPermission.getCallback());
                            }
                        }
                    }
                }
            });
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 특정 권한 요청 후 사용자의 선택 결과를 callback 한다.<br>
     *
     * @param permissionStatus
     * @param permissionException
     * @param permissionName
     * @param permissionCallback
     */
    public void sendPermissionCallback(PermissionStatus permissionStatus, JoyplePermissionExceptionType permissionException, String permissionName, IJoypleResultCallback<JoyplePermissionInfo> permissionCallback) {

        // A caller that gave no callback gets no result.
        if (permissionCallback == null) {
            return;
        }

        // 사용자가 허용했거나 상세 설명창/스낵바가 닫혔을 경우 성공 결과를 전달한다.
        if (permissionStatus == PermissionStatus.USER_ALLOWED || permissionStatus == PermissionStatus.DETAIL_VIEW_CLOSE || permissionStatus.equals(PermissionStatus.SNACKBAR_DETAIL) || permissionStatus == PermissionStatus.SNACKBAR_DISMISSED) {
            // These four statuses are sent as success. Every other status is a failure and needs a
            // non-null permissionException for its code and message.
            permissionCallback.onResult(JoypleResult.GetSuccessResult(new JoyplePermissionInfo(permissionStatus, permissionName)));
        } else {
            // The status and name are carried in the result on failure as well, so callers can
            // tell the failure cases apart.
            permissionCallback.onResult(JoypleResult.GetFailResult(new JoyplePermissionInfo(permissionStatus, permissionName), permissionException.getErrorCode(), permissionException.getErrorMessage()));
        }
    }


    /**
     * 스낵바는 딜레이가 있기 때문에
     * EventListener를 동해 상태값을 확인하는 도중
     * 스낵바를 강제로 해제 했을시 발생하는 일을 작업한다.
     */
    private void setSnackListener(final Activity activity, Snackbar snack, final RuntimePermission runtimePermission, boolean enableChoiceStr, final IJoypleResultCallback<JoyplePermissionInfo> permissionCallback) {
        // Only onDismissed acts; the show, shown and dismiss events do nothing.
        snack.eventListener(new EventListener() {
            @Override
            public void onShow(Snackbar snackbar) {

            }

            @Override
            public void onShown(Snackbar snackbar) {

            }

            @Override
            public void onDismiss(Snackbar snackbar) {

            }

            @Override
            public void onDismissed(Snackbar snackbar) {
                // A dismissal that follows an action click consumes the flag and sends nothing, so
                // the click's own result is the only callback.
                if (mSnackBarDetailClick) {
                    mSnackBarDetailClick = false;
                    return;
                }

                // A dismissal without a click is reported as a SNACKBAR_DISMISSED success.
                if (permissionCallback != null) {
                    sendPermissionCallback(PermissionStatus.SNACKBAR_DISMISSED, null, runtimePermission.getSimplePermissionName(), permissionCallback);
                }
            }
        });

        snack.actionListener(new ActionClickListener() {
            @Override
            public void onActionClicked(Snackbar snackbar) {
                JoypleLogger.v(TAG, "Snackbar autoOpenPermissionView " + mAutoOpenPermissionView);

                // Set before branching, so the next dismissal is silenced on both branches.
                mSnackBarDetailClick = true;
                // With automatic opening off, the click only reports a SNACKBAR_DETAIL success,
                // and the caller decides what to show.
                if (!mAutoOpenPermissionView) {
                    if (permissionCallback != null) {
                        sendPermissionCallback(PermissionStatus.SNACKBAR_DETAIL, null, runtimePermission.getSimplePermissionName(), permissionCallback);
                    }
                } else {

                    // A new request is registered, so the explanation activity's result can be
                    // matched to it by code.
                    RequestPermission requestPermission = new RequestPermission(activity, runtimePermission, permissionCallback);
                    mRequestPermission.put(requestPermission.getRequestCode(), requestPermission);

                    Bundle bundle = new Bundle();
                    bundle.putInt(PERMISSION_REQUEST_KEY, requestPermission.getRequestCode());
                    // enableChoiceStr is the autoDetailView given to showPermissionSnack, not the
                    // shared mEnableChoiceStr field.
                    bundle.putBoolean(PERMISSION_ENABLE_CHOICE_KEY, enableChoiceStr);
                    bundle.putString(PERMISSIONS_NAME_KEY, requestPermission.getRequestPermissionWithStr());

                    // Same guard as the private showDetailPermissionView: if an explanation
                    // activity is already open, the click opens nothing.
                    synchronized (LOCK) {
                        if (mPermissionFlag) {
                            return;
                        }

                        mPermissionFlag = true;
                    }

                    try {
                        Intent intent = new Intent(activity, Class.forName(PERMISSION_ACTIVITY));
                        intent.putExtras(bundle);

                        ActivityResultHelper.startActivityForResult(activity, UI_PERMISSION_REQUEST_CODE, intent, new ActivityResultHelper.ActivityResultListener() {
                            @Override
                            public void onActivityResult(int resultCode, Intent data) {
                                // Cleared first, so a missing result still allows the next
                                // explanation view.
                                mPermissionFlag = false;

                                if (data == null)
                                    return;

                                if (data.getExtras() == null)
                                    return;

                                Bundle reqBundle = data.getExtras();
                                int requestCode = reqBundle.getInt(JoyplePermissionService.PERMISSION_REQUEST_KEY, -1);

                                if (mRequestPermission.containsKey(requestCode)) {
                                    RequestPermission requestPermission = mRequestPermission.get(requestCode);
                                    if (requestPermission == null) {
                                        return;
                                    }

                                    // The request is removed and DETAIL_VIEW_CLOSE is reported,
                                    // whatever the result code or grant state.
                                    mRequestPermission.remove(requestCode);
                                    if (permissionCallback != null) {
                                        sendPermissionCallback(PermissionStatus.DETAIL_VIEW_CLOSE, null, requestPermission.getRequestPermission().getSimplePermissionName(), permissionCallback);
                                    }
                                }
                            }
                        });

                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 권한을 요청하기 위한 조건을 체크한다.<br>
     *
     * @param activity           권한을 요청하는 Activity
     * @param runtimePermission            권한 이름
     * @param permissionCallback 권한 요청 후 결과를 반환받을 Callback
     * @return boolean 권한을 요청할 수 있는 모든 조건이 true 라면 true 반환, 그렇지 않으면 false 반환
     */
    private boolean checkRequestPermission(Activity activity, RuntimePermission runtimePermission, RequestPermission requestPermission, final IJoypleResultCallback<JoyplePermissionInfo> permissionCallback) {
        // The checks run in order (activity, permission requested by the package, already
        // granted), and the first failure sends its callback and returns false.
        if (activity == null) {
            if (permissionCallback != null) {
                sendPermissionCallback(PermissionStatus.NOT_OPEND, JoyplePermissionExceptionType.ACTIVITY_NULL, runtimePermission.getSimplePermissionName(), permissionCallback);
            }
            return false;
        }

        // A permission that is not requested by the package is reported as NOT_OPEND with
        // PERMISSION_NOT_EXIST.
        if (!requestPermission.isExist()) {
            if (permissionCallback != null) {
                sendPermissionCallback(PermissionStatus.NOT_OPEND, JoyplePermissionExceptionType.PERMISSION_NOT_EXIST, runtimePermission.getSimplePermissionName(), permissionCallback);
            }
            return false;
        }

        // An already granted permission is reported as a USER_ALLOWED success without showing the
        // OS dialog.
        if (requestPermission.isAllowed()) {
            if (permissionCallback != null) {
                sendPermissionCallback(PermissionStatus.USER_ALLOWED, null, runtimePermission.getSimplePermissionName(), permissionCallback);
            }
            return false;
        }

        return true;
    }


    /**
     * 권한 요청 시 스낵바 생성 여부 조건 체크
     * @param activity
     * @param permissionCallback
     * @param runtimePermission
     * @return
     */
    private boolean checkPermissionSnack(final Activity activity, final IJoypleResultCallback<JoyplePermissionInfo> permissionCallback, RuntimePermission runtimePermission) {
        // The checks run in order (activity, manifest entry, description, already granted), and
        // each failure is logged and reported through the callback.
        if (activity == null) {
            JoypleLogger.d(TAG + JoyplePermissionExceptionType.ACTIVITY_NULL.getErrorMessage());
            if (permissionCallback != null) {
                sendPermissionCallback(PermissionStatus.NOT_OPEND, JoyplePermissionExceptionType.ACTIVITY_NULL, runtimePermission.getSimplePermissionName(), permissionCallback);
            }
            return false;
        }

        // The manifest check uses isExistPermission with an exact string match, instead of
        // RequestPermission.isExist as the other entry paths do.
        if (!isExistPermission(activity, runtimePermission.getPermissionName())) {
            JoypleLogger.d(TAG + runtimePermission.getPermissionName() + " " + JoyplePermissionExceptionType.PERMISSION_NOT_EXIST.getErrorMessage());

            runtimePermission.setPermissionStatus(PermissionStatus.PERMISSION_NOT_EXIST);
            if (permissionCallback != null) {
                sendPermissionCallback(PermissionStatus.PERMISSION_NOT_EXIST, JoyplePermissionExceptionType.PERMISSION_NOT_EXIST, runtimePermission.getSimplePermissionName(), permissionCallback);
            }
            return false;
        }

        // Without a description the snackbar has nothing to show, so a SNACKBAR_NOT_OPEN failure
        // is reported.
        if (!PermissionUtils.ExistDescription(runtimePermission.getPermission())) {
            JoypleLogger.d(TAG + runtimePermission.getPermissionName() + " " + JoyplePermissionExceptionType.NOT_DESC.getErrorMessage());
            if (permissionCallback != null) {
                sendPermissionCallback(PermissionStatus.SNACKBAR_NOT_OPEN, JoyplePermissionExceptionType.NOT_DESC, runtimePermission.getSimplePermissionName(), permissionCallback);
            }
            return false;
        }

        // Already granted is a failure here (SNACKBAR_ALREADY_PERMISSION), while requestPermission
        // reports the same state as a USER_ALLOWED success.
        if (isPermissionGranted(activity, runtimePermission.getPermissionName())) {
            JoypleLogger.d(TAG + runtimePermission.getPermissionName() + " " + JoyplePermissionExceptionType.SNACKBAR_ALREADY_PERMISSION.getErrorMessage());
            if (permissionCallback != null) {
                sendPermissionCallback(PermissionStatus.SNACKBAR_NOT_OPEN, JoyplePermissionExceptionType.SNACKBAR_ALREADY_PERMISSION, runtimePermission.getSimplePermissionName(), permissionCallback);
            }
            return false;
        }

        return true;
    }

    /**
     * Returns the text after the last dot: "android.permission.CAMERA" gives "CAMERA", a name
     * without a dot is returned whole (lastIndexOf gives -1, so the start is 0), and a null name
     * throws NullPointerException.
     */
    private String getPermissionName(String permissionName) {
        return permissionName.substring(permissionName.lastIndexOf(".") + 1, permissionName.length());
    }
}
