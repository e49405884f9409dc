/*
 * Wraps Play's ProductDetails as a product listing. It copies the id, type and price into the base
 * fields and keeps the details and offer token for buyItem's purchase flow.
 */
package com.galvano.platform.billing.pg.google;

import com.android.billingclient.api.ProductDetails;
import com.galvano.platform.billing.model.AItemInfo;

/**
 * A product as Google Play lists it. A subscription takes its price from the first pricing phase
 * of its first offer.
 */
public class GoogleItemInfo extends AItemInfo {
    private final ProductDetails mProductDetails;
    private String mOfferToken;

    public GoogleItemInfo(ProductDetails productDetails) {
        mProductDetails = productDetails;
        mProductId = productDetails.getProductId();
        mItemType = productDetails.getProductType();

        // One-time products carry one-time offer details; subscriptions have none and take the
        // offer branch. Details with neither leave the price at "".
        ProductDetails.OneTimePurchaseOfferDetails oneTimeDetails = productDetails.getOneTimePurchaseOfferDetails();
        if (oneTimeDetails != null) {
            setPrice(oneTimeDetails.getFormattedPrice());
        } else if (productDetails.getSubscriptionOfferDetails() != null && productDetails.getSubscriptionOfferDetails().size() > 0) {
            ProductDetails.SubscriptionOfferDetails offer = productDetails.getSubscriptionOfferDetails().get(0);
            // The first phase is what the buyer pays first, so an offer that opens with a trial
            // phase shows that phase's price, not the later recurring one.
            ProductDetails.PricingPhase phase = offer.getPricingPhases().getPricingPhaseList().get(0);
            mOfferToken = offer.getOfferToken();
            setPrice(phase.getFormattedPrice());
        }
    }

    private void setPrice(String price) {
        mPrice = price;
    }

    public ProductDetails getProductDetails() {
        return mProductDetails;
    }

    /**
     * Null for a one-time product.
     */
    public String getOfferToken() {
        return mOfferToken;
    }
}
