// Stand-in for Play Billing's SkuDetails: a product id and its price. The stand-in store offers
// no products, so none is created.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;

    /**
     * Unlike Play Billing, which builds SkuDetails from a JSON string, this takes the id and price
     * directly.
     */
    SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
