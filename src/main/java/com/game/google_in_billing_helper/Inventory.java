/*
 * Maps each verified purchase's sku to its Purchase. A later purchase with the same sku replaces
 * the earlier one, and only classes in this package can add entries.
 */
package com.game.google_in_billing_helper;

import java.util.HashMap;
import java.util.Map;

/** The player's owned items by sku. */
public class Inventory {
    private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
