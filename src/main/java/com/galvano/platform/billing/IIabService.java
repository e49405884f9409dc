/*
 * Declares the operations each market billing backend provides: starting and stopping the service,
 * item-detail and purchase queries, buying, consuming and external-payment purchases, with results
 * delivered through IJoypleResultCallback. BillingUtils.CreateIabServe builds instances of it, and
 * CheckDefaultBilling fails when no instance exists yet. Activity results and resume and pause
 * events are passed in through the last three methods.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;

import com.galvano.platform.billing.model.AItemInfo;
import com.galvano.platform.billing.model.APurchase;
import com.galvano.platform.billing.model.ARequestItem;
import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.common.core.IJoypleResultCallback;

import java.util.List;

import org.json.JSONObject;

public interface IIabService {

    void startIabService(IJoypleResultCallback<Void> callback);
    boolean isIabServiceInitialized();
    void stopIabService();

    void requestItemDetails(boolean isSubscription, List<String> productIDList, final IJoypleResultCallback<List<AItemInfo>> callback);
    void requestPurchaseHistory(IJoypleResultCallback<List<APurchase>> callback);
    void requestPurchase(IJoypleResultCallback<IabInventory> callback);

    void buyItem(final Activity activity, final ARequestItem requestItem, final JSONObject extras, final IJoypleResultCallback<APurchase> callback);
    void consume(APurchase purchase, IJoypleResultCallback<Void> callback);
    void buyItemWithExternalPayment(String productId, String userKey, String paymentKey, IJoypleResultCallback<APurchase> callback);

    /**
     * Returns an ARequestItem, the type buyItem takes as its request.
     */
    ARequestItem createRequestItem(String userKey, String itemType, String productId, int quantity, String userContext, String orderName);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();
    void onPause();
}
