/*
 * Callback pairing the billing outcome with the purchase it produced.
 */
package com.dalrolia.debug;

/**
 * Told when a purchase flow has finished; info is the purchase made, if any.
 */
public interface PurchaseFinishedListener {

    void onPurchaseFinished(ErrorDetail result, Purchase info);
}
