/*
 * Part of the platform server stand-in (PlatformServer): the endpoints of the SDK core, and the
 * registration of each area's endpoint file. Also keeps the server's per-game settings, the key
 * info per client secret and the tokens it has issued, for the other areas' endpoints to use.
 */
package platformserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CommonEndpoints {

    /** Seconds the key info stays valid. */
    static final int KEY_VALID_SECONDS = 3600;

    /** The game's server-side settings per client secret (joyple_notice_ui, aos_log_level, ...). */
    private static final Map<String, JSONObject> SETTINGS = new ConcurrentHashMap<>();
    /** Live access token → user key; refresh token → user key. */
    private static final Map<String, String> ACCESS = new ConcurrentHashMap<>();
    private static final Map<String, String> REFRESH = new ConcurrentHashMap<>();
    /** Advertising-id reports per client secret, decrypted: {userkey, udid, adid, adid_state}. */
    public static final Map<String, JSONObject> ADID_REPORTS = new ConcurrentHashMap<>();

    private static final Map<String, String> MCC_COUNTRY = Map.of(
            "450", "KR", "440", "JP", "441", "JP", "460", "CN", "466", "TW",
            "452", "VN", "310", "US", "234", "GB", "262", "DE", "208", "FR");

    private CommonEndpoints() {
    }

    static void register() {
        PlatformServer.route("/key/info", call -> {
            String secret = required(call, "c");
            JSONObject content = new JSONObject(settings(secret).toString());
            return content.put("t", KEY_VALID_SECONDS).put("k", key(secret)).put("i", iv(secret));
        });
        PlatformServer.route("/community/url", call -> {
            int gameCode = gameCode(call);
            String lan = required(call, "lan");
            return new JSONObject().put("url", PlatformServer.url() + "/community/" + gameCode + "/" + lan);
        });
        PlatformServer.route("/country/code", call -> {
            String country = MCC_COUNTRY.get(call.param("mcc"));
            if (country == null) {
                String locale = call.param("locale").isEmpty() ? call.header("Accept-Language").split(",")[0] : call.param("locale");
                country = Locale.forLanguageTag(locale.trim()).getCountry();
            }
            if (country.isEmpty()) {
                throw new PlatformServer.Fail(-201, "UNKNOWN_COUNTRY");
            }
            return new JSONObject().put("country_code", country);
        });
        PlatformServer.route("/advertising-id/collect", call -> {
            String secret = required(call, "c");
            JSONObject report = new JSONObject()
                    .put("userkey", decrypt(secret, required(call, "userkey")))
                    .put("udid", decrypt(secret, required(call, "udid")))
                    .put("adid", call.param("adid").isEmpty() ? "" : decrypt(secret, call.param("adid")))
                    .put("adid_state", Integer.parseInt(required(call, "adid_state")));
            ADID_REPORTS.put(secret, report);
            return new JSONObject();
        });
        PlatformServer.route("/token/reissue", call -> {
            String userKey = REFRESH.remove(authorization(call)[2]);
            if (userKey == null) {
                throw new PlatformServer.Fail(-5, "INVALID_REFRESH_TOKEN");
            }
            return issueTokens(userKey);
        });
        // Each area registers its own endpoint file here, one line each.
        PushEndpoints.register();
        PolicyEndpoints.register();
        AccountEndpoints.register();
        BillingEndpoints.register();
        IaaEndpoints.register();
    }

    /** The settings the server holds for a game; a test or an endpoint may change them. */
    public static JSONObject settings(String clientSecret) {
        return SETTINGS.computeIfAbsent(clientSecret, s -> new JSONObject());
    }

    /** Issues a new access and refresh token for a user: {"access_token", "refresh_token", "userkey"}. */
    public static JSONObject issueTokens(String userKey) throws Exception {
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        ACCESS.put(access, userKey);
        REFRESH.put(refresh, userKey);
        return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("userkey", userKey);
    }

    /** Ends an access token's life; its next use answers -4 (expired). */
    public static void expireAccessToken(String accessToken) {
        ACCESS.remove(accessToken);
    }

    /** The user key of a request's live access token; fails with -4 when it is unknown or expired. */
    public static String authorizedUser(PlatformServer.Call call) {
        String userKey = ACCESS.get(authorization(call)[1]);
        if (userKey == null) {
            throw new PlatformServer.Fail(-4, "JWT_EXPIRED_TOKEN_ERROR");
        }
        return userKey;
    }

    /** The Authorization header's values: client secret, access token, refresh token, extra. */
    static String[] authorization(PlatformServer.Call call) {
        String[] values = {"", "", "", ""};
        try {
            String[] sent = new String(Base64.getDecoder().decode(call.header("Authorization")), StandardCharsets.UTF_8).split(":", -1);
            System.arraycopy(sent, 0, values, 0, Math.min(sent.length, values.length));
        } catch (IllegalArgumentException e) {
            throw new PlatformServer.Fail(-3, "INVALID_AUTHORIZATION");
        }
        return values;
    }

    static String required(PlatformServer.Call call, String name) {
        String value = call.param(name);
        if (value.isEmpty()) {
            throw new PlatformServer.Fail(-101, "MISSING_PARAMETER " + name);
        }
        return value;
    }

    static int gameCode(PlatformServer.Call call) {
        String value = call.param("gcode").isEmpty() ? call.param("game_code") : call.param("gcode");
        int gameCode = value.matches("\\d{1,9}") ? Integer.parseInt(value) : 0;
        if (gameCode <= 0) {
            throw new PlatformServer.Fail(-102, "INVALID_GAME_CODE");
        }
        return gameCode;
    }

    private static String key(String secret) throws Exception {
        return sha256Hex("key:" + secret).substring(0, 32);
    }

    private static String iv(String secret) throws Exception {
        return sha256Hex("iv:" + secret).substring(0, 16);
    }

    private static String decrypt(String secret, String base64) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key(secret).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv(secret).getBytes(StandardCharsets.UTF_8)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            throw new PlatformServer.Fail(-301, "DECRYPT_FAILED");
        }
    }

    static String sha256Hex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
