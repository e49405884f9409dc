package com.galvano.platform.message.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.message.JoypleMessageService;
import com.galvano.platform.message.model.JoyplePushMessage;

/**
 * The SDK's ADM receiver (declared in the manifest for com.amazon.device.messaging.intent.RECEIVE
 * and REGISTRATION with the app's package as category, which JoypleMessageService checks before
 * starting ADM). A registration ID goes to JoypleMessageService's receiver; a message is shown
 * through JoypleNotificationHandler.
 */
public class JoypleADMReceiver extends BroadcastReceiver {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleADMReceiver.class);

    public static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.amazon.device.messaging.intent.RECEIVE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String registrationId = intent.getStringExtra(JoypleMessageService.PROPERTY_REG_ID);
            JoypleLogger.d(TAG + "ADM registration : " + registrationId);

            RegistrationResultReceiver receiver = JoypleMessageService.GetInstance().GetReceiver();
            if (receiver == null) {
                JoypleLogger.d(TAG + "Push service is not initialized");
                return;
            }

            // 1 : null or empty
            if (TextUtils.isEmpty(registrationId)) {
                receiver.send(1, null);
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString(JoypleMessageService.PROPERTY_REG_ID, registrationId);
            receiver.send(Activity.RESULT_OK, bundle);
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            JoyplePushMessage joyplePushMessage = new JoyplePushMessage(context, intent.getExtras());
            JoypleNotificationHandler.GetInstance().onReceive(context, joyplePushMessage);
        }
    }
}
