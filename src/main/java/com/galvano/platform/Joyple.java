/*
 * Static entry points for game code. The permission queries pass straight to the
 * JoyplePermissionService singleton, and the PC check asks the activity's PackageManager whether
 * it reports a system feature.
 */
package com.galvano.platform;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.galvano.platform.common.permission.JoyplePermissionService;

/**
 * Static entry points of the SDK for game code.
 */
public class Joyple {

    /**
     * Android runtime permissions, handed on to JoyplePermissionService.
     */
    public static class AndroidPermission {

        /**
         * Nothing is cached: every call asks the service again for the given activity.
         */
        public static boolean IsPermissionGranted(Activity activity, String permissionName) {
            return JoyplePermissionService.GetInstance().isPermissionGranted(activity, permissionName);
        }

        public static boolean ShouldShowRequestPermissionRationale(Activity activity, String permissionName) {
            return JoyplePermissionService.GetInstance().shouldShowRequestPermissionRationale(activity, permissionName);
        }
    }

    /**
     * Android apps running on PC (Google Play Games on PC): the PC build reports this system
     * feature.
     */
    public static class GooglePC {

        /**
         * Returns false on any device whose PackageManager does not report this feature string.
         */
        public static boolean IsGooglePC(Activity activity) {
            PackageManager pm = activity.getPackageManager();
            return pm.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
        }
    }
}
