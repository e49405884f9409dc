/*
 * Stands in for a game's activity in the permission tests. launch starts the SDK in English with
 * the detail view set to open automatically. detailScreen and press replay by hand the
 * startActivityForResult round trip that Android would perform for the detail screen. Results
 * records every callback the SDK makes, so tests can inspect the latest status or error.
 */
package com.galvano.platform.common.permission;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.TestSupport;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.ActivityResultHelper;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.permission.ui.PermissionActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * A game's activity as the SDK expects it: it hands activity results and each permission result
 * (full name) on to the SDK.
 */
public class GameActivity extends Activity {

    static GameActivity launch() throws Exception {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        TestSupport.startSdk(activity);
        // English is forced so tests can compare button labels such as "Settings" literally.
        JoypleGameInfoManager.GetInstance().setJoypleLanguage("en");
        JoyplePermissionService.GetInstance().setAutoOpenPermissionView(true);
        return activity;
    }

    /**
     * The intent of the launched detail screen, kept so press can return its result against the
     * same request.
     */
    private Intent mDetailIntent;

    /** Runs the detail screen the SDK started for a result. */
    Activity detailScreen() {
        // Takes the pending startActivityForResult entry off Robolectric's queue. Call this once
        // per screen, after the SDK has started it.
        mDetailIntent = shadowOf(this).getNextStartedActivityForResult().intent;
        assertEquals(PermissionActivity.class.getName(), mDetailIntent.getComponent().getClassName());
        return Robolectric.buildActivity(PermissionActivity.class, mDetailIntent).setup().get();
    }

    /** Presses a button of the detail screen and hands its result back as Android does. */
    void press(Activity screen, String buttonId) {
        screen.findViewById(com.galvano.platform.common.core.JR.id(buttonId)).performClick();
        // Robolectric does not deliver a finished screen's result by itself. receiveResult feeds
        // its result code and intent into onActivityResult here.
        shadowOf(this).receiveResult(mDetailIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ActivityResultHelper.handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Android reports permissions in parallel arrays; each entry is forwarded separately, so
        // the service sees one permission and one grant result per call.
        for (int i = 0; i < permissions.length; i++) {
            JoyplePermissionService.GetInstance().onRequestPermissionsResult(this, requestCode, permissions[i], grantResults[i]);
        }
    }

    /** Collects the results the SDK hands to the game. */
    static class Results implements IJoypleResultCallback<JoyplePermissionInfo> {
        final List<JoypleResult<JoyplePermissionInfo>> list = new ArrayList<>();

        @Override
        public void onResult(JoypleResult<JoyplePermissionInfo> result) {
            list.add(result);
        }

        PermissionStatus last() {
            // Expects at least one recorded result with content; on an empty list this throws.
            return list.get(list.size() - 1).getContent().getPermissionStatus();
        }

        int lastError() {
            return list.get(list.size() - 1).getErrorCode();
        }
    }
}
