/*
 * Singleton that the Unity host activity calls from its lifecycle callbacks. Pause and resume
 * reach JoypleBillingService, and destroy stops that service. Activity results go to
 * ActivityResultHelper, and permission results go to JoyplePermissionService. The instance is
 * built by the holder class on the first GetInstance call.
 */
package com.galvano.platform.unity.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvano.platform.billing.JoypleBillingService;
import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.JoyplePermissionService;
import com.galvano.platform.common.utils.JoypleUtil;
import com.unity3d.player.UnityPlayer;

/**
 * Receives the Unity host activity's lifecycle and results and passes them to the SDK services.
 */
public class CommonPlugin {
    private static final String TAG = JoypleUtil.GetClassTagName(CommonPlugin.class);

    private static final class CommonPluginHolder {
        static final CommonPlugin INSTANCE = new CommonPlugin();
    }

    public static CommonPlugin GetInstance() {
        return CommonPluginHolder.INSTANCE;
    }

    public void onCreate(Bundle savedInstanceState) {
        JoypleLogger.d(TAG + "onCreate()");
    }

    public void onPause() {
        JoypleBillingService.GetInstance().onPause();
    }

    public void onResume(Activity activity) {
        JoypleBillingService.GetInstance().onResume();
    }

    public void onDestroy() {
        JoypleLogger.d(TAG + "onDestroy()");
        // Because the service is stopped here, a later init connects to the store again instead of
        // answering at once.
        JoypleBillingService.GetInstance().stopService();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = ActivityResultHelper.handleOnActivityResult(requestCode, resultCode, data);
        // The handled flag is only logged; nothing else here depends on it.
        JoypleLogger.d(TAG + "onActivityResult() handled : %s", handled);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each permission goes on its own, with its full name, to the permission service.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            JoyplePermissionService.GetInstance().onRequestPermissionsResult(UnityPlayer.currentActivity, requestCode, permissions[i], grantResults[i]);
        }
    }
}
