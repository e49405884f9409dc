/*
 * Robolectric tests that drive JoyplePermissionService.showPermissionSnack against a launched
 * GameActivity and inspect the Snackbar it adds to the activity's content view. Each test shows a
 * snack and idles the main looper so posted view work runs. It then finds the bar through bar()
 * and checks its text, its action, its timeout or swipe dismissal, and the PermissionStatus values
 * collected in a GameActivity.Results. The last test covers the calls that refuse to show a snack:
 * each reports a status with an error code and leaves no bar behind.
 */
package com.galvano.platform.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvano.platform.common.database.LanguageDataAdapter;
import com.galvano.platform.common.permission.snackbar.Snackbar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JoyplePermissionSnackTest {

    private final JoyplePermissionService service = JoyplePermissionService.GetInstance();

    /**
     * Scans only the direct children of android.R.id.content and returns the first Snackbar, or
     * null when none is attached. The tests rely on that null to show that a snack has been
     * removed.
     */
    private static Snackbar bar(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof Snackbar) {
                return (Snackbar) content.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void snackShowsTheTextAndItsDetailAction() throws Exception {
        GameActivity activity = GameActivity.launch();
        // Turns the service's auto-open setting off, and the call below also passes false.
        // Clicking the detail action then only reports SNACKBAR_DETAIL instead of opening a
        // screen, unlike the auto-open test further down.
        service.setAutoOpenPermissionView(false);
        GameActivity.Results results = new GameActivity.Results();
        // The full android.permission name is used here and the short form elsewhere; the service
        // is expected to accept both.
        service.showPermissionSnack(activity, "android.permission.WRITE_EXTERNAL_STORAGE", false, results);
        // Runs the work the service posted to the main thread, so the bar is in the view tree
        // before bar() looks for it.
        shadowOf(Looper.getMainLooper()).idle();

        Snackbar snack = bar(activity);
        // Child 0 of the bar is the message and child 1 the action, as these casts assume.
        TextView text = (TextView) snack.getChildAt(0);
        TextView action = (TextView) snack.getChildAt(1);
        assertEquals(LanguageDataAdapter.GetInstance().getLocalizeString("permission_writestore_simple_desc"), text.getText().toString());
        assertEquals(LanguageDataAdapter.GetInstance().getLocalizeString("permission_detail"), action.getText().toString());
        assertEquals(Color.RED, action.getCurrentTextColor());

        // The click must remove the bar at once, with no looper idle, and must report exactly one
        // result: a success whose status is SNACKBAR_DETAIL.
        action.performClick();
        assertNull(bar(activity));
        assertEquals(1, results.list.size());
        assertEquals(PermissionStatus.SNACKBAR_DETAIL, results.last());
        assertTrue(results.list.get(0).isSuccess());
    }

    @Test
    public void snackTimesOutOrIsReplacedAsDismissed() throws Exception {
        GameActivity activity = GameActivity.launch();
        GameActivity.Results first = new GameActivity.Results();
        GameActivity.Results second = new GameActivity.Results();
        // Shown with no duration argument; the second call below passes 3000 ms explicitly.
        service.showPermissionSnack(activity, "READ_PHONE_STATE", false, first);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LanguageDataAdapter.GetInstance().getLocalizeString("permission_account_simple_desc"),
                ((TextView) bar(activity).getChildAt(0)).getText().toString());

        // Showing a second snack replaces the first one. The first snack's results are told
        // SNACKBAR_DISMISSED synchronously, before any idling.
        service.showPermissionSnack(activity, "READ_PHONE_STATE", false, 3000, second);
        assertEquals(PermissionStatus.SNACKBAR_DISMISSED, first.last());
        // A touch that the system cancels after a second starts the 3 s over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = SystemClock.uptimeMillis();
        // DOWN then CANCEL at (10,10), dispatched one second into the 3 s. The timeout must
        // restart from the cancel, so the bar is still up at 1 + 2.9 = 3.9 s and gone by 4.1 s.
        // Without the restart it would have ended at 3 s.
        bar(activity).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        bar(activity).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        // At 2.9 s after the cancel, nothing has been reported yet.
        assertTrue(second.list.isEmpty());
        // The extra 200 ms crosses the restarted 3 s mark, so the bar goes and exactly one
        // SNACKBAR_DISMISSED arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(bar(activity));
        assertEquals(1, second.list.size());
        assertEquals(PermissionStatus.SNACKBAR_DISMISSED, second.last());
    }

    @Test
    public void swipeDismissesAnIndefiniteSnack() throws Exception {
        GameActivity activity = GameActivity.launch();
        GameActivity.Results results = new GameActivity.Results();
        // A duration of -1 is expected to mean no timeout: five minutes of idling must leave the
        // bar in place.
        service.showPermissionSnack(activity, "READ_PHONE_STATE", false, -1, results);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Snackbar snack = bar(activity);
        // A positive width shows layout has run, so the swipe distances below are real pixel
        // values.
        assertTrue(snack.getWidth() > 0);

        long t = SystemClock.uptimeMillis();
        float y = snack.getHeight() / 2f;
        snack.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // A horizontal drag at mid-height to 40% and then 80% of the width over 300 ms. That
        // distance is expected to be enough for the bar to dismiss itself on UP.
        snack.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, snack.getWidth() * 0.4f, y, 0));
        snack.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, snack.getWidth() * 0.8f, y, 0));
        snack.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, snack.getWidth() * 0.8f, y, 0));
        // The extra second lets the dismissal finish before the bar is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(bar(activity));
        assertEquals(PermissionStatus.SNACKBAR_DISMISSED, results.last());
    }

    @Test
    public void detailActionOpensTheDetailScreenWhenAutoOpenIsOn() throws Exception {
        GameActivity activity = GameActivity.launch();
        GameActivity.Results results = new GameActivity.Results();
        service.showPermissionSnack(activity, "READ_EXTERNAL_STORAGE", true, results);
        shadowOf(Looper.getMainLooper()).idle();
        // With auto-open on, the detail click opens the detail screen and reports nothing yet.
        bar(activity).getChildAt(1).performClick();
        assertTrue(results.list.isEmpty());

        // The result DETAIL_VIEW_CLOSE only arrives when the detail screen's top exit button is
        // pressed.
        activity.press(activity.detailScreen(), "btn_permission_top_exit");
        assertEquals(1, results.list.size());
        assertEquals(PermissionStatus.DETAIL_VIEW_CLOSE, results.last());
    }

    @Test
    public void snackIsNotShownWithoutDescriptionDeclarationOrNeed() throws Exception {
        GameActivity activity = GameActivity.launch();
        GameActivity.Results results = new GameActivity.Results();
        // The three refusals below follow the test name in order: no description, no declaration,
        // no need. The same Results object is reused, and last() and lastError() read its newest
        // entry.
        service.showPermissionSnack(activity, "CAMERA", false, results);
        assertEquals(PermissionStatus.SNACKBAR_NOT_OPEN, results.last());
        assertEquals(-605, results.lastError());

        service.showPermissionSnack(activity, "READ_MEDIA_VIDEO", false, results);
        assertEquals(PermissionStatus.PERMISSION_NOT_EXIST, results.last());
        assertEquals(-603, results.lastError());

        // Granting READ_PHONE_STATE removes the need for the snack, so a permission that showed a
        // bar in the tests above is now refused with -606.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        service.showPermissionSnack(activity, "READ_PHONE_STATE", false, results);
        assertEquals(PermissionStatus.SNACKBAR_NOT_OPEN, results.last());
        assertEquals(-606, results.lastError());
        // Idling after the refusals confirms that nothing posted later adds a bar.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(bar(activity));
    }
}
