// Stand-in for Play Billing's Purchase: one owned product. The store never creates one; the
// public constructor is a test hook (with BillingClient.setTestPurchases).
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final int purchaseState;

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    public Purchase(String sku, int purchaseState) {
        this.sku = sku;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        // Always false in this stub; Play Billing reads the flag from the purchase data.
        return false;
    }

    public String getPurchaseToken() {
        // Derived from the SKU in this stub, so every purchase of one product shares a token; Play
        // Billing's token comes from the purchase data.
        return "token:" + sku;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
