/*
 * Walks JoyplePermissionService.requestPermission through the system dialog as Robolectric fakes
 * it. Each test launches GameActivity, asks for a permission by short or full name, and answers
 * the dialog with the answer helper. It then reads the statuses collected in GameActivity.Results.
 * The cases are a grant, a permission already granted, one not known to the app, two denials
 * ending in don't-ask-again, and a described permission whose denials route through the detail
 * screen and the app settings.
 */
package com.galvano.platform.common.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;

import com.galvano.platform.common.core.JR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class JoyplePermissionRequestTest {

    /**
     * Full Android names; the service accepts these and short forms such as "CAMERA" alike.
     */
    private static final String CAMERA = "android.permission.CAMERA";
    private static final String PHONE = "android.permission.READ_PHONE_STATE";

    private final JoyplePermissionService service = JoyplePermissionService.GetInstance();

    /** Android's answer to the system dialog: the grant state changes, then the activity is told. */
    private static void answer(GameActivity activity, boolean grant) {
        // Answers the most recent request. The grant state is changed before the callback, so any
        // check the service makes while handling the result sees the new state.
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
        // Rationale is switched on here to check that the query gives the same answer for both
        // name forms.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(service.shouldShowRequestPermissionRationale(activity, "CAMERA")
                && service.shouldShowRequestPermissionRationale(activity, CAMERA));

        GameActivity.Results results = new GameActivity.Results();
        service.requestPermission(activity, "CAMERA", false, results);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is the one defined for CAMERA in RuntimePermission.Permission, and only
        // the full name goes to Android.
        assertEquals(RuntimePermission.Permission.CAMERA.getRequestCode(), request.requestCode);
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        answer(activity, true);
        assertEquals(1, results.list.size());
        assertTrue(results.list.get(0).isSuccess());
        assertEquals(PermissionStatus.USER_ALLOWED, results.last());
        // The result reports the short name exactly as it was passed in.
        assertEquals("CAMERA", results.list.get(0).getContent().getPermissionName());
        assertTrue(service.isPermissionGranted(activity, "CAMERA") && service.isPermissionGranted(activity, CAMERA));

        // Already granted: allowed at once, no new system dialog
        service.requestPermission(activity, CAMERA, false, results);
        assertEquals(PermissionStatus.USER_ALLOWED, results.last());
        // assertSame proves no new PermissionsRequest was recorded.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void undeclaredPermissionIsNotAsked() throws Exception {
        GameActivity activity = GameActivity.launch();
        GameActivity.Results results = new GameActivity.Results();
        // The service fails at once with NOT_OPEND and the PERMISSION_NOT_EXIST code and never
        // asks Android.
        service.requestPermission(activity, "READ_CONTACTS", false, results);
        assertEquals(PermissionStatus.NOT_OPEND, results.last());
        assertEquals(JoyplePermissionException.JoyplePermissionExceptionType.PERMISSION_NOT_EXIST.getErrorCode(), results.lastError());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void denialThenDenialWithoutRationaleIsDontAsk() throws Exception {
        GameActivity activity = GameActivity.launch();
        GameActivity.Results results = new GameActivity.Results();
        service.requestPermission(activity, "CAMERA", false, results);
        answer(activity, false);
        assertFalse(results.list.get(0).isSuccess());
        assertEquals(PermissionStatus.USER_DENIED, results.last());
        // A first denial fails the result with -604 and USER_DENIED.
        assertEquals(-604, results.lastError());

        // No rationale after a denial: the user chose "don't ask again"
        service.requestPermission(activity, "CAMERA", false, results);
        answer(activity, false);
        assertEquals(2, results.list.size());
        assertEquals(PermissionStatus.USER_DENIED_DONT_ASK, results.last());
        // no description: only the system dialogs were started, no detail screen
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
    }

    @Test
    public void denialOfADescribedPermissionOpensTheDetailScreenFirst() throws Exception {
        GameActivity activity = GameActivity.launch();
        GameActivity.Results results = new GameActivity.Results();
        // With the flag true and a described permission, the denial is not reported at once: the
        // list stays empty until the detail screen closes.
        service.requestPermission(activity, "READ_PHONE_STATE", true, results);
        answer(activity, false);
        assertTrue(results.list.isEmpty());

        Activity screen = activity.detailScreen();
        // The screen receives the full permission name in the "permissions_name_key" extra.
        assertEquals(PHONE, screen.getIntent().getStringExtra("permissions_name_key"));
        activity.press(screen, "btn_permission_next");
        assertTrue(screen.isFinishing());
        // Pressing the button finishes the screen, and only then is the denial reported.
        assertEquals(PermissionStatus.USER_DENIED, results.last());

        // Denied again without rationale: the screen offers the settings, which grant it
        service.requestPermission(activity, "READ_PHONE_STATE", true, results);
        // On the second denial without rationale the same screen labels its button "Settings".
        // Pressing it starts the app settings for a result instead of reporting, so the list still
        // holds one result.
        answer(activity, false);
        screen = activity.detailScreen();
        assertEquals("Settings", ((Button) screen.findViewById(JR.id("btn_permission_next"))).getText().toString());
        activity.press(screen, "btn_permission_next");
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(1, results.list.size());

        // Granting in settings and returning with RESULT_CANCELED makes the service report
        // USER_ALLOWED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHONE);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(2, results.list.size());
        assertEquals(PermissionStatus.USER_ALLOWED, results.last());
    }
}
