// Stand-in for the Play Billing client, which no registry here serves.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    /**
     * Keeps the argument itself as the SKU, unlike Play Billing, whose SkuDetails constructor
     * parses a JSON string.
     */
    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
