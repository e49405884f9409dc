/*
 * Connects to Play Billing and serves the SDK's market calls: it lists product details, owned
 * purchases and purchase history, runs one purchase flow at a time, and consumes or acknowledges
 * purchases. startIabService must run first, since every other call uses the client it builds, and
 * stopIabService drops that client. Each listing chains the same method from one-time products to
 * subscriptions. buyItem stores the flow's request item and callback, and onPurchasesUpdated takes
 * them back when Play reports the result. requestPurchase records purchases without a payment key
 * in a map that buyItemWithExternalPayment then reads.
 */
package com.galvano.platform.billing.pg.google;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.galvano.platform.billing.IIabService;
import com.galvano.platform.billing.JoypleIabAPI;
import com.galvano.platform.billing.internal.BillingUtils;
import com.galvano.platform.billing.model.AItemInfo;
import com.galvano.platform.billing.model.APurchase;
import com.galvano.platform.billing.model.ARequestItem;
import com.galvano.platform.billing.model.IabInventory;
import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;
import com.galvano.platform.common.core.JoypleResult;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The Google Play market module, over the Play Billing client. BillingUtils.CreateIabServe loads
 * it by name. A purchase flow carries the billing user as the account id and the payment key as
 * the profile id, so a store purchase without a profile id was made outside the SDK.
 */
public class GoogleIabService implements IIabService, PurchasesUpdatedListener {
    private static final String TAG = JoypleUtil.GetClassTagName(GoogleIabService.class);

    private final Activity mActivity;
    // The store's purchases made outside the SDK, by product id, as last listed.
    private final Map<String, GooglePurchase> mExternalPurchases = new ConcurrentHashMap<String, GooglePurchase>();
    /**
     * Null before startIabService and after stopIabService; every call that queries the store
     * needs it set.
     */
    private BillingClient mBillingClient;

    // The purchase flow in progress: its request item and the callback that waits for it.
    private ARequestItem mPurchaseRequestItem;
    /**
     * Set by buyItem and cleared as soon as onPurchasesUpdated or a failed launch takes it, so
     * each flow's callback is answered at most once from those paths.
     */
    private IJoypleResultCallback<APurchase> mPurchaseCallback;

