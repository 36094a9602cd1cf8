/*
 * Stand-in for the in-app billing helper's inventory (billing is not rebuilt; see IabHelper).
 * The products the store reports as bought, by SKU: none unless a test filled IabHelper.paidSkus.
 * It holds no product details.
 */
package com.brideno.core.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
