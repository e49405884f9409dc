/*
 * A ResultReceiver that JoypleMessageService hands out through GetReceiver. The FCM service and
 * the ADM receiver call deliverRegistrationId, which sends through that receiver. onReceiveResult
 * then passes the code and bundle to the IRegistrationReceiver set by setReceiver.
 */
package com.galvano.platform.message.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.message.JoypleMessageService;

/**
 * Carries a registration result (FCM token or ADM registration ID) from the messaging service or
 * receiver that gets it back to the listener set with setReceiver.
 */
public class RegistrationResultReceiver extends ResultReceiver {
    private static final String TAG = JoypleUtil.GetClassTagName(RegistrationResultReceiver.class);

    private IRegistrationReceiver mReceiver;

    public interface IRegistrationReceiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    /**
     * With a non-null handler, onReceiveResult runs on that handler's thread; with null, it runs
     * on the thread that calls send.
     */
    public RegistrationResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(IRegistrationReceiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results sent before setReceiver is called, or after it is given null, are dropped.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }

    /**
     * Hands a new registration ID (FCM token or ADM registration ID) to JoypleMessageService's
     * receiver: code 1 when it is null or empty, otherwise RESULT_OK with the ID under
     * PROPERTY_REG_ID. Does nothing when the push service has no receiver yet.
     */
    static void deliverRegistrationId(String registrationId) {
        RegistrationResultReceiver receiver = JoypleMessageService.GetInstance().GetReceiver();
        if (receiver == null) {
            JoypleLogger.d(TAG + "Push service is not initialized");
            return;
        }

        // 1 : null or empty
        if (TextUtils.isEmpty(registrationId)) {
            // Code 1 comes with a null bundle, so a listener must check the code before reading
            // PROPERTY_REG_ID.
            receiver.send(1, null);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(JoypleMessageService.PROPERTY_REG_ID, registrationId);
        receiver.send(Activity.RESULT_OK, bundle);
    }
}
