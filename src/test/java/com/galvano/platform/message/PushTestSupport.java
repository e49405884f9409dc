/*
 * Resets shared push state between tests using reflection. freshService takes the
 * JoypleMessageService singleton and blanks its receiver flag, token, sender id and receiver, then
 * empties FirebaseApp's static app map so no app from an earlier test survives. idle drains the
 * main looper so posted token work runs.
 */
package com.galvano.platform.message;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Field;
import java.util.Map;

/** Puts the push singleton and the process's Firebase apps back to a fresh start between tests. */
final class PushTestSupport {

    private PushTestSupport() {
    }

    static JoypleMessageService freshService() throws Exception {
        JoypleMessageService service = JoypleMessageService.GetInstance();
        set(service, "mbReceiverRegistered", false);
        set(service, "mRegistrationId", "");
        set(service, "mFcmSenderId", "");
        set(service, "mReceiver", null);
        Field apps = FirebaseApp.class.getDeclaredField("APPS");
        apps.setAccessible(true);
        ((Map<?, ?>) apps.get(null)).clear();
        return service;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // The field is looked up on JoypleMessageService itself, so set only reaches fields
        // declared in that class.
        Field field = JoypleMessageService.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
