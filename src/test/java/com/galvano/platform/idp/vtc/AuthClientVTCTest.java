/*
 * Checks the process-wide AuthClientVTC singleton against the JoypleGameInfoManager settings and
 * the calls PlatformServer records. setUp starts the SDK, clears the client's init fields by
 * reflection, and registers an enabled VTC provider with the policy screen required. A login opens
 * GoPlayLoginActivity, and the test sets the user's choice there as intent extras. A user id then
 * leads to an account check, the policy screen unless it is ignored or already agreed, and an
 * authorize call, leaving a user key on Profile. Link and expiry start from a logged-in session.
 */
package com.galvano.platform.idp.vtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvano.platform.TestSupport;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JoypleProxyActivity;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;
import com.goplay.gamesdk.core.GoPlayLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class AuthClientVTCTest {

    /**
     * The provider that init looks up: once it is no longer registered, init fails.
     */
    private static final IIdpAuthInfo VTC_PROVIDER = new IIdpAuthInfo() {
        public String getAuthProviderId() { return "vtc-client"; }
        public String getAuthProviderSecret() { return "vtc-secret"; }
        public AuthType getAuthType() { return AuthType.VTC; }
    };

    private final JoypleGameInfoManager info = JoypleGameInfoManager.GetInstance();
    private final AuthClientVTC vtc = AuthClientVTC.getInstance();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.startSdk(activity);
        // The client is a process-wide singleton: start each test uninitialized.
        for (String name : new String[]{"mbIsInit", "mClientId", "mClientSecret"}) {
            Field field = AuthClientVTC.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(vtc, field.getType() == boolean.class ? (Object) false : null);
        }
        info.registerAuthProviders(VTC_PROVIDER);
        info.setVTCEnabled(true);
        // The policy screen is required by default; tests that do not drive it turn this on.
        info.setIgnoreEula(false);
    }

    @Test
    public void initNeedsARegisteredAndEnabledVtcProvider() throws Exception {
        // Calling registerAuthProviders with no arguments leaves no VTC provider, which fails with
        // -500, while a registered but disabled provider fails with -699.
        info.registerAuthProviders();
        assertEquals(-500, init().getErrorCode());
        info.registerAuthProviders(VTC_PROVIDER);
        info.setVTCEnabled(false);
        assertEquals(-699, init().getErrorCode());
        info.setVTCEnabled(true);
        // On success, the content is the singleton itself.
        assertSame(vtc, init().getContent());
    }

    @Test
    public void loginRunsGoPlayAccountCheckPolicyAndAuthorize() throws Exception {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        vtc.login(activity, result::set);
        goPlayScreen(GoPlayLoginActivity.EXTRA_USER_ID, "vtc-501");
        // The first login of this user shows the policy screen before authorize.
        agreeToPolicies();
        assertTrue(TestSupport.await(result).isSuccess());

        String userKey = Profile.getLoginUserKey();
        assertFalse(userKey.isEmpty());
        // The account check sends the GoPlay id and the VTC login type, and authorize must reuse
        // the sns_access_token that the check sent.
        PlatformServer.Call check = PlatformServer.lastCall("/v2/account/check");
        assertEquals("vtc-501", check.param("id"));
        assertEquals(String.valueOf(AuthType.VTC.getLoginType()), check.param("login_type"));
        assertEquals(check.param("sns_access_token"), PlatformServer.lastCall("/v2/account/authorize").param("sns_access_token"));

        // The same GoPlay user, having agreed, gets the same user key without the policy screen.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(userKey, login("vtc-501"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void cancelOrErrorOnGoPlayEndsTheLogin() throws Exception {
        AtomicReference<JoypleResult<Void>> cancelled = new AtomicReference<>();
        vtc.login(activity, cancelled::set);
        // An intent with no extras reads as a cancel (-501), while EXTRA_ERROR reads as a failure
        // (-500), with its text passed through as the error message.
        goPlayScreen(null, null);
        assertEquals(-501, TestSupport.await(cancelled).getErrorCode());

        AtomicReference<JoypleResult<Void>> failed = new AtomicReference<>();
        vtc.login(activity, failed::set);
        goPlayScreen(GoPlayLoginActivity.EXTRA_ERROR, "network unreachable");
        assertEquals(-500, TestSupport.await(failed).getErrorCode());
        assertEquals("network unreachable", failed.get().getErrorMessage());
    }

    @Test
    public void linkServiceLinksTheGoPlayAccountToTheLoggedInUser() throws Exception {
        info.setIgnoreEula(true);
        login("vtc-601");

        AtomicReference<JoypleResult<Void>> linked = new AtomicReference<>();
        // Linking opens the GoPlay screen again for a second user while vtc-601 stays logged in.
        vtc.linkService(activity, linked::set);
        goPlayScreen(GoPlayLoginActivity.EXTRA_USER_ID, "vtc-602");
        assertTrue(TestSupport.await(linked).isSuccess());
        // The link call's service_type must be 3.
        assertEquals("3", PlatformServer.lastCall("/v2/account/link").param("service_type"));
    }

    @Test
    public void authExpiresEndsTheSessionAndTheGoPlayLogin() throws Exception {
        info.setIgnoreEula(true);
        login("vtc-701");
        AtomicReference<Intent> loggedOut = new AtomicReference<>();
        // authExpires is expected to send this local broadcast; awaiting the receiver's intent
        // gives the point at which the session can be checked.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loggedOut.set(intent);
            }
        }, new IntentFilter("com.scoin.logout.success"));

        vtc.authExpires();
        TestSupport.await(loggedOut);
        // After the broadcast, the session's user key is empty.
        assertEquals("", Profile.getLoginUserKey());
    }

    private JoypleResult<AuthClient> init() throws Exception {
        AtomicReference<JoypleResult<AuthClient>> result = new AtomicReference<>();
        vtc.init(activity, result::set);
        return TestSupport.await(result);
    }

    /** Logs a GoPlay user in (the policies already agreed or ignored) and returns the user key. */
    private String login(String goPlayUserId) throws Exception {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        vtc.login(activity, result::set);
        goPlayScreen(GoPlayLoginActivity.EXTRA_USER_ID, goPlayUserId);
        assertTrue(TestSupport.await(result).isSuccess());
        return Profile.getLoginUserKey();
    }

    /** Runs the GoPlay login screen the login opened, with what the user did there. */
    private void goPlayScreen(String extra, String value) {
        // The login starts its screen through the main looper; idling lets it show up among the
        // started activities.
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(activity).getNextStartedActivity();
        assertEquals(GoPlayLoginActivity.class.getName(), screen.getComponent().getClassName());
        // Extras are added only when given, so a null extra leaves the intent bare, which the
        // login takes as a cancel. The user name is derived from the value, such as Player
        // vtc-501.
        if (extra != null) {
            screen.putExtra(extra, value);
            screen.putExtra(GoPlayLoginActivity.EXTRA_USER_NAME, "Player " + value);
        }
        // Only create is driven, and that is enough for the login callback to receive the screen's
        // outcome.
        Robolectric.buildActivity(GoPlayLoginActivity.class, screen).create();
    }

    /** Waits for the policy screen (opened through the proxy) and closes it, agreeing. */
    private void agreeToPolicies() throws Exception {
        AtomicReference<Intent> next = new AtomicReference<>();
        // The policy screen opens some time after the account check, so this polls; updateAndGet
        // keeps the first intent seen, because getNextStartedActivity removes it from the queue.
        TestSupport.waitUntil(() -> next.updateAndGet(i -> i != null ? i : shadowOf(activity).getNextStartedActivity()) != null);
        Intent started = next.get();
        assertEquals(JoypleProxyActivity.class.getName(), started.getComponent().getClassName());
        // The proxy starts the policy activity for result, and that started intent is used to
        // build it.
        Activity proxy = Robolectric.buildActivity(JoypleProxyActivity.class, started).setup().get();
        ShadowActivity.IntentForResult target = shadowOf(proxy).getNextStartedActivityForResult();
        Activity policy = Robolectric.buildActivity(JoyplePolicyActivity.class, target.intent).setup().get();
        LinearLayout list = policy.findViewById(JR.id("joyple_policy_list"));
        // The first child of each row is clicked, once per listed policy, before confirm.
        for (int i = 0; i < list.getChildCount(); i++) {
            ((ViewGroup) list.getChildAt(i)).getChildAt(0).performClick();
        }
        policy.findViewById(JR.id("joyple_policy_confirm_btn")).performClick();
        // receiveResult hands the policy's result code and intent back to the proxy, as the system
        // would, so the login can go on to authorize.
        shadowOf(proxy).receiveResult(target.intent, shadowOf(policy).getResultCode(), shadowOf(policy).getResultIntent());
    }
}
