/*
 * Unity's host activity, extended to forward lifecycle, activity-result and permission events to
 * CommonPlugin and BillingPlugin, and to keep the screen on only while the activity is in the
 * foreground.
 */
package com.galvano.platform.unity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.unity.plugin.BillingPlugin;
import com.galvano.platform.unity.plugin.CommonPlugin;
import com.unity3d.player.UnityPlayerActivity;

public class JoypleUnityActivity extends UnityPlayerActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleUnityActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonPlugin.GetInstance().onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls return the newest one, not the
        // launch intent.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keep-screen-on is cleared on pause and set again on resume, so it holds only while the
        // game is visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        CommonPlugin.GetInstance().onPause();
        JoypleLogger.d(TAG + ", %s", "onPause()");
    }

    @Override
    public void onResume() {
        // Any exception from resume handling, including the plugin's, is printed and not rethrown,
        // so the activity goes on.
        try {
            super.onResume();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            CommonPlugin.GetInstance().onResume(this);
            JoypleLogger.d(TAG + ", %s", "onResume()");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy () {
        // The plugin is torn down before Unity's own destroy runs.
        CommonPlugin.GetInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JoypleLogger.d(TAG + ", %s", "onActivityResult()");

        // Billing sees each result first; CommonPlugin gets it only when BillingPlugin returns
        // false, so one result is not handled twice.
        if(!BillingPlugin.onActivityResult(requestCode, resultCode, data)){
            CommonPlugin.GetInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results go only to CommonPlugin.
        CommonPlugin.GetInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
