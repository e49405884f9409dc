/*
 * Base for per-market purchase requests. The constructor fixes who buys what and how many. The
 * payment key and the store's item details are set afterwards. Each market decides through
 * getCreateResult whether the request can be bought, with InAppItemResult carrying that answer.
 */
package com.galvano.platform.billing.model;

import com.galvano.platform.common.core.Market;

/**
 * One purchase request: who buys which product, and the payment key the server issues for it.
 * Each market module makes its own from IIabService.createRequestItem.
 */
abstract public class ARequestItem {

    /**
     * Only one money kind exists, and getMoneyType always returns CASH, whose value is 1.
     */
    public enum MoneyType {
        CASH(1);

        private final int mValue;

        MoneyType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Whether a request item can be bought. A response of 0 is success; any other is the error
     * code handed to the game.
     */
    public static class InAppItemResult {
        private final int mResponse;
        private final String mMessage;

        public InAppItemResult(int response, String message) {
            mResponse = response;
            mMessage = message;
        }

        public boolean isSuccess() {
            return mResponse == 0;
        }

        public int getResponse() {
            return mResponse;
        }

        public String getMessage() {
            return mMessage;
        }
    }

    /**
     * Fixed at construction; a market module reads them when it builds its purchase flow, e.g. the
     * Google module sends the user key as the flow's account id.
     */
    protected final String  mUserKey;
    protected final String  mItemType;
    protected final String  mProductId;
    protected final int     mQuantity;
    protected final String  mUserContext;
    protected final String  mOrderName;

    /**
     * Mutable, unlike the fields above: set once the server answers the key request, or, for a
     * restored Google purchase, from the store's profile id.
     */
    protected String        mPaymentKey = "";
    /**
     * Null until a market module attaches the store's listing; GoogleRequestItem.getCreateResult
     * reports the item unavailable while it is null or belongs to another market.
     */
    protected AItemInfo     mItemInfo;

    protected ARequestItem(String userKey, String itemType, String productId, int quantity, String userContext, String orderName) {
        mUserKey = userKey;
        mItemType = itemType;
        mProductId = productId;
        mQuantity = quantity;
        mUserContext = userContext;
        mOrderName = orderName;
    }

    public abstract Market getMarket();

    public abstract InAppItemResult getCreateResult();

    /**
     * Compares with the store's subscription type string "subs"; calling equals on the literal
     * also gives false rather than throwing when the item type is null.
     */
    public boolean isSubscription() {
        return "subs".equals(mItemType);
    }

    public String getUserKey() {
        return mUserKey;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getProductId() {
        return mProductId;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public String getUserContext() {
        return mUserContext;
    }

    public String getOrderName() {
        return mOrderName;
    }

    public MoneyType getMoneyType() {
        return MoneyType.CASH;
    }

    /**
     * Never null: "" until the server has issued a key.
     */
    public String getPaymentKey() {
        return mPaymentKey;
    }

    public void setPaymentKey(String paymentKey) {
        mPaymentKey = paymentKey == null ? "" : paymentKey;
    }

    public AItemInfo getPGItemInfo() {
        return mItemInfo;
    }

    public void setPGItemInfo(AItemInfo itemInfo) {
        mItemInfo = itemInfo;
    }

    @Override
    public String toString() {
        // The market part comes from the subclass's getMarket, so each market names itself in the
        // text.
        return "[ RequestItem ] market : " + getMarket() + ", userKey : " + mUserKey + ", itemType : " + mItemType
                + ", productId : " + mProductId + ", quantity : " + mQuantity + ", userContext : " + mUserContext
                + ", orderName : " + mOrderName + ", paymentKey : " + mPaymentKey;
    }
}
