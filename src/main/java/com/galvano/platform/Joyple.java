package com.galvano.platform;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Static entry points of the SDK for game code.
 */
public class Joyple {

    /**
     * Android apps running on PC (Google Play Games on PC): the PC build reports this system
     * feature.
     */
    public static class GooglePC {

        public static boolean IsGooglePC(Activity activity) {
            PackageManager pm = activity.getPackageManager();
            return pm.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
        }
    }
}