    public GoogleIabService(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void startIabService(final IJoypleResultCallback<Void> callback) {
        // Play's builder requires pending purchases to be enabled. This object listens for every
        // purchase update, including updates from flows it did not start.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();
        startConnection(callback);
    }

    /**
     * onResume reuses this to reconnect. The callback hears only the setup result; a later
     * disconnect is only logged.
     */
    private void startConnection(final IJoypleResultCallback<Void> callback) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                JoypleLogger.d(TAG + "onBillingSetupFinished : %d", billingResult.getResponseCode());
                // A setup failure reaches the caller with Play's code and debug message; on
                // success the client is ready for queries.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    callback.onResult(JoypleResult.GetFailResult(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    return;
                }
                callback.onResult(JoypleResult.GetSuccessResult());
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Nothing reconnects here; onResume does it once it finds the client not ready.
                JoypleLogger.d(TAG + "onBillingServiceDisconnected");
            }
        });
    }

    @Override
    public boolean isIabServiceInitialized() {
        // True only while a client exists and Play reports it ready, e.g. false after a disconnect
        // until onResume reconnects.
        return mBillingClient != null && mBillingClient.isReady();
    }

    @Override
    public void stopIabService() {
        if (mBillingClient != null) {
            // Nulling the field makes isIabServiceInitialized false and makes onResume skip
            // reconnecting.
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    @Override
    public void requestItemDetails(boolean isSubscription, List<String> productIDList, final IJoypleResultCallback<List<AItemInfo>> callback) {
        // Every id in one call shares one product type, so one-time products and subscriptions
        // need separate calls.
        String productType = isSubscription ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
        List<QueryProductDetailsParams.Product> products = new ArrayList<QueryProductDetailsParams.Product>();
        for (String productId : productIDList) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(productType).build());
        }

        mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    callback.onResult(JoypleResult.GetFailResult(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    return;
                }

                // Builds one GoogleItemInfo for each set of details Play returns, in Play's order.
                List<AItemInfo> itemInfos = new ArrayList<AItemInfo>();
                for (ProductDetails productDetails : productDetailsList) {
                    itemInfos.add(new GoogleItemInfo(productDetails));
                }
                callback.onResult(JoypleResult.GetSuccessResult(itemInfos));
            }
        });
    }

    @Override
    public void requestPurchaseHistory(final IJoypleResultCallback<List<APurchase>> callback) {
        // Starts with one-time products and a fresh list that both passes fill.
        requestPurchaseHistory(BillingClient.ProductType.INAPP, new ArrayList<APurchase>(), callback);
    }

    // Lists the one-time products' history, then the subscriptions'.
    private void requestPurchaseHistory(final String productType, final List<APurchase> purchases, final IJoypleResultCallback<List<APurchase>> callback) {
        mBillingClient.queryPurchaseHistoryAsync(QueryPurchaseHistoryParams.newBuilder().setProductType(productType).build(), new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> records) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    callback.onResult(JoypleResult.GetFailResult(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    return;
                }

                for (PurchaseHistoryRecord record : records) {
                    // A history record has no account ids of its own; its purchase data carries them.
                    GooglePurchase purchase = new GooglePurchase(record.getOriginalJson(), record.getSignature(), null);
                    // newRequestItem turns an empty account id into the billing user, and the
                    // profile id, "" when absent, becomes the payment key; only the record's first
                    // product is used.
                    purchase.setRequestItem(newRequestItem(purchase.getObfuscatedAccountId(), productType, record.getProducts().get(0),
                            purchase.getObfuscatedProfileId()));
                    purchases.add(purchase);
                }

                // After the one-time pass the same list goes to the subscription pass. The
                // callback runs once, either after subscriptions or on the first failure, and a
                // failure drops the records already gathered.
                if (BillingClient.ProductType.INAPP.equals(productType)) {
                    requestPurchaseHistory(BillingClient.ProductType.SUBS, purchases, callback);
                    return;
                }
                callback.onResult(JoypleResult.GetSuccessResult(purchases));
            }
        });
    }

    @Override
    public void requestPurchase(final IJoypleResultCallback<IabInventory> callback) {
        // Cleared first so the map holds only this listing; an external purchase consumed since
        // the last listing can no longer be found.
        mExternalPurchases.clear();
        requestPurchase(BillingClient.ProductType.INAPP, new IabInventory(), callback);
    }

    // Lists the owned one-time products, then the subscriptions.
    private void requestPurchase(final String productType, final IabInventory inventory, final IJoypleResultCallback<IabInventory> callback) {
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    callback.onResult(JoypleResult.GetFailResult(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    return;
                }

                for (Purchase purchase : purchases) {
                    AccountIdentifiers identifiers = purchase.getAccountIdentifiers();
                    String productId = purchase.getProducts().get(0);
                    // Keyed by product id, so of two external purchases of one product only the
                    // later is kept; its request item gets the billing user and an empty payment
                    // key.
                    if (identifiers == null || ObjectUtils.isEmpty(identifiers.getObfuscatedProfileId())) {
                        inventory.addExternalPurchase(productId);
                        mExternalPurchases.put(productId, new GooglePurchase(purchase.getOriginalJson(), purchase.getSignature(),
                                newRequestItem(null, productType, productId, "")));
                        continue;
                    }
                    // The purchase carries the same user key and payment key that buyItem launched
                    // the flow with.
                    ARequestItem requestItem = newRequestItem(identifiers.getObfuscatedAccountId(), productType, productId, identifiers.getObfuscatedProfileId());
                    inventory.addPurchase(new GooglePurchase(purchase.getOriginalJson(), purchase.getSignature(), requestItem));
                }

                // Same two-pass chaining as requestPurchaseHistory, with one inventory gathering
                // both passes.
                if (BillingClient.ProductType.INAPP.equals(productType)) {
                    requestPurchase(BillingClient.ProductType.SUBS, inventory, callback);
                    return;
                }
                callback.onResult(JoypleResult.GetSuccessResult(inventory));
            }
        });
    }

    /**
     * extras is the server's answer to the payment key request; its "payment_key" goes on the
     * request item and into the purchase flow.
     */
    @Override
    public void buyItem(final Activity activity, final ARequestItem requestItem, final JSONObject extras, final IJoypleResultCallback<APurchase> callback) {
        if (extras != null) {
            // Null extras keep any key already set; extras without "payment_key" set it to "",
            // because optString returns "" for a missing key.
            requestItem.setPaymentKey(extras.optString("payment_key"));
        }

        // Precondition: the request item carries a GoogleItemInfo, which a successful
        // getCreateResult confirms.
        GoogleItemInfo itemInfo = (GoogleItemInfo) requestItem.getPGItemInfo();
        BillingFlowParams.ProductDetailsParams.Builder productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(itemInfo.getProductDetails());
        // Only subscription listings hold an offer token, and Play needs it to buy a subscription
        // offer; one-time products go without one.
        if (itemInfo.getOfferToken() != null) {
            productParams.setOfferToken(itemInfo.getOfferToken());
        }
        // Play returns the account and profile ids in the purchase data, which is how
        // requestPurchase later tells SDK purchases from external ones.
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productParams.build()))
                .setObfuscatedAccountId(requestItem.getUserKey())
                .setObfuscatedProfileId(requestItem.getPaymentKey())
                .build();

        // Stored before launching because Play reports the result later through
        // onPurchasesUpdated. Only one flow is tracked, so a second buyItem before that answer
        // replaces the first flow's callback.
        mPurchaseRequestItem = requestItem;
        mPurchaseCallback = callback;
        BillingResult launchResult = mBillingClient.launchBillingFlow(activity, flowParams);
        if (launchResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // Cleared before answering, so a later onPurchasesUpdated cannot answer this callback
            // a second time.
            mPurchaseCallback = null;
            callback.onResult(JoypleResult.GetFailResult(launchResult.getResponseCode(), launchResult.getDebugMessage()));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Taken and cleared first, so the callback is answered once even if Play reports updates
        // again.
        IJoypleResultCallback<APurchase> callback = mPurchaseCallback;
        mPurchaseCallback = null;
        if (callback == null) {
            // Not from a flow of this module: restoreItems picks such purchases up.
            JoypleLogger.d(TAG + "onPurchasesUpdated without a purchase flow : %d", billingResult.getResponseCode());
            return;
        }

        // Cancellations and errors keep Play's response code; an OK result with no purchases is
        // also reported as a failure, carrying OK's code 0.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
            callback.onResult(JoypleResult.GetFailResult(billingResult.getResponseCode(), billingResult.getDebugMessage()));
            return;
        }

        // Only the first purchase is used, since the flow buys one product; the stored request
        // item links it back to buyItem's request.
        Purchase purchase = purchases.get(0);
        callback.onResult(JoypleResult.GetSuccessResult(new GooglePurchase(purchase.getOriginalJson(), purchase.getSignature(), mPurchaseRequestItem)));
    }

    /**
     * A one-time product is consumed so it can be bought again; a subscription is only
     * acknowledged.
     */
    @Override
    public void consume(APurchase purchase, final IJoypleResultCallback<Void> callback) {
        if (purchase.isSubScription()) {
            // An already acknowledged subscription needs no store call, so the callback gets
            // success at once.
            if (purchase.isAcknowledged()) {
                callback.onResult(JoypleResult.GetSuccessResult());
                return;
            }
            mBillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getToken()).build(), new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    // Play's response code and message reach the caller through toVoidResult.
                    callback.onResult(toVoidResult(billingResult));
                }
            });
            return;
        }

        // Consuming by purchase token frees the product to be bought again, and the consumed
        // purchase no longer appears in requestPurchase's listing.
        mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                callback.onResult(toVoidResult(billingResult));
            }
        });
    }

    /**
     * Registers a purchase made outside the SDK under a payment key the game got from the server:
     * the store's purchase of the product without a payment key has its receipt saved under that
     * key and is then consumed.
     */
    @Override
    public void buyItemWithExternalPayment(final String productId, final String userKey, final String paymentKey, final IJoypleResultCallback<APurchase> callback) {
        // Lists the store first, which clears and refills mExternalPurchases, so the lookup below
        // sees the current state.
        requestPurchase(new IJoypleResultCallback<IabInventory>() {
            @Override
            public void onResult(JoypleResult<IabInventory> result) {
                if (!result.isSuccess()) {
                    callback.onResult(JoypleResult.GetFailResult(result));
                    return;
                }
                GooglePurchase externalPurchase = mExternalPurchases.get(productId);
                if (externalPurchase == null) {
                    // Without an external purchase of that product there is nothing to register,
                    // and Play's ITEM_NOT_OWNED code reports it.
                    callback.onResult(JoypleResult.GetFailResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED, "No external purchase : " + productId));
                    return;
                }

                // A new request item joins the listed purchase's receipt data and signature with
                // the game's user key and payment key.
                ARequestItem requestItem = newRequestItem(userKey, externalPurchase.getItemType(), productId, paymentKey);
                final GooglePurchase purchase = new GooglePurchase(externalPurchase.getOriginalJsonStr(), externalPurchase.getSignature(), requestItem);
                JoypleIabAPI.requestSaveReceipt(purchase, new IJoypleResultCallback<JSONObject>() {
                    @Override
                    public void onResult(JoypleResult<JSONObject> saveResult) {
                        // The purchase is consumed when saving succeeds or when
                        // BillingUtils.IsConsume accepts the error code; the consume result is
                        // only logged and never reaches the caller.
                        if (saveResult.isSuccess() || BillingUtils.IsConsume(saveResult.getErrorCode())) {
                            consume(purchase, new IJoypleResultCallback<Void>() {
                                @Override
                                public void onResult(JoypleResult<Void> consumeResult) {
                                    JoypleLogger.d(TAG + "external purchase consumed : %s", consumeResult.isSuccess());
                                }
                            });
                        }
                        // A failed save is reported to the caller even when the purchase was
                        // consumed above.
                        if (!saveResult.isSuccess()) {
                            callback.onResult(JoypleResult.GetFailResult(saveResult));
                            return;
                        }
                        callback.onResult(JoypleResult.GetSuccessResult((APurchase) purchase));
                    }
                });
            }
        });
    }

    @Override
    public ARequestItem createRequestItem(String userKey, String itemType, String productId, int quantity, String userContext, String orderName) {
        // The new item has no payment key or item details yet; both must be set before buyItem.
        return new GoogleRequestItem(userKey, itemType, productId, quantity, userContext, orderName);
    }

    /**
     * The Play purchase flow does not answer through activity results.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Connects again if the store dropped the connection while the game was away.
     */
    @Override
    public void onResume() {
        // Reconnects only a client that still exists, so nothing happens after stopIabService; the
        // result is only logged.
        if (mBillingClient != null && !mBillingClient.isReady()) {
            startConnection(new IJoypleResultCallback<Void>() {
                @Override
                public void onResult(JoypleResult<Void> result) {
                    JoypleLogger.d(TAG + "reconnected : %s", result.isSuccess());
                }
            });
        }
    }

    @Override
    public void onPause() {
        JoypleLogger.d(TAG + "onPause");
    }

    private ARequestItem newRequestItem(String userKey, String productType, String productId, String paymentKey) {
        // Purchases whose data lacks an account id, such as external ones, are filed under the
        // current billing user.
        if (ObjectUtils.isEmpty(userKey)) {
            userKey = JoypleGameInfoManager.GetInstance().getBillingUser();
        }
        ARequestItem requestItem = new GoogleRequestItem(userKey, productType, productId, 1, "", "");
        requestItem.setPaymentKey(paymentKey);
        return requestItem;
    }

    private static JoypleResult<Void> toVoidResult(BillingResult billingResult) {
        // Any code other than OK becomes a fail result that keeps Play's response code and debug
        // message.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            return JoypleResult.GetFailResult(billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
        return JoypleResult.GetSuccessResult();
    }
}
