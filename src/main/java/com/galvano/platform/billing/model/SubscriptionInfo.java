/*
 * Reads a subscription's product id and payment key from one server JSON entry.
 */
package com.galvano.platform.billing.model;

import org.json.JSONObject;

/**
 * A subscription the server holds for the user.
 */
public class SubscriptionInfo {
    private final String mProductId;
    private final String mPaymentKey;

    /**
     * optString gives "" for a missing key, so neither field is ever null; the JSON object itself
     * must not be null.
     */
    public SubscriptionInfo(JSONObject json) {
        mProductId = json.optString("product_id");
        mPaymentKey = json.optString("payment_key");
    }

    public String getProductId() {
        return mProductId;
    }

    public String getPaymentKey() {
        return mPaymentKey;
    }
}
