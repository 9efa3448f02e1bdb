// Stand-in for com.android.billingclient.api.ProductDetailsResponseListener (Google Play Billing
// Library), written from this project's callers.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
