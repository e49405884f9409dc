/*
 * Runs JoypleGameInfoManager against the in-process PlatformServer fake. Each test seeds server
 * responses through CommonEndpoints and calls one of the manager's asynchronous request methods
 * with a callback backed by an AtomicReference. It then blocks with TestSupport.await or waitUntil
 * before asserting. The manager is the process-wide singleton, so language, registered providers
 * and cached crypto info carry between calls within a test. setUp calls TestSupport.startSdk
 * before each test. Caching and deduplication are shown by counting entries in
 * PlatformServer.CALLS rather than by inspecting internals.
 */
package com.galvano.platform.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.galvano.platform.TestSupport;
import com.galvano.platform.common.core.AuthType;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.core.Market;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.internal.eJoypleScreenOrientation;
import com.galvano.platform.common.utils.CodecUtils;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import platformserver.CommonEndpoints;
import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class JoypleGameInfoManagerTest {

    private Activity activity;
    private int gameCode;
    private final JoypleGameInfoManager info = JoypleGameInfoManager.GetInstance();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The game code returned here is the one the community URL in the second test is built
        // from.
        gameCode = TestSupport.startSdk(activity);
    }

    @Test
    public void keyInfoSetsTheServerFlagsAndIsCachedWhileValid() throws Exception {
        // The settings map is keyed by the client secret, so these flags are served only to the
        // secret the SDK was started with. The assertions below fix how they surface: 1 becomes
        // true, 0 becomes false, rotation 2 becomes LANDSCAPE and rotation 1 becomes PORTRAIT.
        CommonEndpoints.settings(info.getClientSecret()).put("joyple_notice_ui", 1).put("sdk_ui_account_link_flag", 0)
                .put("sdk_account_link_enable_duplicate_flag", 1).put("webview_rotation", 2)
                .put("helpdesk_webview_rotation", 1).put("aos_log_level", 2);

        AtomicReference<JoypleResult<CryptoInfo>> first = new AtomicReference<>();
        // requestCrytInfo (spelled as it stands) answers through the callback. Because await
        // blocks until the reference is set, the flag getters below are read only after the
        // settings response has been applied.
        info.requestCrytInfo(first::set);
        CryptoInfo key = TestSupport.await(first).getContent();

        assertTrue(key.isValidCrypto());
        assertTrue(info.isUseMaintenanceJoyplePopUpUi());
        assertTrue(info.isUseGameMaintenaceService());
        assertFalse(info.isUIAccountLinkByDuplicate());
        assertTrue(info.isEnableDuplicate());
        assertEquals(eJoypleScreenOrientation.LANDSCAPE, info.getWebviewOrientation());
        assertEquals(eJoypleScreenOrientation.PORTRAIT, info.getHelpdeskWebviewOrientation());

        // Snapshot of the request count. If the second request reuses the cached key, no call is
        // recorded and the count stays equal.
        int served = PlatformServer.CALLS.size();
        AtomicReference<JoypleResult<CryptoInfo>> second = new AtomicReference<>();
        // second.get() is read without await, so the cached path must invoke the callback before
        // requestCrytInfo returns. assertSame then proves the very same CryptoInfo object comes
        // back.
        info.requestCrytInfo(second::set);
        assertSame(key, second.get().getContent());
        assertEquals(served, PlatformServer.CALLS.size());
    }

    @Test
    public void communityUrlComesFromGameCodeAndLanguageAndErrorsKeepTheirCode() throws Exception {
        // Uppercase "KO" is passed in, yet the expected URL ends in "/ko", so the language reaches
        // the URL in lower case.
        info.setJoypleLanguage("KO");
        AtomicReference<JoypleResult<String>> url = new AtomicReference<>();
        info.requestCommunityUrl(url::set);
        assertEquals(PlatformServer.url() + "/community/" + gameCode + "/ko", TestSupport.await(url).getContent());

        // Re-initializing with a different client secret makes the next request fail. The fake
        // server's error code -102 must arrive in the result unchanged.
        JoypleCommonService.GetInstance().initialize(activity, "secret-none", 0, Market.GOOGLE);
        AtomicReference<JoypleResult<String>> failed = new AtomicReference<>();
        info.requestCommunityUrl(failed::set);
        assertFalse(TestSupport.await(failed).isSuccess());
        assertEquals(-102, failed.get().getErrorCode());
    }

    @Test
    public void countryCodeFromTheServerDecidesIsKorea() throws Exception {
        // The default locale is switched to Korea and restored in finally, so later tests do not
        // inherit it.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.KOREA);
        try {
            // Even with a Korean default locale, isKorea is false before the server answers, so
            // the fetched country code decides it, not the locale.
            assertFalse(info.isKorea());
            info.settingCountryCode();
            // settingCountryCode takes no callback; polling until the code is non-empty is how the
            // test knows the response has arrived.
            TestSupport.waitUntil(() -> !info.getCountryCode().isEmpty());
            assertEquals("KR", info.getCountryCode());
            assertTrue(info.isKorea());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void adIdReportIsEncryptedAndSentOnlyForNewValues() throws Exception {
        Context context = activity.getApplicationContext();
        String secret = info.getClientSecret();
        // Baseline count of /advertising-id/collect calls, so later checks are relative and ignore
        // anything sent during setUp.
        long before = collectCalls();
        info.settingGoogleAdid("user-a");
        // Completion is detected by waiting until shared preferences hold the SHA-256 hash of this
        // user key.
        TestSupport.waitUntil(() -> hashedUser(context, "user-a"));
        // The fake keeps the last report per client secret, so this is the body of the most recent
        // collect call.
        JSONObject report = CommonEndpoints.ADID_REPORTS.get(secret);
        assertEquals("user-a", report.getString("userkey"));
        assertEquals(DeviceUtilsManager.getJoypleDeviceId(context), report.getString("udid"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(), report.getString("adid"));
        // adid_state is 1 when a real advertising ID is sent; further down it becomes 0 with an
        // empty adid once limit ad tracking is on.
        assertEquals(1, report.getInt("adid_state"));

        // Repeating "user-a" must not send again. Only two calls in total are expected: one for
        // user-a and one for user-b.
        info.settingGoogleAdid("user-a");
        info.settingGoogleAdid("user-b");
        TestSupport.waitUntil(() -> hashedUser(context, "user-b"));
        assertEquals(before + 2, collectCalls());

        // With limit ad tracking enabled, the same "user-b" is reported again, so a change in
        // tracking state counts as new. The third call carries adid_state 0 and an empty adid, and
        // getGoogleAdid returns "" afterwards.
        AdvertisingIdClient.setLimitAdTrackingEnabled(context, true);
        info.settingGoogleAdid("user-b");
        TestSupport.waitUntil(() -> collectCalls() == before + 3 && CommonEndpoints.ADID_REPORTS.get(secret).optInt("adid_state") == 0);
        assertEquals("", CommonEndpoints.ADID_REPORTS.get(secret).getString("adid"));
        assertEquals("", info.getGoogleAdid());
    }

    @Test
    public void authProvidersAndGameSettingsFollowTheirRules() {
        // APPLE is registered with an empty id. The result still has exactly two entries, EMAIL
        // first and then VTC, so the empty-id APPLE entry is dropped.
        info.registerAuthProviders(provider(AuthType.VTC, "vtc-app"), provider(AuthType.APPLE, ""));
        assertEquals(2, info.getAuthProviders().length);
        assertEquals(AuthType.EMAIL, info.getAuthProviders()[0].getAuthType());
        assertEquals("vtc-app", info.getAuthProvider(AuthType.VTC).getAuthProviderId());
        assertNull(info.getAuthProvider(AuthType.APPLE));
        assertTrue(info.enableAuthProvider(AuthType.EMAIL));
        // VTC needs both a registered provider and the setVTCEnabled switch; toggling the switch
        // flips the result while the registration stays.
        info.setVTCEnabled(false);
        assertFalse(info.enableAuthProvider(AuthType.VTC));
        info.setVTCEnabled(true);
        assertTrue(info.enableAuthProvider(AuthType.VTC));
        assertFalse(info.enableAuthProvider(AuthType.APPLE));

        // The country-style "VN" is mapped to the language code "vi".
        info.setJoypleLanguage("VN");
        assertEquals("vi", info.getJoypleLanguage());
        // The IAA volume is clamped into 0..1: 1.5 becomes 1.0 and -0.2 becomes 0.0. The delta of
        // 0 demands these exact values.
        info.setIAAVolume(1.5f);
        assertEquals(1.0f, info.getIAAVolume(), 0f);
        info.setIAAVolume(-0.2f);
        assertEquals(0.0f, info.getIAAVolume(), 0f);
    }

    /**
     * Minimal IIdpAuthInfo stub whose secret is "s-" plus the id. The tests read only its type and
     * id.
     */
    private static IIdpAuthInfo provider(AuthType type, String id) {
        return new IIdpAuthInfo() {
            @Override
            public String getAuthProviderId() {
                return id;
            }

            @Override
            public String getAuthProviderSecret() {
                return "s-" + id;
            }

            @Override
            public AuthType getAuthType() {
                return type;
            }
        };
    }

    /**
     * True once shared preferences hold the SHA-256 of userKey as the hashed user key.
     */
    private static boolean hashedUser(Context context, String userKey) {
        return CodecUtils.Sha256hash(userKey).equals(JoypleSharedPreferenceManager.getHashUserkey(context));
    }

    /**
     * Counts every recorded request to the collect endpoint since the server started. Callers
     * compare differences, not absolute values.
     */
    private static long collectCalls() {
        return PlatformServer.CALLS.stream().filter(c -> c.path.equals("/advertising-id/collect")).count();
    }

}
