/*
 * Google Play request item: it reports GOOGLE as its market and checks that the attached item
 * details match its product type.
 */
package com.galvano.platform.billing.pg.google;

import com.android.billingclient.api.BillingClient;
import com.galvano.platform.billing.model.ARequestItem;
import com.galvano.platform.common.core.Market;

/**
 * A Google Play purchase request. It can be bought only with the store's details of the product.
 */
public class GoogleRequestItem extends ARequestItem {

    public GoogleRequestItem(String userKey, String itemType, String productId, int quantity, String userContext, String orderName) {
        super(userKey, itemType, productId, quantity, userContext, orderName);
    }

    @Override
    public Market getMarket() {
        return Market.GOOGLE;
    }

    @Override
    public InAppItemResult getCreateResult() {
        // Fails unless Play details are attached and their product type matches, e.g. a request
        // made with "subs" against details of type "inapp" gives ITEM_UNAVAILABLE. Play's OK code
        // is 0, which is the success that InAppItemResult expects.
        if (!(mItemInfo instanceof GoogleItemInfo) || !mItemType.equals(mItemInfo.getItemType())) {
            return new InAppItemResult(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "Item unavailable : " + mProductId);
        }
        return new InAppItemResult(BillingClient.BillingResponseCode.OK, "");
    }
}
