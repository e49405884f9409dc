/*
 * Process-wide singleton whose instance methods read the context from JoypleGameInfoManager, while
 * the static helpers take the context from the caller. getEntireDeviceInfo gathers build values,
 * the device id, country code, language, package and game version into one JSON object. The device
 * id comes from the Android id, with a generated UUID stored in the SDK's common preferences as a
 * fallback.
 */
package com.galvano.platform.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Device values the SDK sends to its server. The instance methods read the SDK's main context.
 */
public class DeviceUtilsManager {

    /**
     * Preferences key for the generated fallback id.
     */
    private static final String JOYPLE_DEVICE_ID = "joyple_device_id";

    private static final class DeviceUtilsManagerHolder {
        public static final DeviceUtilsManager INSTANCE = new DeviceUtilsManager();
    }

    public static DeviceUtilsManager GetInstance() {
        return DeviceUtilsManagerHolder.INSTANCE;
    }

    public String getMcc() {
        // Returns "" while no main context is set, because the static getMcc checks for null.
        return getMcc(JoypleGameInfoManager.GetInstance().getMainContext());
    }

    /**
     * A JSON text with the device, OS, app and language values, sent as the Device-Info header.
     */
    public String getEntireDeviceInfo() {
        Context context = JoypleGameInfoManager.GetInstance().getMainContext();
        JSONObject info = new JSONObject();
        try {
            info.put("os", "android");
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("sdk_int", Build.VERSION.SDK_INT);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("model", Build.MODEL);
            // Without a main context, only the Build fields are sent.
            if (context != null) {
                info.put("udid", getJoypleDeviceId(context));
                info.put("mcc", getMcc(context));
                info.put("language", getDeviceLanguage(context));
                info.put("package", context.getPackageName());
                info.put("app_version", JoypleGameInfoManager.GetInstance().getGameVer());
            }
        } catch (Exception e) {
            // org.json only throws here for non-finite numbers.
        }
        return info.toString();
    }

    /**
     * The mobile country code of the SIM's operator, or of the configuration; "" when neither
     * has one.
     */
    public static String getMcc(Context context) {
        if (context == null) {
            return "";
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM operator is the MCC followed by the MNC, so "12345" gives "123"; a missing or
        // short value falls back to the configuration.
        String operator = telephonyManager == null ? null : telephonyManager.getSimOperator();
        if (operator != null && operator.length() >= 3) {
            return operator.substring(0, 3);
        }
        int mcc = context.getResources().getConfiguration().mcc;
        // A configuration MCC of 0 means unset and gives "".
        return mcc == 0 ? "" : String.valueOf(mcc);
    }

    public static String getDeviceLanguage(Context context) {
        // Needs a non-null context and API 24 or higher for getLocales. Only the first locale's
        // language is used, lower-cased with Locale.US, for example "en".
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage().toLowerCase(Locale.US);
    }

    /**
     * The device's Android id, or a random id made once and kept in the SDK's preferences where
     * the device has none.
     */
    public static synchronized String getJoypleDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!ObjectUtils.isEmpty(androidId)) {
            return androidId;
        }
        SharedPreferences preferences = JoypleSharedPreferenceManager.getCommonPreferences(context);
        String deviceId = preferences.getString(JOYPLE_DEVICE_ID, "");
        if (ObjectUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            // apply() writes in the background, but the value is returned at once and the next
            // read sees it in memory.
            preferences.edit().putString(JOYPLE_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * True when the app's manifest requests every one of the permissions.
     */
    public static boolean isValidPermissions(Context context, List<String> permissions) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions == null) {
                // An app that requests no permissions passes only an empty list.
                return permissions.isEmpty();
            }
            // An empty list is always valid; duplicates in the list make no difference.
            return Arrays.asList(packageInfo.requestedPermissions).containsAll(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
