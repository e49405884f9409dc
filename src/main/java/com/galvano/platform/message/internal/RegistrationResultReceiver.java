package com.galvano.platform.message.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries a registration result (FCM token or ADM registration ID) from the messaging service or
 * receiver that gets it back to the listener set with setReceiver.
 */
public class RegistrationResultReceiver extends ResultReceiver {

    private IRegistrationReceiver mReceiver;

    public interface IRegistrationReceiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public RegistrationResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(IRegistrationReceiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
