/* Stand-in for the Play Billing library's AcknowledgePurchaseResponseListener (a callback of BillingClient). */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
