/*
 * Callback pairing the query outcome with the Inventory of owned purchases it produced.
 */
package com.dalrolia.smallapp.recentapp.util;

import com.dalrolia.debug.ErrorDetail;
import com.dalrolia.debug.Inventory;

/**
 * Told when the inventory query has finished.
 */
public interface InventoryListener {

    void onInventoryFinished(ErrorDetail result, Inventory inventory);
}
