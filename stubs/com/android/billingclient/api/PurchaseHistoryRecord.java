/* Stand-in for the Play Billing library's PurchaseHistoryRecord: the latest purchase of a product, consumed or not. */
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {

    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        mJson = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public List<String> getProducts() {
        return Purchase.products(mJson);
    }
}
