/*
 * Part of the platform server stand-in (PlatformServer): the push endpoints of the common server.
 * It keeps, per game and user, the registered push token, the push status (1 on, 2 off) and the
 * ad push status with the time (seconds) it last changed, and records each message sent.
 */
package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushEndpoints {

    /** One user's push state on the server. */
    public static final class PushUser {
        public volatile String token = "";
        public volatile int status = 1;
        public volatile String adStatus = "";
        public volatile long adChangedTime;
    }

    /** A message sent by /push/send to one user's token. */
    public static final class SentMessage {
        public final String userKey;
        public final String token;
        public final String title;
        public final String body;

        SentMessage(String userKey, String token, String title, String body) {
            this.userKey = userKey;
            this.token = token;
            this.title = title;
            this.body = body;
        }
    }

    /** Push state by game code (or "secret:" + client secret) and user key ("game/userKey"). */
    public static final Map<String, PushUser> USERS = new ConcurrentHashMap<>();
    public static final List<SentMessage> SENT = new CopyOnWriteArrayList<>();

    private PushEndpoints() {
    }

    public static PushUser user(String game, String userKey) {
        return USERS.computeIfAbsent(game + "/" + userKey, key -> new PushUser());
    }

    static void register() {
        PlatformServer.route("/push/setting", call -> {
            PushUser user = user(String.valueOf(CommonEndpoints.gameCode(call)), CommonEndpoints.required(call, "userkey"));
            user.token = CommonEndpoints.required(call, "token");
            return new JSONObject().put("userkey", call.param("userkey")).put("token", user.token);
        });

        PlatformServer.route("/push/status/update", call -> {
            int status = status(CommonEndpoints.required(call, "status"));
            PushUser user = user(String.valueOf(CommonEndpoints.gameCode(call)), CommonEndpoints.required(call, "userkey"));
            user.status = status;
            return new JSONObject().put("status", user.status);
        });

        PlatformServer.route("/push/status", call -> {
            String key = String.valueOf(CommonEndpoints.gameCode(call)) + "/" + CommonEndpoints.required(call, "userkey");
            PushUser user = USERS.get(key);
            return new JSONObject().put("status", user == null ? 1 : user.status);
        });

        // The user is the one the Authorization header's access token belongs to, in the game of
        // its client secret.
        PlatformServer.route("/push/ad/status/update", call -> {
            String userKey = CommonEndpoints.authorizedUser(call);
            String adStatus = CommonEndpoints.required(call, "status");
            if (!adStatus.equals("on") && !adStatus.equals("off")) {
                throw new PlatformServer.Fail(-103, "INVALID_STATUS " + adStatus);
            }
            CommonEndpoints.required(call, "time_type");
            CommonEndpoints.required(call, "location_type");

            PushUser user = user("secret:" + CommonEndpoints.authorization(call)[0], userKey);
            if (!adStatus.equals(user.adStatus)) {
                user.adStatus = adStatus;
                user.adChangedTime = System.currentTimeMillis() / 1000L;
            }
            return new JSONObject().put("status", user.adStatus).put("changed_time", user.adChangedTime);
        });

        PlatformServer.route("/push/send", call -> {
            String gameCode = String.valueOf(CommonEndpoints.gameCode(call));
            String title = CommonEndpoints.required(call, "title");
            String body = CommonEndpoints.required(call, "body");
            JSONArray userKeys = userKeys(CommonEndpoints.required(call, "userkey_list"));

            int sent = 0;
            for (int i = 0; i < userKeys.length(); i++) {
                String userKey = userKeys.optString(i);
                PushUser user = USERS.get(gameCode + "/" + userKey);
                if (user != null && !user.token.isEmpty() && user.status != 2) {
                    SENT.add(new SentMessage(userKey, user.token, title, body));
                    sent++;
                }
            }
            return new JSONObject().put("send_count", sent).put("fail_count", userKeys.length() - sent);
        });
    }

    private static int status(String value) {
        if (value.equals("1") || value.equals("2")) {
            return Integer.parseInt(value);
        }
        throw new PlatformServer.Fail(-103, "INVALID_STATUS " + value);
    }

    /** The user key list as a JSON array text, or comma-separated. */
    private static JSONArray userKeys(String text) {
        if (text.trim().startsWith("[")) {
            return PlatformServer.array(text);
        }
        JSONArray keys = new JSONArray();
        for (String key : text.split(",")) {
            if (!key.trim().isEmpty()) {
                keys.put(key.trim());
            }
        }
        return keys;
    }
}
