/*
 * Indexes owned purchases by SKU in a map that only the constructor fills; getPurchase afterwards
 * only reads it.
 */
package com.dalrolia.debug;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Inventory(Purchase... owned) {
        for (Purchase purchase : owned) {
            // When two purchases share a SKU, the later argument replaces the earlier one.
            purchases.put(purchase.getSku(), purchase);
        }
    }

    /**
     * @return the purchase of the given SKU, or null when it is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
