/*
 * Runs the JoypleMessageService calls for push status, ad push status, token registration and
 * message sending, checked against what PlatformServer, PushEndpoints and CommonEndpoints record.
 * setUp starts the SDK, builds a user key from the game value it returns, and logs that user in by
 * calling JoypleSession.storeSession reflectively with tokens that CommonEndpoints issues.
 * tearDown logs out with an empty key. Every callback-style call goes through call, which collects
 * its result with TestSupport.await. The toast checks also depend on the country code kept on the
 * JoypleGameInfoManager singleton.
 */
package com.galvano.platform.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.galvano.platform.TestSupport;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.TokenManager;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.message.model.AdPushInfo;
import com.galvano.platform.message.model.PushStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import platformserver.CommonEndpoints;
import platformserver.PlatformServer;
import platformserver.PushEndpoints;

/** Job 22: push status, ad push status and sending a message, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushStatusTest {

    private final JoypleMessageService service = JoypleMessageService.GetInstance();
    private Activity activity;
    private String game;
    private String userKey;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The user key embeds the game value, and the server records for this user are looked up
        // by game and userKey.
        game = String.valueOf(TestSupport.startSdk(activity));
        userKey = "user-" + game;
        login(userKey);
    }

    @After
    public void tearDown() throws Exception {
        login("");
    }

    @Test
    public void pushStatusIsKeptPerUserAndMessagesReachRegisteredUsers() throws Exception {
        // The calls without a key act on the logged-in user: the status is turned off, then read
        // back as off.
        assertTrue(this.<Void>call(cb -> service.RequestUpdatePushStatus(PushStatus.PUSH_OFF, cb)).isSuccess());
        assertEquals(PushStatus.PUSH_OFF, this.<PushStatus>call(cb -> service.RequestPushStatus(cb)).getContent());

        // UpdatePushStatusWithLogout takes the key explicitly and leaves the status reading
        // PUSH_ON.
        assertTrue(this.<Void>call(cb -> service.UpdatePushStatusWithLogout(userKey, cb)).isSuccess());
        assertEquals(PushStatus.PUSH_ON, this.<PushStatus>call(cb -> service.RequestPushStatus(userKey, cb)).getContent());

        // A message goes to the token registered for the user, so registration comes first; the
        // last entry of PushEndpoints.SENT is the one this send produced.
        assertTrue(this.<Void>call(cb -> service.RequestRegisterPushToken(activity, userKey, "token-a", cb)).isSuccess());
        assertTrue(this.<Void>call(cb -> service.RequestSendMessage(userKey, "Hello", "Body", cb)).isSuccess());
        PushEndpoints.SentMessage sent = PushEndpoints.SENT.get(PushEndpoints.SENT.size() - 1);
        assertEquals("token-a", sent.token);
        assertEquals("Hello", sent.title);

        assertTrue(this.<Void>call(cb -> service.UpdatePushStatus(userKey, PushStatus.PUSH_OFF, cb)).isSuccess());
        // After the off update, the server record for this game and user holds 2.
        assertEquals(2, PushEndpoints.user(game, userKey).status);
    }

    @Test
    public void adPushStatusComesBackWithItsChangeTimeAndAKoreanToastInKorea() throws Exception {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM operator is set before the update, and the toast is then expected in Korean.
        shadowOf(telephony).setSimOperator("45005");
        // Seconds, like the returned changed time, so the check brackets it between two clock
        // reads.
        long before = System.currentTimeMillis() / 1000L;

        JoypleResult<AdPushInfo> result = call(cb -> service.UpdateAdPushStatus(activity, true, PushStatus.PUSH_OFF, cb));
        long changed = result.getContent().getChangedTime();
        assertTrue(changed >= before && changed <= System.currentTimeMillis() / 1000L);
        // Only the start of the toast text is fixed, so startsWith is used.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("광고성 정보 알림에 대해 수신 거부하셨습니다."));

        // The general push status follows (fire and forget).
        PushEndpoints.PushUser user = PushEndpoints.user(game, userKey);
        // The general status is updated by a separate request with no callback, so this polls
        // until the server record reaches 2.
        TestSupport.waitUntil(() -> user.status == 2);

        // The regular update is fire and forget as well, so this polls for its recorded call and
        // then checks that it sent status on.
        service.UpdateAdPushStatusByRegularly();
        TestSupport.waitUntil(() -> "regularly".equals(lastAdCall().param("location_type")));
        assertEquals("on", lastAdCall().param("status"));
    }

    @Test
    public void outsideKoreaNoToast_andAnExpiredTokenFailsWithTheServerError() throws Exception {
        // The game info singleton keeps the server country of earlier tests in this process.
        Field country = JoypleGameInfoManager.class.getDeclaredField("mCountryCode");
        country.setAccessible(true);
        country.set(JoypleGameInfoManager.GetInstance(), "US");
        assertTrue(this.<AdPushInfo>call(cb -> service.UpdateAdPushStatus(activity, true, PushStatus.PUSH_ON, cb)).isSuccess());
        // Idle first so that a toast posted to the looper would be seen.
        PushTestSupport.idle();
        assertNull(ShadowToast.getLatestToast());

        // Expiring the current access token on the server side makes the next call fail with the
        // server's error, -4.
        CommonEndpoints.expireAccessToken(TokenManager.getInstance().getAccessToken());
        JoypleResult<AdPushInfo> expired = call(cb -> service.UpdateAdPushStatus(activity, true, PushStatus.PUSH_ON, cb));
        assertFalse(expired.isSuccess());
        assertEquals(-4, expired.getErrorCode());
    }

    @Test
    public void withoutALoggedInUserTheUserCallsFailAtOnce() throws Exception {
        // With an empty user key each call fails at once; the results are read with get, without
        // await, and all three hold -500.
        login("");
        AtomicReference<JoypleResult<Void>> update = new AtomicReference<>();
        service.RequestUpdatePushStatus(PushStatus.PUSH_ON, update::set);
        AtomicReference<JoypleResult<PushStatus>> status = new AtomicReference<>();
        service.RequestPushStatus(status::set);
        AtomicReference<JoypleResult<AdPushInfo>> ad = new AtomicReference<>();
        service.UpdateAdPushStatus(activity, false, PushStatus.PUSH_ON, ad::set);

        assertEquals(-500, update.get().getErrorCode());
        assertEquals(-500, status.get().getErrorCode());
        assertEquals(-500, ad.get().getErrorCode());
    }

    /**
     * Lets each service call be written as a lambda that takes the callback.
     */
    private interface Request<T> {
        void send(com.galvano.platform.common.core.IJoypleResultCallback<T> callback);
    }

    private <T> JoypleResult<T> call(Request<T> request) throws Exception {
        AtomicReference<JoypleResult<T>> result = new AtomicReference<>();
        request.send(result::set);
        return TestSupport.await(result);
    }

    private static PlatformServer.Call lastAdCall() {
        return PlatformServer.lastCall("/push/ad/status/update");
    }

    /** Logs a user in as sign-in does: the session keeps the user key and its server tokens. */
    private static void login(String userKey) throws Exception {
        // An empty key stores empty tokens, which is how tearDown and the no-user test log out;
        // any other key gets tokens that CommonEndpoints issues for it.
        JSONObject tokens = userKey.isEmpty() ? new JSONObject().put("access_token", "").put("refresh_token", "")
                : CommonEndpoints.issueTokens(userKey);
        // storeSession is private and static, hence setAccessible and a null receiver on invoke.
        Method store = JoypleSession.class.getDeclaredMethod("storeSession", String.class, String.class, String.class);
        store.setAccessible(true);
        store.invoke(null, userKey, tokens.getString("access_token"), tokens.getString("refresh_token"));
    }
}
