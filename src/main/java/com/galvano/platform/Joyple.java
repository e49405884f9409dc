package com.galvano.platform;

import android.app.Activity;

import com.galvano.platform.common.permission.JoyplePermissionService;

/**
 * Static entry points of the SDK for game code.
 */
public class Joyple {

    /**
     * Android runtime permissions, handed on to JoyplePermissionService.
     */
    public static class AndroidPermission {

        public static boolean IsPermissionGranted(Activity activity, String permissionName) {
            return JoyplePermissionService.GetInstance().isPermissionGranted(activity, permissionName);
        }

        public static boolean ShouldShowRequestPermissionRationale(Activity activity, String permissionName) {
            return JoyplePermissionService.GetInstance().shouldShowRequestPermissionRationale(activity, permissionName);
        }
    }
}
