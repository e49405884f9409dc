/* Stand-in for the Play Billing library's ConsumeResponseListener (a callback of BillingClient). */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
