/* Stand-in for the Play Billing library's PurchaseHistoryResponseListener (a callback of BillingClient). */
package com.android.billingclient.api;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, java.util.List<PurchaseHistoryRecord> records);
}
