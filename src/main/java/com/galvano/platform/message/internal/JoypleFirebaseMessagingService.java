package com.galvano.platform.message.internal;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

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
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        JoyplePushMessage joyplePushMessage = new JoyplePushMessage(this, bundle);
        JoypleNotificationHandler.GetInstance().onReceive(this, joyplePushMessage);
    }

    @Override
    public void onNewToken(String token) {
        JoypleLogger.d(TAG + "FCM new token : " + token);

        RegistrationResultReceiver receiver = JoypleMessageService.GetInstance().GetReceiver();
        if (receiver == null) {
            JoypleLogger.d(TAG + "Push service is not initialized");
            return;
        }

        // 1 : null or empty
        if (TextUtils.isEmpty(token)) {
            receiver.send(1, null);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(JoypleMessageService.PROPERTY_REG_ID, token);
        receiver.send(Activity.RESULT_OK, bundle);
    }
}
