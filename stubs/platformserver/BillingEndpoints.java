/*
 * Part of the platform server stand-in (PlatformServer): the billing endpoints. It issues payment
 * keys, accepts a receipt only under a payment key it issued to that user and that is not yet used,
 * credits only purchases that the Play Billing stand-in (StandInStore) made, and answers the restore
 * and subscription calls from the receipts it saved and the keys whose payment never completed
 * (failed payments), per user.
 */
package platformserver;

import com.android.billingclient.api.StandInStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BillingEndpoints {

    /** Nothing to restore. */
    static final int NO_DATA = -109;
    /** A receipt under a payment key the server did not issue to the user: no retry. */
    static final int UNKNOWN_PAYMENT_KEY = -106;
    /** A receipt under a payment key already used: the purchase was already credited. */
    static final int USED_PAYMENT_KEY = -104;
    /** A purchase the store did not make, or of another product than its payment key's: nothing is saved. */
    static final int REFUSED_RECEIPT = -107;

    /** Issued payment keys: {userkey, product_id, item_type, used}. */
    public static final Map<String, JSONObject> KEYS = new ConcurrentHashMap<>();
    /** Saved receipts per user key: {payment_key, product_id, order_id, receipt, is_subscription}. */
    public static final Map<String, List<JSONObject>> RECEIPTS = new ConcurrentHashMap<>();

    private BillingEndpoints() {
    }

    static void register() {
        PlatformServer.route("/pay/market/info", call -> new JSONObject()
                .put("market_code", CommonEndpoints.required(call, "market_code"))
                .put("gcode", CommonEndpoints.required(call, "gcode")));
        PlatformServer.route("/pay/key", call -> {
            String userKey = CommonEndpoints.required(call, "userkey");
            String key = issueKey(call.param("client_secret"), userKey);
            KEYS.put(key, new JSONObject().put("userkey", userKey)
                    .put("product_id", CommonEndpoints.required(call, "product_id"))
                    .put("item_type", call.param("item_type")).put("used", false));
            return new JSONObject().put("payment_key", key);
        });
        PlatformServer.route("/pay/receipt/save", call -> {
            String userKey = CommonEndpoints.required(call, "userkey");
            String key = call.param("payment_key");
            JSONObject issued = KEYS.get(key);
            if (issued == null || !issued.getString("userkey").equals(userKey)) {
                throw new PlatformServer.Fail(UNKNOWN_PAYMENT_KEY, "UNKNOWN_PAYMENT_KEY");
            }
            if (issued.getBoolean("used")) {
                throw new PlatformServer.Fail(USED_PAYMENT_KEY, "USED_PAYMENT_KEY");
            }
            String productId = CommonEndpoints.required(call, "product_id");
            String token = CommonEndpoints.required(call, "receipt");
            checkStorePurchase(token, productId, call.param("signature"), issued);
            JSONObject receipt = save(userKey, key, productId, call.param("order_id"), token,
                    Boolean.parseBoolean(call.param("is_subscription")));
            return new JSONObject().put("payment_key", key).put("order_id", receipt.getString("order_id"));
        });
        PlatformServer.route("/pay/subscription/check", call -> {
            String token = CommonEndpoints.required(call, "receipt");
            boolean held = false;
            for (JSONObject receipt : receipts(call.param("userkey"))) {
                held |= receipt.getBoolean("is_subscription") && receipt.getString("receipt").equals(token);
            }
            return new JSONObject().put("receipt", token).put("is_valid", held);
        });
        PlatformServer.route("/pay/fail/restore", call -> {
            String userKey = CommonEndpoints.required(call, "userkey");
            JSONArray keys = new JSONArray();
            for (Map.Entry<String, JSONObject> issued : KEYS.entrySet()) {
                if (issued.getValue().getString("userkey").equals(userKey) && !issued.getValue().getBoolean("used")) {
                    keys.put(issued.getKey());
                }
            }
            return paymentKeys(keys);
        });
        PlatformServer.route("/pay/subscription/restore", call -> {
            JSONArray keys = new JSONArray();
            for (JSONObject receipt : receipts(CommonEndpoints.required(call, "userkey"))) {
                if (receipt.getBoolean("is_subscription")) {
                    keys.put(receipt.getString("payment_key"));
                }
            }
            return paymentKeys(keys);
        });
        // Store purchases that carry a payment key: each one issued to the user and not yet used has
        // its receipt saved now.
        PlatformServer.route("/pay/history/restore", call -> {
            String userKey = CommonEndpoints.required(call, "userkey");
            JSONArray purchases = storePurchases(call);
            JSONArray keys = new JSONArray();
            for (int i = 0; i < purchases.length(); i++) {
                JSONObject purchase = purchases.getJSONObject(i);
                String key = purchase.optString("obfuscatedProfileId");
                JSONObject issued = KEYS.get(key);
                if (issued != null && issued.getString("userkey").equals(userKey) && !issued.getBoolean("used")) {
                    save(userKey, key, purchase.optString("productId"), purchase.optString("orderId"),
                            purchase.optString("purchaseToken"), "subs".equals(issued.optString("item_type")));
                    keys.put(key);
                }
            }
            return paymentKeys(keys);
        });
        // Store purchases without a payment key: a receipt no user holds is saved for this user;
        // the answer lists the receipts among them that this user holds.
        PlatformServer.route("/pay/history/restore/new", call -> {
            String userKey = CommonEndpoints.required(call, "userkey");
            JSONArray purchases = storePurchases(call);
            JSONArray restores = new JSONArray();
            for (int i = 0; i < purchases.length(); i++) {
                JSONObject purchase = purchases.getJSONObject(i);
                String token = purchase.optString("purchaseToken");
                String holder = holder(token);
                if (holder == null) {
                    save(userKey, "", purchase.optString("productId"), purchase.optString("orderId"), token, false);
                    holder = userKey;
                }
                if (userKey.equals(holder)) {
                    restores.put(new JSONObject().put("receipt", token).put("product_id", purchase.optString("productId")));
                }
            }
            if (restores.length() == 0) {
                throw new PlatformServer.Fail(NO_DATA, "NO_DATA");
            }
            return new JSONObject().put("restores", restores);
        });
        PlatformServer.route("/pay/subscriptions", call -> {
            JSONArray subscriptions = new JSONArray();
            for (JSONObject receipt : receipts(CommonEndpoints.required(call, "userkey"))) {
                if (receipt.getBoolean("is_subscription")) {
                    subscriptions.put(new JSONObject().put("product_id", receipt.getString("product_id"))
                            .put("payment_key", receipt.getString("payment_key")).put("order_id", receipt.getString("order_id")));
                }
            }
            return new JSONObject().put("subscriptions", subscriptions);
        });
    }

    /**
     * Refuses a receipt unless the store made it: the same token and product, and the same signature
     * where one is sent; under a payment key, only for the product that the key was issued for.
     */
    private static void checkStorePurchase(String token, String productId, String signature, JSONObject issued)
            throws Exception {
        String made = StandInStore.signatureOf(token, productId);
        if (made == null || (signature != null && !signature.equals(made))
                || (issued != null && !issued.getString("product_id").equals(productId))) {
            throw new PlatformServer.Fail(REFUSED_RECEIPT, "REFUSED_RECEIPT");
        }
    }

    /** The purchases of a restore, each checked with the store before any is credited; the SDK sends no signature there. */
    private static JSONArray storePurchases(PlatformServer.Call call) throws Exception {
        JSONArray purchases = PlatformServer.array(call.param("purchases"));
        for (int i = 0; i < purchases.length(); i++) {
            JSONObject purchase = purchases.optJSONObject(i);
            if (purchase == null) {
                throw new PlatformServer.Fail(REFUSED_RECEIPT, "REFUSED_RECEIPT");
            }
            checkStorePurchase(purchase.optString("purchaseToken"), purchase.optString("productId"), null,
                    KEYS.get(purchase.optString("obfuscatedProfileId")));
        }
        return purchases;
    }

    private static synchronized JSONObject save(String userKey, String key, String productId, String orderId, String token,
                                                boolean subscription) throws Exception {
        JSONObject receipt = new JSONObject().put("payment_key", key).put("product_id", productId)
                .put("order_id", orderId).put("receipt", token).put("is_subscription", subscription);
        RECEIPTS.computeIfAbsent(userKey, k -> new CopyOnWriteArrayList<>()).add(receipt);
        if (KEYS.containsKey(key)) {
            KEYS.get(key).put("used", true);
        }
        return receipt;
    }

    private static List<JSONObject> receipts(String userKey) {
        List<JSONObject> receipts = RECEIPTS.get(userKey);
        return receipts == null ? new ArrayList<>() : receipts;
    }

    /** The user key holding a receipt, or null. */
    private static String holder(String token) throws Exception {
        for (Map.Entry<String, List<JSONObject>> user : RECEIPTS.entrySet()) {
            for (JSONObject receipt : user.getValue()) {
                if (receipt.getString("receipt").equals(token)) {
                    return user.getKey();
                }
            }
        }
        return null;
    }

    private static JSONObject paymentKeys(JSONArray keys) throws Exception {
        if (keys.length() == 0) {
            throw new PlatformServer.Fail(NO_DATA, "NO_DATA");
        }
        return new JSONObject().put("payment_key", keys);
    }

    private static String issueKey(String clientSecret, String userKey) throws Exception {
        return "PK" + CommonEndpoints.sha256Hex(clientSecret + "|" + userKey + "|" + UUID.randomUUID()).substring(0, 24);
    }
}
