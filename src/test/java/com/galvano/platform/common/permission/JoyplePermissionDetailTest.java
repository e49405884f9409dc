/*
 * Covers the permission detail screen and the app-settings shortcut of JoyplePermissionService.
 * One test opens the detail view for READ_PHONE_STATE, checks every text against
 * LanguageDataAdapter and the picture against its drawable, follows the settings link, then closes
 * the screen through GameActivity.press. Another shows that a permission without a description
 * never opens a screen. The last opens the system app settings for CAMERA and shows that the grant
 * state on return decides the reported status.
 */
package com.galvano.platform.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.database.LanguageDataAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JoyplePermissionDetailTest {

    private final JoyplePermissionService service = JoyplePermissionService.GetInstance();

    /**
     * Reads a TextView's current text, looking up the view by resource name through JR.
     */
    private static String text(Activity screen, String id) {
        return ((TextView) screen.findViewById(JR.id(id))).getText().toString();
    }

    private static String local(String key) {
        return LanguageDataAdapter.GetInstance().getLocalizeString(key);
    }

    /**
     * Identifies the picture by the resource id its background drawable was created from, as
     * recorded by Robolectric.
     */
    private static int picture(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(JR.id("img_detail_permission"))).getBackground()).getCreatedFromResId();
    }

    @Test
    public void detailScreenExplainsThePermissionAndCloses() throws Exception {
        GameActivity activity = GameActivity.launch();
        GameActivity.Results results = new GameActivity.Results();
        // The permission is given by its short name. The callback receives a single result when
        // the screen closes.
        service.showDetailPermissionView(activity, "READ_PHONE_STATE", true, results);

        Activity screen = activity.detailScreen();
        assertEquals(local("permission_readphone_title"), text(screen, "txt_title_permission"));
        assertEquals(local("permission_readphone_desc1"), text(screen, "txt_description_permission1"));
        assertEquals(local("permission_readphone_desc2"), text(screen, "txt_description_permission2"));
        assertEquals(local("permission_default_desc"), text(screen, "txt_description_permission_default_desc"));
        assertEquals(local("permission_confirm"), text(screen, "btn_permission_next"));
        assertEquals(JR.drawable("img_galvano_permission_readphone"), picture(screen));

        // The settings link opens this app's settings page
        View setting = screen.findViewById(JR.id("btn_permission_setting"));
        long t = SystemClock.uptimeMillis();
        // The settings link is tapped with a real down and up touch pair, 50 ms apart, at the same
        // point.
        setting.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        setting.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The settings page is started from the detail screen itself with a plain start, not for a
        // result.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI is "package" plus this app's package name, which targets this app's own
        // details page.
        assertEquals(Uri.fromParts("package", screen.getPackageName(), null), settings.getData());

        activity.press(screen, "btn_permission_next");
        // Exactly one result: the confirm button closes the screen and reports success with
        // DETAIL_VIEW_CLOSE.
        assertEquals(1, results.list.size());
        assertTrue(results.list.get(0).isSuccess());
        assertEquals(PermissionStatus.DETAIL_VIEW_CLOSE, results.last());
    }

    @Test
    public void noDetailScreenWithoutDescription() throws Exception {
        GameActivity activity = GameActivity.launch();
        GameActivity.Results results = new GameActivity.Results();
        service.showDetailPermissionView(activity, "CAMERA", true, results);
        assertEquals(PermissionStatus.DETAIL_NOT_OPEN, results.last());
        // CAMERA has no description, so the call reports DETAIL_NOT_OPEN with error -605 at once
        // and starts nothing.
        assertEquals(-605, results.lastError());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void applicationSettingsReportTheStateOnReturn() throws Exception {
        GameActivity activity = GameActivity.launch();
        GameActivity.Results results = new GameActivity.Results();
        service.showApplicationDetailSetting(activity, "CAMERA", results);
        // The settings page is started for a result, so the service gets control back when the
        // user returns.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
        // The page returns RESULT_CANCELED. With the permission still missing, the status is
        // USER_DENIED.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(PermissionStatus.USER_DENIED, results.last());

        service.showApplicationDetailSetting(activity, "CAMERA", results);
        settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Granting while the page is open and then returning with the same RESULT_CANCELED gives
        // USER_ALLOWED, so only the grant state decides.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(2, results.list.size());
        assertEquals(PermissionStatus.USER_ALLOWED, results.last());

        // Opened without a callback, the settings screen closes without a result.
        service.showApplicationDetailSetting(activity, "CAMERA", null);
        settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
    }
}
