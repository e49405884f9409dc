/*
 * Drives JoypleMessageService through its token flow under Robolectric. Each test starts the SDK,
 * takes a reset service, then idles the main looper so asynchronous token work finishes before
 * GetRegistrationID is checked. The first test covers the FCM fetch, registration on the server
 * and token refresh; the others cover ADM on an Amazon manufacturer and waiting for a sender id.
 */
package com.galvano.platform.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.galvano.platform.TestSupport;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.message.internal.JoypleFirebaseMessagingService;
import com.galvano.platform.message.model.RegistrationID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.atomic.AtomicReference;

import platformserver.PushEndpoints;

/** Job 21: the push token (FCM, or ADM on Amazon devices) and its registration on the server. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    private Activity activity;
    private int gameCode;
    private JoypleMessageService service;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // startSdk returns the game code, which keys the server-side record checked later.
        gameCode = TestSupport.startSdk(activity);
        service = PushTestSupport.freshService();
    }

    @Test
    public void fcmTokenArrivesIsRegisteredAndIsReplacedByANewOne() throws Exception {
        service.SetFcmSenderId(activity, "sender-42");

        AtomicReference<JoypleResult<Void>> early = new AtomicReference<>();
        service.RequestRegisterPushToken(activity, "user-21", early::set);
        // Asked before the looper has run, the token is not there yet, so the request fails with
        // -500. It fails synchronously, since early is read without waiting.
        assertEquals(-500, early.get().getErrorCode());

        PushTestSupport.idle();
        RegistrationID id = service.GetRegistrationID();
        assertNotNull(id);
        assertEquals(RegistrationID.TYPE.FCM, id.getType());

        AtomicReference<JoypleResult<Void>> registered = new AtomicReference<>();
        service.RequestRegisterPushToken(activity, "user-21", registered::set);
        assertTrue(TestSupport.await(registered).isSuccess());
        // Per game code and user, the fake server keeps the token last registered, and it must
        // equal the kept FCM token.
        assertEquals(id.getRegistrationID(), PushEndpoints.user(String.valueOf(gameCode), "user-21").token);

        // A new token handed to the SDK's messaging service replaces the kept one.
        Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "refreshed-token");
        // Starting the service with an ACTION_NEW_TOKEN intent hands it a new token the way the
        // messaging runtime does; idling then lets the SDK store it.
        Robolectric.buildService(JoypleFirebaseMessagingService.class, newToken).create().startCommand(0, 1);
        PushTestSupport.idle();
        assertEquals("refreshed-token", service.GetRegistrationID().getRegistrationID());
    }

    @Test
    public void amazonDeviceRegistersWithAdmAndTheIdComesBackThroughTheReceiver() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        service.Initialize(activity);
        // Right after Initialize no id is kept; it appears only once the looper has run.
        assertNull(service.GetRegistrationID());

        PushTestSupport.idle();
        RegistrationID id = service.GetRegistrationID();
        assertNotNull(id);
        assertEquals(RegistrationID.TYPE.ADM, id.getType());
        // On an Amazon device no Firebase app is created.
        assertTrue(FirebaseApp.getApps(activity).isEmpty());
    }

    @Test
    public void withoutSenderIdNothingStartsUntilOneIsSet() throws Exception {
        service.Initialize(activity);
        PushTestSupport.idle();
        // Without a sender id, Initialize neither yields a token nor creates a Firebase app, and
        // setting one later starts the FCM fetch.
        assertNull(service.GetRegistrationID());
        assertTrue(FirebaseApp.getApps(activity).isEmpty());

        service.SetFcmSenderId(activity, "sender-7");
        PushTestSupport.idle();
        assertEquals(RegistrationID.TYPE.FCM, service.GetRegistrationID().getType());
    }
}
