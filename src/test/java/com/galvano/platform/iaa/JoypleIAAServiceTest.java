/*
 * Tests JoypleIAAService's init, rewarded-ad load and show against the IaaEndpoints fake. setUp
 * registers one ad unit, "reward-unit", under the game's secret, with a network unit id and a
 * reward of 5 "gem". It also clears the service's mJoypleIAAHelper by reflection, so every test
 * starts with no network module loaded, and sets the user info. Results arrive through callbacks
 * waited on with TestSupport.await. The tests check the error code of each refused path and the
 * reward data echoed back from the registered unit.
 */
package com.galvano.platform.iaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.galvano.platform.TestSupport;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.JoypleResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import platformserver.IaaEndpoints;
import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class JoypleIAAServiceTest {

    private final JoypleIAAService iaa = JoypleIAAService.GetInstance();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        int gameCode = TestSupport.startSdk(activity);
        // Arguments as the load test reads them back: the game's secret, the unit id, the network,
        // the network's own unit id, the reward item and the reward count.
        IaaEndpoints.addAdUnit("secret-" + gameCode, "reward-unit", "ADMOB", "admob-unit-" + gameCode, "gem", 5);
        // A fresh process: the service has loaded no module yet.
        Field helper = JoypleIAAService.class.getDeclaredField("mJoypleIAAHelper");
        helper.setAccessible(true);
        // With the helper gone, a load before init fails with -5012, as the load test expects.
        helper.set(iaa, null);
        // Gives show a user key; the show test later empties it.
        iaa.setUserInfo("user-" + gameCode, "char-" + gameCode);
    }

    private JoypleResult<Void> init(EAdNetworkType type) throws Exception {
        AtomicReference<JoypleResult<Void>> result = new AtomicReference<>();
        iaa.init(activity, type, result::set);
        return TestSupport.await(result);
    }

    private JoypleResult<JoypleRewardedAd> load(String unitId) throws Exception {
        AtomicReference<JoypleResult<JoypleRewardedAd>> result = new AtomicReference<>();
        iaa.loadRewardedAd(activity, unitId, result::set);
        return TestSupport.await(result);
    }

    @Test
    public void initStartsTheNetworkAndFailsOnPc() throws Exception {
        assertTrue(init(EAdNetworkType.ADMOB).isSuccess());

        // Once the package manager reports this system feature, init fails with -5014 even after
        // an earlier successful init, and load fails the same way.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE", true);
        assertEquals(-5014, init(EAdNetworkType.ADMOB).getErrorCode());
        assertEquals(-5014, load("reward-unit").getErrorCode());
    }

    @Test
    public void loadRewardedAdNeedsInitAndAKnownUnit() throws Exception {
        // Loading before any init is refused with -5012.
        assertEquals(-5012, load("reward-unit").getErrorCode());

        assertTrue(init(EAdNetworkType.ADMOB).isSuccess());
        // An empty unit id gives NOT_AD_UNIT_ID, while an unregistered id fails with the message
        // NOT_FOUND_AD_UNIT.
        assertEquals(JoypleIAAErrorCode.NOT_AD_UNIT_ID, load("").getErrorCode());
        JoypleResult<JoypleRewardedAd> unknown = load("no-such-unit");
        assertFalse(unknown.isSuccess());
        assertEquals("NOT_FOUND_AD_UNIT", unknown.getErrorMessage());

        JoypleResult<JoypleRewardedAd> loaded = load("reward-unit");
        assertTrue(loaded.isSuccess());
        // The loaded ad's info echoes the registered unit, its network unit id, the MEDIATION ad
        // type and the 5 "gem" reward, plus a non-empty tracking id.
        JSONObject info = loaded.getContent().getInfoJson();
        assertEquals("reward-unit", info.getString("joyple_ad_unit_id"));
        assertTrue(info.getString("ad_network_ad_unit_id").startsWith("admob-unit-"));
        assertEquals(EAdType.MEDIATION.getTypeValue(), info.getInt("ad_type"));
        assertEquals("gem", info.getJSONObject("reward").getString("item_id"));
        assertEquals(5, info.getJSONObject("reward").getInt("count"));
        assertFalse(info.getString("tracking_id").isEmpty());
    }

    @Test
    public void showGivesTheRewardOnceAtATimeAndNeedsAUserKey() throws Exception {
        assertTrue(init(EAdNetworkType.ADMOB).isSuccess());
        JoypleRewardedAd ad = load("reward-unit").getContent();
        // Two ads loaded from the same unit, to test that shows do not overlap.
        JoypleRewardedAd other = load("reward-unit").getContent();

        AtomicReference<JoypleResult<JoypleAdResult>> shown = new AtomicReference<>();
        AtomicReference<JoypleResult<JoypleAdResult>> second = new AtomicReference<>();
        ad.show(activity, shown::set);
        other.show(activity, second::set);
        // The second show, started while the first is running, is refused with -5013. The first
        // show still delivers its reward of 5 "gem".
        assertEquals(-5013, TestSupport.await(second).getErrorCode());
        JoypleResult<JoypleAdResult> reward = TestSupport.await(shown);
        assertTrue(reward.isSuccess());
        assertEquals("gem", reward.getContent().getRewardItem().getItemId());
        assertEquals(5, reward.getContent().getRewardItem().getCount());

        // The show has ended, so the next ad shows at once; without any user key it can't.
        iaa.setUserInfo("", "");
        // Empties JoypleSession's sUserKey as well as the service's user info. Only with both
        // empty does show fail with -5002.
        Field loginUser = JoypleSession.class.getDeclaredField("sUserKey");
        loginUser.setAccessible(true);
        loginUser.set(null, "");
        AtomicReference<JoypleResult<JoypleAdResult>> noUser = new AtomicReference<>();
        other.show(activity, noUser::set);
        assertEquals(-5002, TestSupport.await(noUser).getErrorCode());
    }

    @Test
    public void anAdShowsOnceAndItsFailureEndsTheShow() throws Exception {
        assertTrue(init(EAdNetworkType.ADMOB).isSuccess());
        JoypleRewardedAd ad = load("reward-unit").getContent();
        AtomicReference<JoypleResult<JoypleAdResult>> first = new AtomicReference<>();
        ad.show(activity, first::set);
        assertTrue(TestSupport.await(first).isSuccess());

        AtomicReference<JoypleResult<JoypleAdResult>> again = new AtomicReference<>();
        // Showing an ad that has already shown gives FAIL_REWARD.
        ad.show(activity, again::set);
        assertEquals(JoypleIAAErrorCode.FAIL_REWARD, TestSupport.await(again).getErrorCode());
        AtomicReference<JoypleResult<JoypleAdResult>> next = new AtomicReference<>();
        // A freshly loaded ad then shows successfully, so that failure ended the show instead of
        // leaving later shows blocked.
        load("reward-unit").getContent().show(activity, next::set);
        assertTrue(TestSupport.await(next).isSuccess());
    }

    @Test
    public void settingsReachGameInfoAndTheAdRequest() throws Exception {
        JoypleGameInfoManager info = JoypleGameInfoManager.GetInstance();
        iaa.setUserInfo("player-7", "hero-3");
        iaa.setTestMode(true);
        // setTestMode and setUserInfo on the service are read back through JoypleGameInfoManager.
        assertTrue(info.isIAATestMode());
        assertEquals("player-7", info.getIAAUserKey());

        assertTrue(init(EAdNetworkType.ADMOB).isSuccess());
        assertTrue(load("reward-unit").isSuccess());
        // The ad info request carries the user key, the character id and test_mode "1".
        PlatformServer.Call call = PlatformServer.lastCall("/iaa/ad/info");
        assertEquals("player-7", call.param("userkey"));
        assertEquals("hero-3", call.param("character_id"));
        assertEquals("1", call.param("test_mode"));
        // Switches test mode back off once the checks are done.
        iaa.setTestMode(false);
    }
}
