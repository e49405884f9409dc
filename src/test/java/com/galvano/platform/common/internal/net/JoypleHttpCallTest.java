/*
 * Drives JoypleHttpCall end to end against PlatformServer with two extra routes. /test/echo
 * reflects the method, the "q" value, the body and two headers back as JSON. /test/secure answers
 * with the user its access token belongs to. Requests are built with JoypleHttpRequest.Builder and
 * sent either through the blocking get or through the callback-based call, which send wraps. The
 * token tests restore a session, then count PlatformServer.CALLS to prove how many round trips the
 * reissue-and-retry path makes.
 */
package com.galvano.platform.common.internal.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galvano.platform.TestSupport;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.TokenManager;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.internal.net.http.HttpContentType;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.HttpRequestType;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import platformserver.CommonEndpoints;
import platformserver.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class JoypleHttpCallTest {

    private String base;

    @Before
    public void setUp() throws Exception {
        TestSupport.startSdk(Robolectric.buildActivity(Activity.class).setup().get());
        base = PlatformServer.url();
        // String.valueOf turns a missing "q" into the text "null" instead of throwing, so requests
        // without q still echo.
        PlatformServer.route("/test/echo", call -> new JSONObject().put("method", call.method)
                .put("query", String.valueOf(call.params.get("q"))).put("body", call.body)
                .put("type", call.header("Content-Type")).put("game", call.header("X-Game")));
        PlatformServer.route("/test/secure", call -> new JSONObject().put("user", CommonEndpoints.authorizedUser(call)));
    }

    @Test
    public void getFormAndJsonRequestsCarryTheirParametersAndHeaders() throws Exception {
        // get returns the raw JSON envelope synchronously, with the echoed fields under "result".
        // send below yields the content already taken out of the envelope.
        JSONObject get = JoypleHttpCall.get(new JoypleHttpRequest.Builder(base + "/test/echo")
                .addParameter("q", "a b&c").addHeader("X-Game", "g1").build());
        JSONObject echo = get.getJSONObject("result");
        assertEquals("GET", echo.getString("method"));
        // The space and ampersand survive the round trip, so the query value is URL-encoded on the
        // way out.
        assertEquals("a b&c", echo.getString("query"));
        assertEquals("g1", echo.getString("game"));

        echo = send(new JoypleHttpRequest.Builder(base + "/test/echo").method(HttpMethod.POST)
                .addParameter("q", "x y").addParameter("n", 3).build()).getContent();
        assertTrue(echo.getString("type").startsWith("application/x-www-form-urlencoded"));
        assertTrue(echo.getString("body").contains("q=x%20y"));

        echo = send(new JoypleHttpRequest.Builder(base + "/test/echo").method(HttpMethod.POST)
                .contentType(HttpContentType.JSON).addParameter("n", 3).build()).getContent();
        assertTrue(echo.getString("type").startsWith("application/json"));
        assertEquals(3, new JSONObject(echo.getString("body")).getInt("n"));
    }

    @Test
    public void expiredTokenIsReissuedAndTheRequestRetriedOnce() throws Exception {
        // Tokens are minted on the fake server for user-9. The access token is then expired on the
        // server side only, so the client still holds it.
        JSONObject tokens = CommonEndpoints.issueTokens("user-9");
        JoypleSession.restoreSessionByTokenInfo(tokens.getString("access_token"), tokens.getString("refresh_token"));
        CommonEndpoints.expireAccessToken(tokens.getString("access_token"));
        int served = PlatformServer.CALLS.size();

        JoypleResult<JSONObject> result = send(secureRequest());

        assertEquals("user-9", result.getContent().getString("user"));
        assertNotEquals(tokens.getString("access_token"), TokenManager.getInstance().getAccessToken());
        assertNotEquals(tokens.getString("refresh_token"), TokenManager.getInstance().getRefreshToken());
        // Three calls in total: the rejected first attempt, the /token/reissue at served + 1, and
        // the retry that succeeds. Both tokens in TokenManager are replaced by the reissued pair.
        assertEquals(served + 3, PlatformServer.CALLS.size());
        assertEquals("/token/reissue", PlatformServer.CALLS.get(served + 1).path);
    }

    @Test
    public void failedReissueAndSecondExpiryReachTheListener() throws Exception {
        // Neither token is known to the server, so the request ends in failure and the error -5
        // reaches the listener.
        JoypleSession.restoreSessionByTokenInfo("at-unknown", "rt-unknown");
        JoypleResult<JSONObject> result = send(secureRequest());
        assertFalse(result.isSuccess());
        assertEquals(-5, result.getErrorCode());

        // This route fails every time with -4, so even the request retried after a successful
        // reissue is rejected.
        PlatformServer.route("/test/expired", call -> {
            throw new PlatformServer.Fail(-4, "JWT_EXPIRED_TOKEN_ERROR");
        });
        JSONObject tokens = CommonEndpoints.issueTokens("user-7");
        JoypleSession.restoreSessionByTokenInfo(tokens.getString("access_token"), tokens.getString("refresh_token"));
        int served = PlatformServer.CALLS.size();
        result = send(new JoypleHttpRequest.Builder(base + "/test/expired").method(HttpMethod.POST).build());
        assertEquals(-4, result.getErrorCode());
        // Exactly three calls again: the original, the reissue and one retry. The second expiry
        // reaches the listener as -4 instead of starting another reissue, so the retry is bounded
        // to one.
        assertEquals(served + 3, PlatformServer.CALLS.size());
    }

    private JoypleHttpRequest secureRequest() {
        // reqeustType (spelled as it stands) AUTHORIZATION makes the request carry the session's
        // access token, which the secure route resolves to a user.
        return new JoypleHttpRequest.Builder(base + "/test/secure").method(HttpMethod.POST)
                .reqeustType(HttpRequestType.AUTHORIZATION).build();
    }

    /**
     * Turns the callback API into a returned value. ServerResponseHandler hands the result to the
     * reference, and await blocks until it is set.
     */
    private static JoypleResult<JSONObject> send(JoypleHttpRequest request) throws InterruptedException {
        AtomicReference<JoypleResult<JSONObject>> result = new AtomicReference<>();
        JoypleHttpCall.call(request, new ServerResponseHandler("test", result::set));
        return TestSupport.await(result);
    }
}
