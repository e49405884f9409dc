/* Stand-in for the Play Billing library's ProductDetails: a product as the store lists it. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {

    private final String mProductId;
    private final String mProductType;
    private final PricingPhase mPrice;
    private final String mOfferToken;

    ProductDetails(String productId, String productType, PricingPhase price, String offerToken) {
        mProductId = productId;
        mProductType = productType;
        mPrice = price;
        mOfferToken = offerToken;
    }

    public String getProductId() {
        return mProductId;
    }

    public String getProductType() {
        return mProductType;
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(mProductType) ? new OneTimePurchaseOfferDetails(mPrice) : null;
    }

    /** Null for a one-time product; otherwise one base offer with one pricing phase. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return BillingClient.ProductType.SUBS.equals(mProductType)
                ? Collections.singletonList(new SubscriptionOfferDetails(mOfferToken, mPrice)) : null;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final PricingPhase mPrice;

        OneTimePurchaseOfferDetails(PricingPhase price) {
            mPrice = price;
        }

        public String getFormattedPrice() {
            return mPrice.getFormattedPrice();
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String mOfferToken;
        private final PricingPhases mPricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhase price) {
            mOfferToken = offerToken;
            mPricingPhases = new PricingPhases(Collections.singletonList(price));
        }

        public String getOfferToken() {
            return mOfferToken;
        }

        public PricingPhases getPricingPhases() {
            return mPricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> mList;

        PricingPhases(List<PricingPhase> list) {
            mList = list;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return mList;
        }
    }

    public static final class PricingPhase {
        private final String mFormattedPrice;

        PricingPhase(String formattedPrice) {
            mFormattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return mFormattedPrice;
        }
    }
}
