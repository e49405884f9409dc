/*
 * Stand-in for the Play Billing library's BillingClient, the app's connection to the store. It
 * answers from StandInStore (unpaid unless a test sets otherwise) and, like the real client, calls
 * its listeners on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final String mPackageName;
    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private BillingClientStateListener mStateListener;
    private volatile boolean mReady;

    private BillingClient(Builder builder) {
        mPackageName = builder.mContext.getPackageName();
        mPurchasesUpdatedListener = builder.mListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        mStateListener = listener;
        synchronized (StandInStore.class) {
            StandInStore.CLIENTS.add(this);
        }
        mMainHandler.post(() -> {
            mReady = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        mReady = false;
        synchronized (StandInStore.class) {
            StandInStore.CLIENTS.remove(this);
        }
    }

    public boolean isReady() {
        return mReady;
    }

    void dropConnection() {
        mReady = false;
        final BillingClientStateListener listener = mStateListener;
        mMainHandler.post(() -> listener.onBillingServiceDisconnected());
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        if (!mReady) {
            mMainHandler.post(() -> listener.onProductDetailsResponse(disconnected(), new ArrayList<>()));
            return;
        }
        final List<ProductDetails> found = new ArrayList<>();
        synchronized (StandInStore.class) {
            for (QueryProductDetailsParams.Product product : params.mProducts) {
                ProductDetails details = StandInStore.PRODUCTS.get(product.mProductId);
                if (details != null && details.getProductType().equals(product.mProductType)) {
                    found.add(details);
                }
            }
        }
        mMainHandler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), found));
    }

    /** Opens the store's purchase screen; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!mReady) {
            return disconnected();
        }
        final String productId = params.mProductDetailsParams.get(0).mProductDetails.getProductId();
        final BillingResult outcome;
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (StandInStore.class) {
            if (StandInStore.ownedToken(productId) != null) {
                outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned: " + productId);
            } else if (StandInStore.PAID_NEXT.remove(productId)) {
                JSONObject json = StandInStore.purchase(mPackageName, productId, params.mObfuscatedAccountId, params.mObfuscatedProfileId);
                purchases.add(toPurchase(json));
                outcome = result(BillingResponseCode.OK, "");
            } else {
                outcome = result(BillingResponseCode.USER_CANCELED, "User canceled the purchase of " + productId);
            }
        }
        mMainHandler.post(() -> mPurchasesUpdatedListener.onPurchasesUpdated(outcome, purchases.isEmpty() ? null : purchases));
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        if (!mReady) {
            mMainHandler.post(() -> listener.onQueryPurchasesResponse(disconnected(), new ArrayList<>()));
            return;
        }
        final List<Purchase> purchases = new ArrayList<>();
        synchronized (StandInStore.class) {
            for (JSONObject json : StandInStore.OWNED.values()) {
                if (StandInStore.productType(json).equals(params.mProductType)) {
                    purchases.add(toPurchase(json));
                }
            }
        }
        mMainHandler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, final PurchaseHistoryResponseListener listener) {
        if (!mReady) {
            mMainHandler.post(() -> listener.onPurchaseHistoryResponse(disconnected(), null));
            return;
        }
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        synchronized (StandInStore.class) {
            for (JSONObject json : StandInStore.HISTORY.values()) {
                if (StandInStore.productType(json).equals(params.mProductType)) {
                    try {
                        records.add(new PurchaseHistoryRecord(json.toString(), StandInStore.sign(json.toString())));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        mMainHandler.post(() -> listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK, ""), records));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult outcome;
        synchronized (StandInStore.class) {
            if (!mReady) {
                outcome = disconnected();
            } else if (StandInStore.OWNED.remove(params.mPurchaseToken) != null) {
                outcome = result(BillingResponseCode.OK, "");
            } else {
                outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned: " + params.mPurchaseToken);
            }
        }
        mMainHandler.post(() -> listener.onConsumeResponse(outcome, params.mPurchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult outcome;
        synchronized (StandInStore.class) {
            JSONObject json = StandInStore.OWNED.get(params.mPurchaseToken);
            if (!mReady) {
                outcome = disconnected();
            } else if (json == null) {
                outcome = result(BillingResponseCode.ITEM_NOT_OWNED, "Not owned: " + params.mPurchaseToken);
            } else {
                try {
                    json.put("acknowledged", true);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                outcome = result(BillingResponseCode.OK, "");
            }
        }
        mMainHandler.post(() -> listener.onAcknowledgePurchaseResponse(outcome));
    }

    private static Purchase toPurchase(JSONObject json) {
        try {
            return new Purchase(json.toString(), StandInStore.sign(json.toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }
}
