// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing Library), written from
// this project's callers. Only the stand-in BillingClient's test hooks ever hand one out.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1, PENDING = 2;
    }

    private final String orderId;
    private final List<String> products;
    private final int purchaseState;
    private final boolean acknowledged;

    // Package-private: made only by tests.
    Purchase(String orderId, List<String> products, int purchaseState, boolean acknowledged) {
        this.orderId = orderId;
        this.products = products;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getOrderId() {
        return orderId;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return "token-" + orderId;
    }
}
