/*
 * Stand-in for the in-app billing helper's product details (billing is not rebuilt; see IabHelper).
 * The store is never reached, so no product has details: Inventory.getSkuDetails answers null and
 * no SkuDetails is ever made. The class holds only the getters the app reads.
 */
package com.brideno.core.inappbilling.util;

public class SkuDetails {

    private SkuDetails() {
    }

    public String getPrice() {
        return null;
    }

    public String getDescription() {
        return null;
    }
}
