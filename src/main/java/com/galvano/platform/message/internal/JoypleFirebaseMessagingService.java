/*
 * Turns an FCM data message into a bundle of strings, parses it as a JoyplePushMessage and posts
 * it through JoypleNotificationHandler. A refreshed token goes to
 * RegistrationResultReceiver.deliverRegistrationId.
 */
package com.galvano.platform.message.internal;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.message.JoypleMessageService;
import com.galvano.platform.message.model.JoyplePushMessage;

import java.util.Map;

/**
 * The SDK's FCM service (declared in the manifest for com.google.firebase.MESSAGING_EVENT with the
 * app's package as category, which JoypleMessageService checks before starting FCM). A received
 * message is shown through JoypleNotificationHandler; a new token goes to JoypleMessageService's
 * receiver.
 */
public class JoypleFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleFirebaseMessagingService.class);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bundle bundle = new Bundle();
        // Only the data map is copied, so the notification part of a RemoteMessage is never read;
        // every value stays a string, which JoyplePushMessage.readInt parses for display_type and
        // local_push_event_id.
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        JoyplePushMessage joyplePushMessage = new JoyplePushMessage(this, bundle);
        JoypleNotificationHandler.GetInstance().onReceive(this, joyplePushMessage);
    }

    @Override
    public void onNewToken(String token) {
        JoypleLogger.d(TAG + "FCM new token : " + token);
        // Delivery is dropped when JoypleMessageService has no receiver yet.
        RegistrationResultReceiver.deliverRegistrationId(token);
    }
}
