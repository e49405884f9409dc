/*
 * Abstract base for a completed purchase from a market backend. It pairs the ARequestItem the
 * purchase was made for with receipt fields (original JSON, order id, token, transaction) that
 * subclasses fill in. The item-based getters return an empty string or false when no request item
 * is set, but getSaveReceiptDefaultParams reads the item directly, so setRequestItem must be
 * called before receipt parameters are built. Subclasses implement getSaveReceiptParams and can
 * start from the default map.
 */
package com.galvano.platform.billing.model;

import com.galvano.platform.common.JoypleGameInfoManager;
import com.galvano.platform.common.core.IJoypleResultCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class APurchase {
    protected ARequestItem          mRequestItem;

    protected JSONObject            mUserPurchaseData;

    protected String                mOriginalJson = "";
    protected String                mOrderId = "";
    protected String                mToken = "";
    protected String                mTransaction = "";

    protected boolean               mbNeedPaymentKeyInfo = false;
    /**
     * Starts as true; being protected, subclasses can set it to false.
     */
    protected boolean               mbAcknowledged = true;

    public void setRequestItem(final ARequestItem requestItem) {
        mRequestItem = requestItem;
    }

    public boolean isSubScription() {
        if(mRequestItem != null){
            return mRequestItem.isSubscription();
        }
        return false;
    }

    public String getOriginalJsonStr() {
        return mOriginalJson;
    }

    /**
     * Parses the stored text on every call, so with the default empty string it throws
     * JSONException.
     */
    public JSONObject getOriginalJson() throws JSONException{
        return new JSONObject(mOriginalJson);
    }
    public String getProductId() {
        if(mRequestItem != null){
            return mRequestItem.getProductId();
        }
        return "";
    }

    public String getItemType() {
        if(mRequestItem != null){
            return mRequestItem.getItemType();
        }
        return "";
    }

    public String getPaymentKey() {
        if(mRequestItem != null){
            return mRequestItem.getPaymentKey();
        }
        return "";
    }

    public String getOrderId() {
        return mOrderId;
    }
    public String getToken() {
        return mToken;
    }


    /**
     * Parses the string under user_purchase_data; a missing key gives an empty string whose parse
     * fails, the stack trace is printed, and mUserPurchaseData keeps its previous value.
     */
    public void setUserPurchaseData(JSONObject jsonObject) {
        if(jsonObject != null){
            String strUserPurchase = jsonObject.optString("user_purchase_data");
            try {
                mUserPurchaseData = new JSONObject(strUserPurchase);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isNeedPaymentKeyInfo() {
        return mbNeedPaymentKeyInfo;
    }

    public boolean isAcknowledged() {
        return mbAcknowledged;
    }

    public String getUserKey(){
        if(mRequestItem == null){
            return "";
        }
        return mRequestItem.getUserKey();
    }

    public abstract void getSaveReceiptParams(IJoypleResultCallback<Map<String, Object>> callback);

    /**
     * Builds a new map on each call. is_subscription comes from isSubScription, and order_id,
     * receipt and transaction come from the subclass fields, which are empty strings until set.
     */
    protected Map<String, Object> getSaveReceiptDefaultParams() {

        Map<String, Object> mapParams = new HashMap<String, Object>();

        mapParams.put("client_secret", JoypleGameInfoManager.GetInstance().getClientSecret());
        mapParams.put("market_code", mRequestItem.getMarket().getMarketCode(true));
        mapParams.put("userkey", mRequestItem.getUserKey());
        mapParams.put("product_id", mRequestItem.getProductId());
        mapParams.put("payment_key", mRequestItem.getPaymentKey());
        mapParams.put("money_type", mRequestItem.getMoneyType().getValue());
        mapParams.put("order_id", mOrderId);
        mapParams.put("receipt", mToken);
        mapParams.put("transaction", mTransaction);
        mapParams.put("is_subscription", isSubScription());


        return mapParams;
    }
}
