/*
 * Stand-in for the in-app billing helper's purchase (billing is not rebuilt; see IabHelper).
 * What the store answers for one product: its SKU, and for a paid one an order id and a purchase
 * token. A purchase flow that ends unpaid still hands one over, with the SKU and neither of those.
 */
package com.brideno.core.inappbilling.util;

public class Purchase {

    private final String sku;
    private final String orderId;
    private final String token;
    private final String developerPayload;

    Purchase(String sku, String orderId, String token, String developerPayload) {
        this.sku = sku;
        this.orderId = orderId;
        this.token = token;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
