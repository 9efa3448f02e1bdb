/*
 * Starts the launcher's screens and sells the premium upgrade. onCreate gives the application
 * context to ToastUtil and AppUtils, then wires each entry button to its screen. Purchases run
 * through BillingHelper, which reports back to this activity. showPremiumDialog shows the dialog
 * under the tag "PremiumDialog" and asks for product details. onProductDetailsFetched and
 * onPurchaseSuccess find that dialog again by the same tag, and the dialog's activate callback
 * starts the purchase flow for the details it was given.
 */
package installer.xapk.xapkinstaller.Xapk;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

import installer.xapk.xapkinstaller.AppResources;
import installer.xapk.xapkinstaller.Billing.BillingHelper;
import installer.xapk.xapkinstaller.Billing.PremiumDialog;
import installer.xapk.xapkinstaller.Billing.PremiumManager;
import installer.xapk.xapkinstaller.Billing.ProductSKUs;
import installer.xapk.xapkinstaller.Model.AppUtils;
import installer.xapk.xapkinstaller.Model.ToastUtil;
import installer.xapk.xapkinstaller.NXapk.XapkMain;
import installer.xapk.xapkinstaller.appcache.MainActivity;
import installer.xapk.xapkinstaller.appmanager.AppManegerActivity;
import installer.xapk.xapkinstaller.uninstaller.UninstallerActivity;

/**
 * The launcher: one entry per screen, each starting it, and the premium dialog.
 */
public class MainScreen extends AppCompatActivity implements BillingHelper.BillingListener, PremiumDialog.OnPremiumActionListener {
    /**
     * Gets this activity as its billing listener, so every purchase and product callback below
     * arrives here; its connection is ended in onDestroy.
     */
    private BillingHelper billingHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ToastUtil.init(getApplicationContext());
        // The AppUtils members without a Context, such as the install and backup calls, read the
        // application context kept here, so this runs before any screen can use them.
        AppUtils.init(getApplicationContext());
        setContentView(AppResources.layout.activity_main_screen);
        billingHelper = new BillingHelper(this, this);
        opens(AppResources.id.xapk, XApksActivity.class);
        opens(AppResources.id.apk, ApksActivity.class);
        opens(AppResources.id.xapkop, XapkMain.class);
        // This entry opens the XApksActivity of the WithoutApkExport package, not the one in this
        // package that the xapk entry opens.
        opens(AppResources.id.apkFilePicker, installer.xapk.xapkinstaller.WithoutApkExport.Xapk.XApksActivity.class);
        opens(AppResources.id.backup, BackupActivity.class);
        opens(AppResources.id.appmaneger, AppManegerActivity.class);
        opens(AppResources.id.uninstaller, UninstallerActivity.class);
        opens(AppResources.id.cacheclener, MainActivity.class);
        findViewById(AppResources.id.premium).setOnClickListener(v -> AppUiHelper.showPremiumDialog(this));
    }

    /**
     * Each id must exist in activity_main_screen, or findViewById returns null and setting the
     * listener throws; the screen starts with an explicit intent from this activity.
     */
    private void opens(int id, Class<?> screen) {
        findViewById(id).setOnClickListener(v -> startActivity(new Intent(this, screen)));
    }

    public void showPremiumDialog() {
        // The dialog starts without product details; onProductDetailsFetched supplies them once
        // the query started below returns, and it finds the dialog by this tag.
        PremiumDialog dialog = PremiumDialog.newInstance(null);
        dialog.setOnPremiumActionListener(this);
        dialog.show(getSupportFragmentManager(), "PremiumDialog");
        billingHelper.queryProductDetails();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billingHelper.endConnection();
    }

    @Override public void onPurchaseSuccess(Purchase purchase) {
        // Premium is granted only when every product in the purchase is an entitlement SKU, e.g. a
        // purchase of just premium_upgrade_one_time_v1.
        if (ProductSKUs.ALL_ENTITLEMENT_SKUS.containsAll(purchase.getProducts())) {
            PremiumManager.getInstance(this).activatePremiumFromPurchase(); ToastUtil.show("Premium activated! Thank you.");
            PremiumDialog dialog = (PremiumDialog) getSupportFragmentManager().findFragmentByTag("PremiumDialog");
            // dismissAllowingStateLoss does not throw if the activity's state was already saved
            // when the purchase result arrives.
            if (dialog != null) dialog.dismissAllowingStateLoss();
        }
    }
    @Override public void onActivatePremiumClicked(ProductDetails productDetails) {
        billingHelper.launchPurchaseFlow(this, productDetails);
    }
    @Override public void onUserCancelled() { ToastUtil.show("Purchase cancelled."); }
    @Override public void onPurchaseFailed(BillingResult billingResult) {
        ToastUtil.show("Purchase failed. Please try again.");
    }
    @Override public void onPendingTransaction(Purchase purchase) {
        ToastUtil.show("Your purchase is pending. We'll grant access once it's complete.");
    }
    @Override public void onProductDetailsFetched(List<ProductDetails> productDetailsList) {
        PremiumDialog dialog = (PremiumDialog) getSupportFragmentManager().findFragmentByTag("PremiumDialog");
        // The dialog may be closed before the details arrive; if no fetched product has the
        // premium id, null is passed on.
        if (dialog != null && dialog.isAdded()) {
            ProductDetails premiumDetails = null;
            for (ProductDetails p : productDetailsList) {
                if (p.getProductId().equals("premium_upgrade_one_time_v1")) { premiumDetails = p; break; }
            }
            dialog.setPremiumProductDetails(premiumDetails);
        }
    }
    @Override public void onBillingSetupFinished(BillingResult billingResult) {}
    @Override public void onBillingServiceDisconnected() {}
    @Override public void onPurchaseAcknowledged(BillingResult billingResult) {}
    @Override public void onDialogClosed() {}
}
