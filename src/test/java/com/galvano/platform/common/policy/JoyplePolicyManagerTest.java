/*
 * Tests JoyplePolicyManager against the PlatformServer fake after TestSupport.startSdk: the server
 * policy list, the logged-in update and check calls, and the policy screen flow. A plain Activity
 * stands in for the game. The returned game code shows up in request params and policy URLs, which
 * ties every assertion to this setup. Async callbacks land in AtomicReferences that
 * TestSupport.await waits on. The UI flow runs game → JoypleProxyActivity → JoyplePolicyActivity,
 * and the test builds each started activity and feeds each result back by hand, because
 * Robolectric does not launch started activities on its own.
 */
package com.galvano.platform.common.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvano.platform.TestSupport;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.common.core.JR;
import com.galvano.platform.common.core.JoypleProxyActivity;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.core.JoypleSharedPreferenceManager;
import com.galvano.platform.common.policy.model.JoyplePolicyInfo;
import com.galvano.platform.common.policy.model.PolicyType;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;
import com.galvano.platform.common.webview.model.WebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import platformserver.CommonEndpoints;
import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class JoyplePolicyManagerTest {

    private Activity mGame;
    private int mGameCode;
    private final JoyplePolicyManager mManager = JoyplePolicyManager.GetInstance();

    @Before
    public void setUp() throws Exception {
        mGame = Robolectric.buildActivity(Activity.class).setup().get();
        // The game code returned here is what the fake server puts into gcode and into policy
        // URLs, both checked below.
        mGameCode = TestSupport.startSdk(mGame);
    }

    /**
     * Has the fake server issue a token pair for userKey and restores the session from it, so
     * later user-policy calls carry that user's access token.
     */
    private void login(String userKey) throws Exception {
        JSONObject tokens = CommonEndpoints.issueTokens(userKey);
        JoypleSession.restoreSessionByTokenInfo(tokens.getString("access_token"), tokens.getString("refresh_token"));
    }

    /**
     * Requests the pop-up policy list, fails the test unless the callback reports success, and
     * returns the list.
     */
    private List<JoyplePolicyInfo> policyInfo() throws Exception {
        AtomicReference<JoypleResult<List<JoyplePolicyInfo>>> result = new AtomicReference<>();
        mManager.requestPopUpPolicyInfo(mGame, result::set);
        assertTrue(TestSupport.await(result).isSuccess());
        return result.get().getContent();
    }

    /** Idles the main looper until the activity has started another one. */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        AtomicReference<Intent> intent = new AtomicReference<>();
        // updateAndGet keeps the first non-null intent once found. getNextStartedActivity removes
        // the intent it returns from the queue, so a second poll would return null.
        TestSupport.waitUntil(() -> intent.updateAndGet(i -> i != null ? i : shadowOf(activity).getNextStartedActivity()) != null);
        return intent.get();
    }

    /**
     * Each list row is a ViewGroup with the CheckBox at child 0 and the text at child 1.
     */
    private static CheckBox box(LinearLayout list, int index) {
        return (CheckBox) ((ViewGroup) list.getChildAt(index)).getChildAt(0);
    }

    /**
     * Keeps only log lines containing "notityStatus : " and cuts each one from its first
     * "JOYPLE_POLICY_", so the list holds just the status names in log order.
     */
    private static List<String> statusLog() {
        List<String> statuses = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains("notityStatus : ")) {
                statuses.add(item.msg.substring(item.msg.indexOf("JOYPLE_POLICY_")));
            }
        }
        return statuses;
    }

    @Test
    public void popUpInfoListsServerPoliciesAndUserPolicyRoundTripsWithLoginAuthorization() throws Exception {
        List<JoyplePolicyInfo> policies = policyInfo();
        PlatformServer.Call infoCall = PlatformServer.lastCall("/v2/policy/info");
        // The info request must carry the game code as gcode, and the first entry must be a
        // required SERVICE policy whose URL holds "/policy/<gameCode>/".
        assertEquals(String.valueOf(mGameCode), infoCall.param("gcode"));
        assertEquals(PolicyType.SERVICE, policies.get(0).getType());
        assertTrue(policies.get(0).isRequired());
        assertTrue(policies.get(0).getUrl().contains("/policy/" + mGameCode + "/"));
        // A required entry built in the game has no comment to colour.
        assertNull(new JoyplePolicyInfo(PolicyType.PRIVACY, true).getHtmlComment());

        String userKey = "user-" + mGameCode;
        login(userKey);
        for (JoyplePolicyInfo policy : policies) {
            // Agrees to exactly the required entries, so optional ones go up as not agreed; entry
            // 2 is later read back as "N".
            policy.setIsAgreePolicy(policy.isRequired());
        }
        AtomicReference<JoypleResult<Void>> updated = new AtomicReference<>();
        mManager.updateUserPolicy(mGame, policies, updated::set);
        assertTrue(TestSupport.await(updated).isSuccess());

        PlatformServer.Call updateCall = PlatformServer.lastCall("/v2/users/policy/update");
        // The Authorization header is Base64 text: the game's "secret-<gameCode>", a colon, then
        // the access token issued at login, which starts with "at-".
        String authorization = new String(Base64.decode(updateCall.header("Authorization"), Base64.DEFAULT));
        assertTrue(authorization.startsWith("secret-" + mGameCode + ":at-"));
        assertFalse(updateCall.header("Device-Info").isEmpty());
        // Every policy is sent, agreed or not, one array element each.
        assertEquals(policies.size(), updateCall.json.getJSONArray("agreedPolicyList").length());

        AtomicReference<JoypleResult<JoypleCheckUserPolicyResult>> checked = new AtomicReference<>();
        mManager.checkUserPolicy(mGame, checked::set);
        assertTrue(TestSupport.await(checked).isSuccess());
        // The result is read through its toString as JSON. It must name the logged-in user, report
        // policy 1, and show entry 2 as not agreed.
        JSONObject state = new JSONObject(checked.get().getContent().toString());
        assertEquals(userKey, state.getString("userkey"));
        assertEquals(1, state.getInt("policy"));
        assertEquals("N", state.getJSONArray("agreedPolicyList").getJSONObject(2).getString("agreed"));
        assertEquals("N", PlatformServer.lastCall("/v2/users/policy").param("isClickbar"));
        // The loading dialog must be hidden once the calls complete.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void userPolicyCallsWithoutLiveLoginReportServerErrorAndHideLoading() throws Exception {
        List<JoyplePolicyInfo> policies = policyInfo();
        // A session restored from tokens the fake server never issued, so both user calls below
        // are expected to fail with -4.
        JoypleSession.restoreSessionByTokenInfo("at-unknown", "rt-unknown");

        AtomicReference<JoypleResult<JoypleCheckUserPolicyResult>> checked = new AtomicReference<>();
        mManager.checkUserPolicy(mGame, checked::set);
        assertFalse(TestSupport.await(checked).isSuccess());
        assertEquals(-4, checked.get().getErrorCode());

        AtomicReference<JoypleResult<Void>> updated = new AtomicReference<>();
        mManager.updateUserPolicy(mGame, policies, updated::set);
        assertEquals(-4, TestSupport.await(updated).getErrorCode());
        // The loading dialog is hidden on the failure path as well.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showPolicyUiShowsListSavesAgreementAndReturnsAnswers() throws Exception {
        // Clears the log first, so statusLog sees only this flow's statuses.
        ShadowLog.clear();
        AtomicReference<JoypleResult<List<JoyplePolicyInfo>>> result = new AtomicReference<>();
        // The callback stays empty until the screen's result has reached the proxy; the null check
        // further down proves it.
        mManager.showPolicyUI(mGame, result::set);

        // Polled rather than read once, since the proxy may be started from work posted to the
        // main looper.
        Intent proxyIntent = nextStarted(mGame);
        assertEquals(JoypleProxyActivity.class.getName(), proxyIntent.getComponent().getClassName());
        JoypleProxyActivity proxy = Robolectric.buildActivity(JoypleProxyActivity.class, proxyIntent).setup().get();
        // The proxy starts the policy screen for a result. The screen is then built from that
        // exact intent, so the result can be routed back below.
        ShadowActivity.IntentForResult shown = shadowOf(proxy).getNextStartedActivityForResult();
        JoyplePolicyActivity screen = Robolectric.buildActivity(JoyplePolicyActivity.class, shown.intent).setup().get();

        LinearLayout list = screen.findViewById(JR.id("joyple_policy_list"));
        assertTrue(list.getChildCount() >= 3);
        View confirm = screen.findViewById(JR.id("joyple_policy_confirm_btn"));

        // The text opens the entry's terms; only the box ticks.
        TextView text = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        assertTrue(text.getText().length() > 0);
        text.performClick();
        Intent terms = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertTrue(terms.getStringExtra("joyple_webview_url").contains("/policy/" + mGameCode + "/"));
        assertFalse(box(list, 0).isChecked());

        // A required entry is still unticked: Confirm is disabled and Back stays.
        box(list, 0).performClick();
        // Box 1 is still unticked, so Confirm stays disabled.
        assertFalse(confirm.isEnabled());
        // Back is ignored while a required box is unticked.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        // Ticking box 1 enables Confirm while box 2 stays unticked, so box 2 is expected to be
        // optional.
        box(list, 1).performClick();
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        assertTrue(screen.isFinishing());
        // Confirm finishes the screen, but the game's callback has not fired yet.
        assertNull(result.get());

        // Hands the screen's result code and intent to the proxy as the answer to the intent it
        // started. The proxy then finishes and delivers one answer per row.
        shadowOf(proxy).receiveResult(shown.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(proxy.isFinishing());
        List<JoyplePolicyInfo> answered = TestSupport.await(result).getContent();
        assertEquals(list.getChildCount(), answered.size());
        assertTrue(answered.get(0).isAgreePolicy() && answered.get(1).isAgreePolicy());
        assertFalse(answered.get(2).isAgreePolicy());
        // The agreement is stored in shared preferences, and the flow logs exactly START, SHOW and
        // END in that order.
        assertTrue(JoypleSharedPreferenceManager.getAgreementStatus(mGame));
        assertEquals(List.of("JOYPLE_POLICY_START", "JOYPLE_POLICY_SHOW", "JOYPLE_POLICY_END"), statusLog());

        // Agreed already: the list comes back at once and nothing is shown.
        shadowOf(mGame).clearNextStartedActivities();
        AtomicReference<JoypleResult<List<JoyplePolicyInfo>>> again = new AtomicReference<>();
        mManager.showPolicyUI(mGame, again::set);
        // Non-null without await: the already-agreed path calls back synchronously, with an empty
        // list.
        assertNotNull(again.get());
        assertTrue(again.get().getContent().isEmpty());
        assertNull(shadowOf(mGame).getNextStartedActivity());
    }
}
