/*
 * Immutable holder of a SKU, which Inventory uses as its map key.
 */
package com.dalrolia.debug;

/**
 * An owned in-app product.
 */
public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + sku;
    }
}
