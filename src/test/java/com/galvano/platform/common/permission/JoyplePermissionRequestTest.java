package com.galvano.platform.common.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;

import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.permission.ui.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class JoyplePermissionRequestTest {

    private static final String CAMERA = "android.permission.CAMERA";
    private static final String PHONE = "android.permission.READ_PHONE_STATE";

    private final JoyplePermissionService service = JoyplePermissionService.GetInstance();

    /** Android's answer to the system dialog: the grant state changes, then the activity is told. */
    private static void answer(GameActivity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void gameChecksAndRequestsAPermission() throws Exception {
        GameActivity activity = GameActivity.launch();
        assertFalse(service.isPermissionGranted(activity, "CAMERA"));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(service.shouldShowRequestPermissionRationale(activity, "CAMERA"));
        assertTrue(service.shouldShowRequestPermissionRationale(activity, CAMERA));

        GameActivity.Results results = new GameActivity.Results();
        service.requestPermission(activity, "CAMERA", false, results);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RuntimePermission.Permission.CAMERA.getRequestCode(), request.requestCode);
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        assertTrue(results.list.isEmpty());

        answer(activity, true);
        assertEquals(1, results.list.size());
        assertTrue(results.list.get(0).isSuccess());
        assertEquals(PermissionStatus.USER_ALLOWED, results.last());
        assertEquals("CAMERA", results.list.get(0).getContent().getPermissionName());
        assertTrue(service.isPermissionGranted(activity, "CAMERA"));
        assertTrue(service.isPermissionGranted(activity, CAMERA));

        // Already granted: allowed at once, no new system dialog
        shadowOf(activity).resetLastRequestedPermission();
        service.requestPermission(activity, CAMERA, false, results);
        assertEquals(PermissionStatus.USER_ALLOWED, results.last());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void undeclaredPermissionIsNotAsked() throws Exception {
        GameActivity activity = GameActivity.launch();
        GameActivity.Results results = new GameActivity.Results();
        service.requestPermission(activity, "READ_CONTACTS", false, results);
        assertEquals(PermissionStatus.NOT_OPEND, results.last());
        assertEquals(JoyplePermissionException.JoyplePermissionExceptionType.PERMISSION_NOT_EXIST.getErrorCode(), results.lastError());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        service.requestPermission(null, "CAMERA", false, results);
        assertEquals(PermissionStatus.NOT_OPEND, results.last());
        assertEquals(-601, results.lastError());
    }

    @Test
    public void denialThenDenialWithoutRationaleIsDontAsk() throws Exception {
        GameActivity activity = GameActivity.launch();
        GameActivity.Results results = new GameActivity.Results();
        service.requestPermission(activity, "CAMERA", false, results);
        answer(activity, false);
        assertFalse(results.list.get(0).isSuccess());
        assertEquals(PermissionStatus.USER_DENIED, results.last());
        assertEquals(-604, results.lastError());

        // No rationale after a denial: the user chose "don't ask again"
        service.requestPermission(activity, "CAMERA", false, results);
        answer(activity, false);
        assertEquals(2, results.list.size());
        assertEquals(PermissionStatus.USER_DENIED_DONT_ASK, results.last());
        // no description: no detail screen was opened
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void denialOfADescribedPermissionOpensTheDetailScreenFirst() throws Exception {
        GameActivity activity = GameActivity.launch();
        GameActivity.Results results = new GameActivity.Results();
        service.requestPermission(activity, "READ_PHONE_STATE", true, results);
        answer(activity, false);
        assertTrue(results.list.isEmpty());

        ShadowActivity.IntentForResult detail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PermissionActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals(PHONE, detail.intent.getStringExtra("permissions_name_key"));
        Activity screen = Robolectric.buildActivity(PermissionActivity.class, detail.intent).setup().get();
        screen.findViewById(JR.id("btn_permission_next")).performClick();
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(detail.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(PermissionStatus.USER_DENIED, results.last());

        // Denied again without rationale: the screen offers the settings, which grant it
        service.requestPermission(activity, "READ_PHONE_STATE", true, results);
        answer(activity, false);
        detail = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(detail.intent.getBooleanExtra(JoyplePermissionService.PERMISSION_ENALBE_DONT_SHOW_PERMISSION, false));
        screen = Robolectric.buildActivity(PermissionActivity.class, detail.intent).setup().get();
        assertEquals("Settings", ((Button) screen.findViewById(JR.id("btn_permission_next"))).getText().toString());
        screen.findViewById(JR.id("btn_permission_next")).performClick();
        shadowOf(activity).receiveResult(detail.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(1, results.list.size());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(2, results.list.size());
        assertEquals(PermissionStatus.USER_ALLOWED, results.last());
    }
}
