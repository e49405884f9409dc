/*
 * Collects one listing of the store's purchases into two lists, in the order the market module
 * adds them; for Google that is one-time products first, then subscriptions.
 */
package com.galvano.platform.billing.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What the market holds for the user. Purchases made through the SDK (each with its request item
 * set) are restored; external purchases (the product ids of purchases made outside the SDK) are
 * handed to the game.
 */
public class IabInventory {
    private final List<APurchase> mPurchases = new ArrayList<APurchase>();
    private final List<String> mExternalPurchases = new ArrayList<String>();

    public void addPurchase(APurchase purchase) {
        mPurchases.add(purchase);
    }

    public void addExternalPurchase(String productId) {
        mExternalPurchases.add(productId);
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show in this inventory.
     */
    public List<APurchase> getPurchases() {
        return mPurchases;
    }

    public List<String> getExternalPurchases() {
        return mExternalPurchases;
    }
}
