/*
 * Keeps only the order id stored for a payment key; the key given to the constructor is dropped
 * and cannot be read back from here.
 */
package com.galvano.platform.billing.internal;

/**
 * The order id last stored for a subscription's payment key (see BillingUtils.SaveLocalPayInfo).
 * The constructor still takes the payment key, as BillingUtils.GetLocalPayInfo passes it.
 */
public class LocalPayInfo {
    private final String mOrderId;

    public LocalPayInfo(String paymentKey, String orderId) {
        mOrderId = orderId;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
