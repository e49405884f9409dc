/*
 * Part of the platform server stand-in (PlatformServer): the in-app ads endpoint, which answers the
 * ad data of one of a game's ad units (the ad network, the network's ad unit id and the reward).
 * A game's ad units are what its operator set up on the server; addAdUnit sets one up.
 */
package platformserver;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class IaaEndpoints {

    /** Ad units by client secret and joyple ad unit id. */
    private static final Map<String, JSONObject> AD_UNITS = new ConcurrentHashMap<>();
    private static final AtomicLong LOG_SEQUENCE = new AtomicLong();

    private IaaEndpoints() {
    }

    /** Sets up an ad unit of the game with this client secret. */
    public static void addAdUnit(String clientSecret, String joypleAdUnitId, String adNetworkType,
                                 String adNetworkAdUnitId, String rewardItemId, int rewardCount) {
        try {
            JSONObject unit = new JSONObject()
                    .put("ad_network_type", adNetworkType)
                    .put("ad_network_ad_unit_id", adNetworkAdUnitId)
                    .put("reward", new JSONObject().put("item_id", rewardItemId).put("count", rewardCount));
            AD_UNITS.put(clientSecret + "/" + joypleAdUnitId, unit);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    static void register() {
        PlatformServer.route("/iaa/ad/info", call -> {
            String adUnitId = call.param("joyple_ad_unit_id");
            JSONObject unit = AD_UNITS.get(call.param("c") + "/" + adUnitId);
            if (unit == null) {
                throw new PlatformServer.Fail(-5001, "NOT_FOUND_AD_UNIT");
            }
            JSONObject content = new JSONObject(unit.toString());
            content.put("joyple_ad_unit_id", adUnitId);
            // Each request gets its own log id, made from the game, the user and the unit.
            String logSeed = call.param("c") + "/" + call.param("userkey") + "/" + adUnitId + "/" + LOG_SEQUENCE.incrementAndGet();
            content.put("log_id", UUID.nameUUIDFromBytes(logSeed.getBytes(StandardCharsets.UTF_8)).toString());
            return content;
        });
    }
}
