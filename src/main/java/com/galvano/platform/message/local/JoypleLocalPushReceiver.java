/*
 * Runs when a local push alarm fires. The intent extras become a JoyplePushMessage, and
 * JoypleNotificationHandler posts it under its event ID. The event ID is then removed from the
 * list saved by JoypleSharedPreferenceManager.
 */
package com.galvano.platform.message.local;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.message.internal.JoypleNotificationHandler;
import com.galvano.platform.message.model.JoyplePushMessage;

/**
 * Target of the local push alarm set by JoypleMessageService.SendLocalPush: shows the message
 * carried in the extras and forgets its event ID, since the alarm has fired.
 */
public class JoypleLocalPushReceiver extends BroadcastReceiver {
    private static final String TAG = JoypleUtil.GetClassTagName(JoypleLocalPushReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        JoyplePushMessage joyplePushMessage = new JoyplePushMessage(context, intent.getExtras());
        JoypleLogger.d(TAG + "Local push received : " + joyplePushMessage.getLocalPushEventId());

        JoypleNotificationHandler.GetInstance().onReceive(context, joyplePushMessage);

        // An intent without a non-negative local_push_event_id is still posted, but it has no
        // saved ID to remove, so this step is skipped.
        if (joyplePushMessage.isLocalPush()) {
            JoypleSharedPreferenceManager.removeLocalPushEventID(context, joyplePushMessage.getLocalPushEventId());
        }
    }
}
