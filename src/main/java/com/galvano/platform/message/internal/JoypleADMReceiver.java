/*
 * Handles the two ADM broadcasts: a registration broadcast's ID is passed to
 * RegistrationResultReceiver.deliverRegistrationId, and a message broadcast's extras are parsed
 * into a JoyplePushMessage and posted by JoypleNotificationHandler. Any other action is ignored.
 */
package com.galvano.platform.message.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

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
            // The ID is read under JoypleMessageService.PROPERTY_REG_ID; a missing extra gives
            // null, which deliverRegistrationId reports as code 1.
            String registrationId = intent.getStringExtra(JoypleMessageService.PROPERTY_REG_ID);
            JoypleLogger.d(TAG + "ADM registration : " + registrationId);
            RegistrationResultReceiver.deliverRegistrationId(registrationId);
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            // The extras may be null; JoyplePushMessage then uses its defaults, so a notification
            // with empty title and text and the default display type is still posted.
            JoyplePushMessage joyplePushMessage = new JoyplePushMessage(context, intent.getExtras());
            JoypleNotificationHandler.GetInstance().onReceive(context, joyplePushMessage);
        }
    }
}
