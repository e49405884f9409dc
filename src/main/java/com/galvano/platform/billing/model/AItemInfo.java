/*
 * Base for market product listings: each subclass sets the protected fields from its store's
 * details, and the getters return them as set.
 */
package com.galvano.platform.billing.model;

import com.galvano.platform.billing.internal.BillingUtils;

/**
 * A product as the market lists it. Each market module fills the fields from its own details.
 */
abstract public class AItemInfo {
    /**
     * Fields start as "", so a field a market leaves unset reads as "" rather than null, and
     * getCurrencySymbol always gets a string to work on.
     */
    protected String    mProductId = "";
    protected String    mItemType = "";
    protected String    mPrice = "";

    public String getProductId() {
        return mProductId;
    }

    public String getItemType() {
        return mItemType;
    }

    /**
     * The price as the market formats it, e.g. "US$ 9.99".
     */
    public String getPrice() {
        return mPrice;
    }

    public String getCurrencySymbol() {
        return BillingUtils.GetCurrencySymbol(mPrice);
    }
}
