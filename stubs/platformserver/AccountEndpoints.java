/*
 * Part of the platform server stand-in (PlatformServer): the account endpoints sign-in clients use.
 * A provider account ("login_type" + "id" with its "sns_access_token") is checked, authorized into
 * a user key with new tokens, linked to the user of a session, and a session is expired. User keys
 * and tokens are issued per account and kept here.
 */
package platformserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class AccountEndpoints {

    private static final AtomicLong NEXT_USER_KEY = new AtomicLong(100000);
    /** provider account (login_type:id) -> user key */
    private static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();
    /** access token -> user key */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();
    private static final Set<String> AGREED = ConcurrentHashMap.newKeySet();

    private AccountEndpoints() {
    }

    static void register() {
        PlatformServer.route("/v2/account/check", call -> {
            String userKey = ACCOUNTS.get(account(call));
            return new JSONObject()
                    .put("exist", userKey != null ? 1 : 0)
                    .put("policy", userKey != null && AGREED.contains(userKey) ? 1 : 0);
        });
        PlatformServer.route("/v2/account/authorize", call -> {
            String userKey = ACCOUNTS.computeIfAbsent(account(call), key -> String.valueOf(NEXT_USER_KEY.incrementAndGet()));
            if ("1".equals(call.param("policy"))) {
                AGREED.add(userKey);
            }
            String accessToken = "at." + userKey + "." + UUID.randomUUID();
            SESSIONS.put(accessToken, userKey);
            return new JSONObject()
                    .put("user_key", userKey)
                    .put("access_token", accessToken)
                    .put("refresh_token", "rt." + userKey + "." + UUID.randomUUID());
        });
        PlatformServer.route("/v2/account/link", call -> {
            String userKey = sessionUser(call);
            String account = account(call);
            String owner = ACCOUNTS.putIfAbsent(account, userKey);
            if (owner != null && !owner.equals(userKey)) {
                throw new PlatformServer.Fail(-303, "ALREADY_LINKED_ACCOUNT");
            }
            return new JSONObject().put("user_key", userKey);
        });
        PlatformServer.route("/v2/account/expire", call -> {
            String userKey = sessionUser(call);
            SESSIONS.values().removeIf(userKey::equals);
            return new JSONObject().put("user_key", userKey);
        });
    }

    /** The provider account a request names; its id and provider token must be given. */
    private static String account(PlatformServer.Call call) {
        if (call.param("login_type").isEmpty() || call.param("id").isEmpty() || call.param("sns_access_token").isEmpty()) {
            throw new PlatformServer.Fail(-301, "INVALID_ACCOUNT_INFO");
        }
        return call.param("login_type") + ":" + call.param("id");
    }

    /** The user of the session named by the Authorization header (secret:access:refresh:extra, Base64). */
    private static String sessionUser(PlatformServer.Call call) {
        String[] values = new String(Base64.getDecoder().decode(call.header("Authorization")), StandardCharsets.UTF_8).split(":", -1);
        String userKey = values.length > 1 ? SESSIONS.get(values[1]) : null;
        if (userKey == null) {
            throw new PlatformServer.Fail(-302, "INVALID_SESSION");
        }
        return userKey;
    }
}
