/*
 * Part of the stand-in for the Play Billing library: the store's side that the real library reaches
 * through the device's store app (the product list, what is owned, the purchase history). It answers
 * unpaid: nothing is owned and a purchase flow ends cancelled, unless a test's own call sets a
 * product's details, a purchase for the next flow to return, or a purchase made outside the app.
 */
package com.android.billingclient.api;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInStore {

    static final Map<String, ProductDetails> PRODUCTS = new HashMap<>();
    static final Set<String> PAID_NEXT = new HashSet<>();
    /** Owned purchases by token, oldest first. */
    static final Map<String, JSONObject> OWNED = new LinkedHashMap<>();
    /** The latest purchase of each product, consumed or not. */
    static final Map<String, JSONObject> HISTORY = new LinkedHashMap<>();
    static final List<BillingClient> CLIENTS = new ArrayList<>();

    private StandInStore() {
    }

    public static synchronized void setProductDetails(String productId, String productType, String formattedPrice) {
        ProductDetails.PricingPhase price = new ProductDetails.PricingPhase(formattedPrice);
        PRODUCTS.put(productId, new ProductDetails(productId, productType, price, UUID.randomUUID().toString()));
    }

    /** The next purchase flow for this product ends paid. */
    public static synchronized void setPurchaseToReturn(String productId) {
        PAID_NEXT.add(productId);
    }

    /** A purchase the user made in the store itself, outside the app: it carries no account ids. */
    public static synchronized void addOwnedPurchase(Context context, String productId) {
        purchase(context.getPackageName(), productId, null, null);
    }

    public static synchronized boolean isOwned(String productId) {
        return ownedToken(productId) != null;
    }

    /**
     * The signature the store gives its purchase of this product under this token, or null when it
     * made no such purchase: what the platform server checks a receipt against.
     */
    public static synchronized String signatureOf(String purchaseToken, String productId) {
        for (JSONObject json : HISTORY.values()) {
            if (json.optString("purchaseToken").equals(purchaseToken) && json.optString("productId").equals(productId)) {
                return sign(json.toString());
            }
        }
        return null;
    }

    /** Drops every client's connection, as the store app does when it is updated. */
    public static void disconnect() {
        List<BillingClient> clients;
        synchronized (StandInStore.class) {
            clients = new ArrayList<>(CLIENTS);
            CLIENTS.clear();
        }
        for (BillingClient client : clients) {
            client.dropConnection();
        }
    }

    public static synchronized void reset() {
        PRODUCTS.clear();
        PAID_NEXT.clear();
        OWNED.clear();
        HISTORY.clear();
    }

    static synchronized String ownedToken(String productId) {
        for (Map.Entry<String, JSONObject> owned : OWNED.entrySet()) {
            if (owned.getValue().optString("productId").equals(productId)) {
                return owned.getKey();
            }
        }
        return null;
    }

    static synchronized String productType(JSONObject purchase) {
        ProductDetails details = PRODUCTS.get(purchase.optString("productId"));
        return details == null ? BillingClient.ProductType.INAPP : details.getProductType();
    }

    static synchronized JSONObject purchase(String packageName, String productId, String accountId, String profileId) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + digits(4) + "-" + digits(4) + "-" + digits(4) + "-" + digits(5));
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 1);
            json.put("purchaseToken", packageName + "." + UUID.randomUUID());
            json.put("quantity", 1);
            json.put("acknowledged", false);
            if (accountId != null) {
                json.put("obfuscatedAccountId", accountId);
                json.put("obfuscatedProfileId", profileId);
            }
            OWNED.put(json.getString("purchaseToken"), json);
            HISTORY.put(productId, json);
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String digits(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append((int) (Math.random() * 10));
        }
        return builder.toString();
    }
}
