/*
 * Each constant pairs the number the server sends with the ActivityInfo orientation to request,
 * and FindByJoypleScreenValue finds the pair by that number.
 */
package com.galvano.platform.common.internal;

import android.content.pm.ActivityInfo;

/**
 * Screen orientations as the server names them (webview_rotation, helpdesk_webview_rotation).
 */
public enum eJoypleScreenOrientation {
    AUTO(0, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED),
    PORTRAIT(1, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT),
    LANDSCAPE(2, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    private final int mJoypleScreenValue;
    private final int mAndroidScreenValue;

    eJoypleScreenOrientation(int joypleScreenValue, int androidScreenValue) {
        this.mJoypleScreenValue = joypleScreenValue;
        this.mAndroidScreenValue = androidScreenValue;
    }

    /**
     * The SENSOR_ values let the screen flip between the two directions of the chosen orientation;
     * AUTO asks for no fixed orientation.
     */
    public int getAndroidScreenValue() {
        return mAndroidScreenValue;
    }

    /**
     * The orientation for a server value; AUTO for a missing (0) or unknown one.
     */
    public static eJoypleScreenOrientation FindByJoypleScreenValue(int value) {
        // 2 gives LANDSCAPE; 7 matches no constant and gives AUTO.
        for (eJoypleScreenOrientation orientation : values()) {
            if (orientation.mJoypleScreenValue == value) {
                return orientation;
            }
        }
        return AUTO;
    }
}
