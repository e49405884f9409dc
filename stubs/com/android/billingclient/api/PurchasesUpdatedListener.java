/* Stand-in for the Play Billing library's PurchasesUpdatedListener (a callback of BillingClient). */
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
