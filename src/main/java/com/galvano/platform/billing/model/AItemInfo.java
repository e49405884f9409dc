package com.galvano.platform.billing.model;

import com.galvano.platform.billing.internal.BillingUtils;

/**
 * A product as the market lists it. Each market module fills the fields from its own details.
 */
abstract public class AItemInfo {
    protected String    mProductId = "";
    protected String    mItemType = "";
    protected String    mTitle = "";
    protected String    mPrice = "";
    protected long      mPriceAmountMicros;
    protected String    mPriceCurrencyCode = "";

    public String getProductId() {
        return mProductId;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The price as the market formats it, e.g. "US$ 9.99".
     */
    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getCurrencySymbol() {
        return BillingUtils.GetCurrencySymbol(mPrice);
    }
}
