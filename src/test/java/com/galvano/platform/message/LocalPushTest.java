/*
 * Exercises JoypleMessageService local pushes against Robolectric's alarm and notification
 * shadows, and checks that JoypleFirebaseMessagingService turns an incoming message into a
 * notification. A push with the immediate flag is posted at once. Otherwise an RTC_WAKEUP alarm is
 * set for the delay in seconds, and the push id is kept in JoypleSharedPreferenceManager until the
 * alarm fires or is cancelled. After an alarm fires, PushTestSupport.idle must run before the
 * notification exists.
 */
package com.galvano.platform.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.galvano.platform.TestSupport;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.message.internal.JoypleFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;

/** Job 23: local pushes (at once, by alarm, cancelled) and a received push shown as a notification. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

    private final JoypleMessageService service = JoypleMessageService.GetInstance();
    private Activity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.startSdk(activity);
        // Both shadows read the state the service leaves on the real system services.
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void localPushShowsAtOnceOrWhenItsAlarmFiresAndCanBeCancelled() throws Exception {
        // Names the resources for the small and large icons; the large one is checked on
        // notification 7.
        service.SetNotificationIconStyle(activity, "joyple_push_icon", "img_galvano_permission_readphone");
        service.SendLocalPush(activity, 7, true, 0, "Now", "Shown at once");
        assertShown(7, "Now", "Shown at once");
        assertNotNull(notifications.getNotification(7).getLargeIcon());
        // An immediate push sets no alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        long before = System.currentTimeMillis();
        service.SendLocalPush(activity, 8, false, 60, "Later", "Shown by the alarm");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The delay is in seconds: 60 gives a trigger 60,000 ms after sending, bounded by the
        // clock read before and after the call.
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60_000);
        assertNull(notifications.getNotification(8));

        alarms.fireAlarm(alarm);
        // The alarm's broadcast is handled on the looper, so idle before checking.
        PushTestSupport.idle();
        assertShown(8, "Later", "Shown by the alarm");
        // A push whose alarm has fired is removed from the stored ids.
        assertEquals(Collections.emptyList(), JoypleSharedPreferenceManager.getLocalPushEventIDs(activity));

        service.SendLocalPush(activity, 9, false, 30, "A", "a");
        service.SendLocalPush(activity, 10, false, 40, "B", "b");
        service.SendLocalPush(activity, 11, false, 50, "C", "c");
        // Cancelling 9 of three scheduled pushes leaves 2 alarms and the ids [10, 11] in send
        // order.
        service.CancelLocalPush(activity, 9);
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(Arrays.asList(10, 11), JoypleSharedPreferenceManager.getLocalPushEventIDs(activity));

        service.CancelAlllocalPush(activity);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(JoypleSharedPreferenceManager.getLocalPushEventIDs(activity).isEmpty());
    }

    /** A device where this app may not set exact alarms: setExact throws there. */
    @Implements(AlarmManager.class)
    public static class NoExactAlarms extends ShadowAlarmManager {
        /**
         * Because setExact throws here, the test below shows that SendLocalPush still leaves an
         * alarm scheduled by some other alarm call.
         */
        @Implementation
        protected void setExact(int type, long triggerAtTime, PendingIntent operation) {
            throw new SecurityException("exact alarms are not permitted");
        }
    }

    @Test
    @Config(shadows = NoExactAlarms.class)
    public void withoutExactAlarmsALocalPushStillShowsByItsAlarm() {
        service.SendLocalPush(activity, 12, false, 60, "Later", "Shown by an inexact alarm");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarms.fireAlarm(alarm);
        PushTestSupport.idle();
        assertShown(12, "Later", "Shown by an inexact alarm");
    }

    @Test
    public void aPushReceivedByTheMessagingServiceIsShown() {
        // Builds the messaging event the service receives, with title, body and display_type
        // extras; startCommand hands it to the service directly.
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("title", "Event").putExtra("body", "Double rewards today").putExtra("display_type", "1");
        Robolectric.buildService(JoypleFirebaseMessagingService.class, message).create().startCommand(0, 1);

        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double rewards today", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification must have public visibility and be posted to a channel that exists on
        // the manager.
        assertEquals(Notification.VISIBILITY_PUBLIC, notification.visibility);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
    }

    private void assertShown(int id, String title, String body) {
        Notification notification = notifications.getNotification(id);
        assertNotNull(notification);
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(body, notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
