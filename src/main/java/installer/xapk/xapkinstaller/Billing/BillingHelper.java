/*
 * Wraps a Play Billing client for one-time (INAPP) products and reports every outcome through
 * BillingListener callbacks. The constructor builds the client with this object as its purchase
 * listener and connects at once. Each successful connection fetches product details into the
 * availableProducts cache and re-checks existing purchases. getProductDetails reads that cache to
 * supply launchPurchaseFlow. Purchases from onPurchasesUpdated and from the existing-purchase
 * query both pass through handlePurchase, which acknowledges a purchase before reporting success.
 */
package installer.xapk.xapkinstaller.Billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import installer.xapk.xapkinstaller.Xapk.MainScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingHelper implements PurchasesUpdatedListener {

    private static final String TAG = "BillingHelper";
    /**
     * Public, so callers can reach the client directly as well as through this helper.
     */
    public final BillingClient billingClient;
    private final BillingListener listener;
    private final Context context;
    /**
     * Starts empty and is replaced wholesale by each successful details query, so
     * getProductDetails returns null until the first query completes.
     */
    private List<ProductDetails> availableProducts = new ArrayList<>();

    public interface BillingListener {
        void onBillingSetupFinished(BillingResult billingResult);

        void onBillingServiceDisconnected();

        void onProductDetailsFetched(List<ProductDetails> productDetailsList);

        void onPurchaseSuccess(Purchase purchase);

        void onPurchaseAcknowledged(BillingResult billingResult);

        void onPurchaseFailed(BillingResult billingResult);

        void onPendingTransaction(Purchase purchase);

        void onUserCancelled();
    }

    public BillingHelper(Context context, BillingListener listener) {
        // Keeps the application context rather than the one passed in, so the helper does not hold
        // an Activity reachable.
        this.context = context.getApplicationContext();
        this.listener = listener;
        // Purchase updates are delivered to onPurchasesUpdated on this object, and
        // enablePendingPurchases lets PENDING purchases arrive for handlePurchase to report.
        this.billingClient = BillingClient.newBuilder(this.context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // Runs after listener is assigned because the connection callbacks call into it.
        connectToPlayBilling();
    }

    private void handlePurchase(Purchase purchase) {
        Log.d(TAG, "Handling purchase: OrderID: " + purchase.getOrderId() +
                ", Products: " + String.valueOf(purchase.getProducts()) +
                ", State: " + purchase.getPurchaseState());

        // Only PURCHASED and PENDING are acted on; any other state is logged and produces no
        // callback.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // An unacknowledged purchase reports success only once the acknowledgement returns OK;
            // a failed acknowledgement yields onPurchaseAcknowledged and nothing else, neither
            // success nor onPurchaseFailed.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(
                        acknowledgePurchaseParams,
                        billingResult -> {
                            Log.d(TAG, "Acknowledge result: " + billingResult.getResponseCode() + " Msg: " + billingResult.getDebugMessage());
                            if (listener != null) {
                                // Fires for every acknowledgement result and always precedes
                                // onPurchaseSuccess.
                                listener.onPurchaseAcknowledged(billingResult);
                            }

                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                Log.d(TAG, "Purchase acknowledged successfully: " + purchase.getOrderId());
                                if (listener != null) {
                                    listener.onPurchaseSuccess(purchase);
                                }
                            } else {
                                Log.e(TAG, "Failed to acknowledge purchase: " + purchase.getOrderId());
                            }
                        });
            } else {
                Log.d(TAG, "Purchase already acknowledged: " + purchase.getOrderId());
                // An already-acknowledged purchase reports success at once, with no
                // onPurchaseAcknowledged call.
                if (listener != null) {
                    listener.onPurchaseSuccess(purchase);
                }
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            Log.d(TAG, "Purchase is pending: " + purchase.getOrderId());
            if (listener != null) {
                listener.onPendingTransaction(purchase);
            }
        }
    }

    public void connectToPlayBilling() {
        // When already connected, startConnection is skipped and both queries are simply re-run;
        // resume depends on this to refresh state.
        if (billingClient.isReady()) {
            queryProductDetails();
            queryExistingPurchases();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d(TAG, "Billing Setup Finished. Response code: " + billingResult.getResponseCode() + " Msg: " + billingResult.getDebugMessage());
                if (listener != null) {
                    listener.onBillingSetupFinished(billingResult);
                }
                // The queries run only after an OK setup, so a failed setup leaves the cached
                // details unchanged.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryProductDetails();
                    queryExistingPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (listener != null) {
                    listener.onBillingServiceDisconnected();
                }
            }
        });
    }

    public void endConnection() {
        // Only ends a connection that is ready.
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * Linear search by product id over the cache; returns null for an id that the last successful
     * query did not return.
     */
    public ProductDetails getProductDetails(String sku) {
        for (ProductDetails details : availableProducts) {
            if (details.getProductId().equals(sku)) {
                return details;
            }
        }
        Log.w(TAG, "No ProductDetails found in cache for SKU: " + sku);
        return null;
    }

    public void launchPurchaseFlow(Activity activity, ProductDetails productDetails) {
        // The purchase is not queued: SERVICE_DISCONNECTED is reported, a reconnect starts, and
        // the caller has to launch again.
        if (!billingClient.isReady()) {
            if (listener != null) {
                listener.onPurchaseFailed(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
                        .setDebugMessage("Billing service not ready. Please try again.")
                        .build());
            }
            connectToPlayBilling();
            return;
        }

        // Covers a null from getProductDetails when the cache lacked the id.
        if (productDetails == null) {
            if (listener != null) {
                listener.onPurchaseFailed(BillingResult.newBuilder()
                        .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE)
                        .setDebugMessage("Product information is missing. Please try again.")
                        .build());
            }
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // This result only tells whether the flow opened; the purchase outcome arrives later in
        // onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Failed to launch billing flow: " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
            if (listener != null) {
                listener.onPurchaseFailed(billingResult);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated. Response code: " + billingResult.getResponseCode() + " Msg: " + billingResult.getDebugMessage());
        // An OK code with a null list falls to the last branch and is reported through
        // onPurchaseFailed carrying the OK code.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (listener != null) {
                listener.onUserCancelled();
            }
        } else {
            Log.e(TAG, "Purchase update error: " + billingResult.getDebugMessage());
            if (listener != null) {
                listener.onPurchaseFailed(billingResult);
            }
        }
    }

    public void queryExistingPurchases() {
        if (!billingClient.isReady()) {
            return;
        }
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, purchases) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                        Log.d(TAG, "Existing INAPP purchases queried. Count: " + purchases.size());
                        boolean hasPremium = false;
                        for (Purchase purchase : purchases) {
                            // A purchase counts only if every product in it is listed in
                            // ALL_ENTITLEMENT_SKUS and it is PURCHASED; one holding a listed and
                            // an unlisted product is skipped, and pending purchases are not passed
                            // to handlePurchase here.
                            if (ProductSKUs.ALL_ENTITLEMENT_SKUS.containsAll(purchase.getProducts()) &&
                                    purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                handlePurchase(purchase);
                                hasPremium = true;
                            }
                        }
                        // Premium is removed only when no matching purchase was found and the
                        // listener is a MainScreen; with other listeners, or when the query itself
                        // fails, premium state is left as it is.
                        if (!hasPremium && listener instanceof MainScreen) {
                            PremiumManager.getInstance(context).removePremium();
                        }
                    } else {
                        Log.e(TAG, "Error querying existing INAPP purchases: " + billingResult.getDebugMessage());
                    }
                }
        );
    }

    public void queryProductDetails() {
        if (!billingClient.isReady()) {
            return;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        // Builds one INAPP product entry per SKU.
        for (String productId : ProductSKUs.ALL_ENTITLEMENT_SKUS) {
            // Use BillingClient.ProductType.INAPP for one-time products
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }

        // With no SKUs, an empty list is reported and no query is sent.
        if (productList.isEmpty()) {
            if (listener != null) listener.onProductDetailsFetched(Collections.emptyList());
            return;
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                Log.d(TAG, "Product details fetched successfully: " + productDetailsList.size() + " items.");
                // Clear then addAll replaces the cache; on failure the old cache stays, but the
                // listener is still given an empty list.
                availableProducts.clear();
                availableProducts.addAll(productDetailsList);
                if (listener != null) {
                    listener.onProductDetailsFetched(productDetailsList);
                }
            } else {
                Log.e(TAG, "Error fetching product details: " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                if (listener != null) {
                    listener.onProductDetailsFetched(Collections.emptyList());
                }
            }
        });
    }

    public void resume() {
        // Reconnects if needed; when already connected, re-runs the details and purchase queries.
        connectToPlayBilling();
    }
}
