/*
 * Part of the platform server stand-in (PlatformServer): the account endpoints sign-in clients use.
 * A provider account ("login_type" + "id" with its "sns_access_token") is checked, authorized into
 * a user key with new tokens, linked to the user of a session, and a session is expired. User keys
 * are issued per account and kept here; tokens come from CommonEndpoints.issueTokens.
 */
package platformserver;

import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class AccountEndpoints {

    private static final AtomicLong NEXT_USER_KEY = new AtomicLong(100000);
    /** provider account (login_type:id) -> user key */
    private static final Map<String, String> ACCOUNTS = new ConcurrentHashMap<>();
    /** user keys whose user has agreed to the policies */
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
            return CommonEndpoints.issueTokens(userKey);
        });
        PlatformServer.route("/v2/account/link", call -> {
            String userKey = CommonEndpoints.authorizedUser(call);
            String owner = ACCOUNTS.putIfAbsent(account(call), userKey);
            if (owner != null && !owner.equals(userKey)) {
                throw new PlatformServer.Fail(-303, "ALREADY_LINKED_ACCOUNT");
            }
            return new JSONObject().put("userkey", userKey);
        });
        PlatformServer.route("/v2/account/expire", call -> {
            String userKey = CommonEndpoints.authorizedUser(call);
            CommonEndpoints.expireAccessToken(CommonEndpoints.authorization(call)[1]);
            return new JSONObject().put("userkey", userKey);
        });
    }

    /** The provider account a request names; its provider token must come with it. */
    private static String account(PlatformServer.Call call) {
        CommonEndpoints.required(call, "sns_access_token");
        return CommonEndpoints.required(call, "login_type") + ":" + CommonEndpoints.required(call, "id");
    }
}
