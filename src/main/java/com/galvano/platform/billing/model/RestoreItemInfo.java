/*
 * Plain holder whose two lists start empty; the setters replace a list outright rather than adding
 * to it.
 */
package com.galvano.platform.billing.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a restore: the payment keys the server reports, and the product ids of purchases
 * made outside the SDK.
 */
public class RestoreItemInfo {
    private List<String> mPaymentKeys = new ArrayList<String>();
    private List<String> mExternalPurchases = new ArrayList<String>();

    public List<String> getPaymentKeys() {
        return mPaymentKeys;
    }

    /**
     * Passing null here makes getPaymentKeys return null instead of the empty default.
     */
    public void setPaymentKeys(List<String> paymentKeys) {
        mPaymentKeys = paymentKeys;
    }

    public List<String> getExternalPurchases() {
        return mExternalPurchases;
    }

    public void setExternalPurchase(List<String> externalPurchases) {
        mExternalPurchases = externalPurchases;
    }
}
