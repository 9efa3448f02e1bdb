// Stand-in for com.android.billingclient.api.BillingClientStateListener (Google Play Billing
// Library), written from this project's callers.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
