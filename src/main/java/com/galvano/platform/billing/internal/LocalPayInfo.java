package com.galvano.platform.billing.internal;

/**
 * A subscription's payment key and the order id last stored for it (see BillingUtils.SaveLocalPayInfo).
 */
public class LocalPayInfo {
    private final String mPaymentKey;
    private final String mOrderId;

    public LocalPayInfo(String paymentKey, String orderId) {
        mPaymentKey = paymentKey;
        mOrderId = orderId;
    }

    public String getPaymentKey() {
        return mPaymentKey;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
