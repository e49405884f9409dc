/*
 * Builds a purchase from Play's purchase JSON and signature. The order id, token, acknowledged
 * flag and account ids are read from the JSON, and the signature is added to the default
 * receipt-saving params.
 */
package com.galvano.platform.billing.pg.google;

import com.galvano.platform.billing.model.APurchase;
import com.galvano.platform.billing.model.ARequestItem;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;

import java.util.Map;

import org.json.JSONObject;

/**
 * A Google Play purchase. The server checks the receipt against the purchase data ("transaction")
 * and its signature.
 */
public class GooglePurchase extends APurchase {
    private final String mSignature;
    private final String mObfuscatedAccountId;
    private final String mObfuscatedProfileId;

    public GooglePurchase(String originalJson, String signature, ARequestItem requestItem) {
        // Unparsable or null JSON becomes an empty object, so every string field below reads as ""
        // instead of the constructor throwing.
        JSONObject json = parse(originalJson);
        mOriginalJson = originalJson;
        mTransaction = originalJson;
        mOrderId = json.optString("orderId");
        mToken = json.optString("purchaseToken");
        // A missing "acknowledged" counts as true, so consume never acknowledges such a
        // subscription and reports success at once.
        mbAcknowledged = json.optBoolean("acknowledged", true);
        mObfuscatedAccountId = json.optString("obfuscatedAccountId");
        mObfuscatedProfileId = json.optString("obfuscatedProfileId");
        mSignature = signature;
        // setRequestItem runs last; the history path calls it again later, with a request item
        // built from the account ids parsed here.
        setRequestItem(requestItem);
    }

    public String getSignature() {
        return mSignature;
    }

    /**
     * The purchase data's "obfuscatedAccountId", or "" without one.
     */
    String getObfuscatedAccountId() {
        return mObfuscatedAccountId;
    }

    /**
     * The purchase data's "obfuscatedProfileId", or "" without one.
     */
    String getObfuscatedProfileId() {
        return mObfuscatedProfileId;
    }

    @Override
    public void getSaveReceiptParams(IJoypleResultCallback<Map<String, Object>> callback) {
        Map<String, Object> params = getSaveReceiptDefaultParams();
        params.put("signature", mSignature);
        // The params are complete at once, so the callback runs before this method returns.
        callback.onResult(JoypleResult.GetSuccessResult(params));
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
