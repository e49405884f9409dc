/*
 * Builds and posts one notification per JoyplePushMessage. It makes sure the joyple_push channel
 * exists, picks icons from the drawable names saved in JoypleSharedPreferenceManager, and sets
 * priority and lock-screen visibility from the display type. It also attaches a launch intent for
 * the app. Remote and local pushes differ only in the notification ID, which decides whether a new
 * notification replaces an older one. One instance is created through the holder class on the
 * first GetInstance call.
 */
package com.galvano.platform.message.internal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.message.model.JoyplePushMessage;

/**
 * Shows a push message (remote or local) as a notification. The small icon is the main icon and
 * the large icon the second icon saved by JoypleMessageService.SetNotificationIconStyle; without a
 * saved main icon the SDK's own push icon is used.
 */
public class JoypleNotificationHandler {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleNotificationHandler.class);

    public static final String CHANNEL_ID = "joyple_push";
    private static final String DEFAULT_ICON_NAME = "joyple_push_icon";

    public static JoypleNotificationHandler GetInstance() {
        return NotificationHandlerHolder.INSTANCE;
    }

    private static final class NotificationHandlerHolder {
        static final JoypleNotificationHandler INSTANCE = new JoypleNotificationHandler();
    }

    public void onReceive(Context context, JoyplePushMessage joyplePushMessage) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            JoypleLogger.d(TAG + "NotificationManager is null");
            return;
        }

        // 오레오 이상은 채널이 있어야 알림이 표시된다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel takes the app's label as its name. Creating a channel whose ID already
            // exists keeps the user's settings for it, so running this for every message does not
            // reset them.
            CharSequence channelName = context.getApplicationInfo().loadLabel(context.getPackageManager());
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        String title = joyplePushMessage.getTitle();
        String message = joyplePushMessage.getMessage();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(getSmallIcon(context))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        // getDrawableId returns 0 for an empty or unknown name, so no large icon is set in that
        // case.
        int largeIcon = getDrawableId(context, JoypleSharedPreferenceManager.getNotificationIconNamePause(context));
        if (largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
        }

        // display_type 1 : 잠금 화면에서도 내용까지 표시한다.
        if (joyplePushMessage.getDisplayType() == JoyplePushMessage.DISPLAY_TYPE_NO_LOCK) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        }

        // A local push reuses its event ID, so the same event posts over its earlier notification.
        // A remote push uses the low 31 bits of the clock, which keeps the ID non-negative; for
        // example, 0x1_8000_0005 ms gives 5.
        int notificationId = joyplePushMessage.isLocalPush() ? joyplePushMessage.getLocalPushEventId()
                : (int) (System.currentTimeMillis() & 0x7FFFFFFF);

        // 알림을 누르면 게임을 연다.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            // FLAG_IMMUTABLE exists from API 23 and is required when targeting API 31 or higher.
            // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent that has the same request
            // code.
            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT :
                    PendingIntent.FLAG_UPDATE_CURRENT;
            // Using the notification ID as the request code keeps each notification's
            // PendingIntent apart. Without a launch intent the notification is still posted, but
            // tapping it opens nothing.
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId, launchIntent, flag));
        }

        Notification notification = builder.build();
        notificationManager.notify(notificationId, notification);

        JoypleLogger.d(TAG + "Notification shown : " + notificationId + ", " + title);
    }

    private int getSmallIcon(Context context) {
        int icon = getDrawableId(context, JoypleSharedPreferenceManager.getNotificationIconName(context));
        // Falls back to the drawable named joyple_push_icon; if that is missing too, the result
        // stays 0.
        if (icon == 0) {
            icon = getDrawableId(context, DEFAULT_ICON_NAME);
        }
        return icon;
    }

    private int getDrawableId(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        // getIdentifier searches the app's own package and returns 0 when it has no drawable by
        // that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
