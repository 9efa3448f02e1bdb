/*
 * Lists the apps a user installed, lets the user search and select among them, and removes the
 * selected ones one at a time through the system uninstall screen. A background task reads the
 * installed packages into appsList, and filterApps rebuilds filteredList from it; filteredList is
 * the same list object the adapter draws, and the one that the selected count and the uninstall
 * queue read. Each uninstall screen's result arrives in onActivityResult, which moves the index
 * forward and opens the next screen; the queue and index are saved across recreation. The
 * uninstall button first passes through an interstitial ad step that runs the action when the ad
 * closes, fails or is skipped. Whether ads appear depends on the premium manager and on an ads
 * flag fetched from a remote config and cached in shared preferences.
 */
package installer.xapk.xapkinstaller.uninstaller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import installer.xapk.xapkinstaller.Billing.BillingHelper;
import installer.xapk.xapkinstaller.Billing.PremiumDialog;
import installer.xapk.xapkinstaller.Billing.PremiumManager;
import installer.xapk.xapkinstaller.Billing.ProductSKUs;
import installer.xapk.xapkinstaller.Model.ToastUtil;
import installer.xapk.xapkinstaller.R;
import installer.xapk.xapkinstaller.ads.AdLoadingDialog;
import installer.xapk.xapkinstaller.ads.AdsUnits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * Serves as the listener for the premium dialog, premium status changes and billing events, so all
 * of those callbacks run on this activity instance; the premium status listener is cleared again
 * in onDestroy.
 */
public class UninstallerActivity extends AppCompatActivity implements PremiumDialog.OnPremiumActionListener,PremiumManager.PremiumStatusListener,
        BillingHelper.BillingListener {


    /**
     * Used both as the field name read from the remote config JSON and as the shared-preferences
     * key the value is cached under; shouldShowAds treats a missing entry as true.
     */
    private static final String ADS_ENABLED_KEY = "ads_enabled";
    private static final String PREFS_NAME = "MyAppPrefs";
    private RequestQueue requestQueue;
    private InterstitialAd mInterstitialAd;
    private static final String TAG = "UninstallerActivity";

    private RecyclerView recyclerView;
    private Button uninstallButton;
    private TextView selectedCountTextView;
    private ImageView backButton, selectAllIcon;
    /**
     * onActivityResult matches this code to know that a result came from the uninstall screen.
     */
    private static final int REQUEST_UNINSTALL = 1000;
    private EditText searchEditText;
    private AppAdapter adapter;
    private List<AppInfo> appsList;
    /**
     * The adapter holds this exact list, so it is only cleared and refilled in place, never
     * replaced; selection counts and the uninstall queue read only this list, so apps hidden by
     * the search are neither counted nor uninstalled.
     */
    private List<AppInfo> filteredList;
    private ProgressDialog progressDialog;
    /**
     * State of the select-all icon; it flips on each tap and is reset to false whenever the list
     * reloads.
     */
    private boolean selectAll = false;
    /**
     * Position in packagesToUninstall of the package whose uninstall screen is open;
     * onActivityResult reads it, then moves it forward by one.
     */
    private int currentUninstallIndex = 0;
    private ArrayList<String> packagesToUninstall;
    /**
     * Set when an uninstall screen returns, then checked and cleared in onResume, which reloads
     * the list only in that case.
     */
    private boolean uninstallScreenClosed = false;
    /**
     * Created while the activity is constructed on the main thread, so the delayed filter runs on
     * that thread and may touch views.
     */
    private Handler searchHandler = new Handler();
    /**
     * Last text typed in the search box; onPostExecute applies it again to freshly loaded apps.
     */
    private String currentSearchQuery = "";
    private AdLoadingDialog adLoadingDialog;

    private AdView adView;
    private FrameLayout adContainerView;
    private PremiumManager premiumManager;
    private BillingHelper billingHelper;
    private SharedPreferences sharedPreferences;

    /**
     * Kept in a field because the ad load and full-screen callbacks, which run later, are what run
     * it.
     */
    private Runnable pendingActionAfterAd;

    @Override
    public void onPremiumStatusChanged(boolean isPremium) {
        Log.d(TAG, "Premium status changed: " + isPremium);
        updatePremiumUI();
    }

    @Override
    public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
        Log.d(TAG, "Billing Setup Finished. Response code: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Billing setup failed: " + billingResult.getDebugMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onProductDetailsFetched(List<ProductDetails> productDetailsList) {
        Log.d(TAG, "Product details fetched: " + productDetailsList.size() + " items.");
        PremiumDialog premiumFragment = (PremiumDialog) getSupportFragmentManager().findFragmentByTag("PremiumDialog");
        if (premiumFragment != null && premiumFragment.isAdded()) {
            ProductDetails one_time_premium = null;
            for (ProductDetails pd : productDetailsList) {
                if (pd.getProductId().equals("premium_upgrade_one_time_v1")) {
                    one_time_premium = pd;
                    break;
                }
            }
            premiumFragment.setPremiumProductDetails(one_time_premium);
        }
    }

    @Override
    public void onPurchaseSuccess(com.android.billingclient.api.Purchase purchase) {
        Log.d(TAG, "Purchase successful and acknowledged: " + purchase.getOrderId());
        // containsAll means every product in the purchase must be an entitlement product; one
        // unknown product in the same purchase keeps premium from being activated here.
        if (ProductSKUs.ALL_ENTITLEMENT_SKUS.containsAll(purchase.getProducts())) {
            premiumManager.activatePremiumFromPurchase();
            ToastUtil.show("Premium activated! Thank you.");
            PremiumDialog premiumFragment = (PremiumDialog) getSupportFragmentManager().findFragmentByTag("PremiumDialog");
            if (premiumFragment != null) {
                // dismissAllowingStateLoss lets the dialog close even when the activity state has
                // already been saved.
                premiumFragment.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPurchaseFailed(com.android.billingclient.api.BillingResult billingResult) {
        Log.e(TAG, "Purchase Failure. Code: " + billingResult.getResponseCode() + ", Msg: " + billingResult.getDebugMessage());
        ToastUtil.show("Purchase failed. Please try again.");
    }

    @Override
    public void onPendingTransaction(com.android.billingclient.api.Purchase purchase) {
        ToastUtil.show("Your purchase is pending. We'll grant access once it's complete.");
    }

    @Override
    public void onUserCancelled() {
        ToastUtil.show("Purchase cancelled.");
    }

    @Override
    public void onPurchaseAcknowledged(com.android.billingclient.api.BillingResult billingResult) {
        Log.d(TAG, "Purchase acknowledgement attempt finished. Code: " + billingResult.getResponseCode());
    }

    @Override
    public void onActivatePremiumClicked(ProductDetails productDetails) {
        if (billingHelper != null) {
            billingHelper.launchPurchaseFlow(this, productDetails);
        }
    }

    @Override
    public void onDialogClosed() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstaller);
        ToastUtil.init(getApplicationContext());

        // The premium manager is set before the banner is set up, because shouldShowAds returns
        // true whenever premiumManager is still null.
        premiumManager = PremiumManager.getInstance(this);
        premiumManager.setPremiumStatusListener(this); // Listen for changes
        billingHelper = new BillingHelper(this, this);
        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    requestQueue = Volley.newRequestQueue(this);
        adLoadingDialog = new AdLoadingDialog();
        // A queue saved while a system uninstall screen was open goes on when its result returns.
        if (savedInstanceState != null) {
            packagesToUninstall = savedInstanceState.getStringArrayList("packagesToUninstall");
            currentUninstallIndex = savedInstanceState.getInt("currentUninstallIndex");
        }

        recyclerView = findViewById(R.id.appsRecyclerView);
        uninstallButton = findViewById(R.id.uninstallButton);
        searchEditText = findViewById(R.id.searchEditText);
        selectedCountTextView = findViewById(R.id.selectedCountTextView);
        backButton = findViewById(R.id.backButton);
        selectAllIcon = findViewById(R.id.selectAllIcon);
        adContainerView = findViewById(R.id.ad_view_container);
        // Runs after adContainerView is found; initializeBannerAd returns without action while the
        // container is null.
        initializeBannerAd();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        appsList = new ArrayList<>();
        filteredList = new ArrayList<>();
        // The adapter gets filteredList itself, so later in-place changes to it only need a notify
        // call.
        adapter = new AppAdapter(filteredList, this);
        recyclerView.setAdapter(adapter);

        // Created before LoadAppsTask starts, because the task's onPreExecute shows this dialog.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading apps...");
        progressDialog.setCancelable(false);

        new LoadAppsTask().execute();

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounces the search: each keystroke drops every pending filter on this handler
                // and schedules a new one 300 ms later, so typing "abc" quickly filters once, with
                // "abc".
                searchHandler.removeCallbacksAndMessages(null);
                currentSearchQuery = s.toString();
                searchHandler.postDelayed(() -> {
                    filterApps(currentSearchQuery);
                }, 300);
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        uninstallButton.setOnClickListener(v -> {
            // The uninstall starts only after the ad step ends, whether the ad was shown, failed
            // or skipped.
            loadInterstitialAdAndExecute(() -> uninstallSelectedApps());
        });

        backButton.setOnClickListener(v -> finish());

        selectAllIcon.setOnClickListener(v -> {
            toggleSelectAll();
        });

        updateSelectedCount();
    }

    private void initializeBannerAd() {
    // Done on the UI thread because updatePremiumUI and the config response also call this;
    // runOnUiThread runs the block at once when already on that thread.
    runOnUiThread(() -> {
        if (!shouldShowAds()) {
            hideAds();
            return;
        }
        if (adContainerView == null) return;
        // The AdView is built and added only once; later calls reuse it and just load a fresh ad.
        if (adView == null) {
            adView = new AdView(this);
            adView.setAdUnitId(AdsUnits.banner);
            adView.setAdSize(AdSize.BANNER);
            adContainerView.removeAllViews();
            adContainerView.addView(adView);
        }
        // Visibility is restored because hideAds may have set the container to GONE earlier.
        adContainerView.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
    });
}

    private void loadInterstitialAdAndExecute(Runnable action) {
        // With ads off the action runs at once, on the calling thread, with no dialog and no ad
        // request.
        if (!shouldShowAds()) {
            if (action != null) action.run();
            return;
        }

        this.pendingActionAfterAd = action;

        // The loading dialog is shown only when not already added and not finishing; show can
        // throw IllegalStateException after the state is saved, which is logged while the ad load
        // still goes on.
        if (adLoadingDialog != null && !adLoadingDialog.isAdded() && !isFinishing()) {
            try {
               adLoadingDialog.show(getSupportFragmentManager(), "AdLoadingDialogTag");
            } catch (IllegalStateException e) {
                Log.e(TAG, "Error showing AdLoadingDialog: " + e.getMessage());
            }
        }

        Log.d(TAG, "Requesting Interstitial Ad. Unit ID: " + AdsUnits.interstitialAdUnitId);
        
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, AdsUnits.interstitialAdUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.e(TAG, "Interstitial Ad FAILED TO LOAD: " + loadAdError.getMessage());
                mInterstitialAd = null;
                dismissAdLoadingDialog();
                // A failed load still runs the action, so the uninstall is not blocked by a
                // missing ad.
                if (pendingActionAfterAd != null) pendingActionAfterAd.run();
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                dismissAdLoadingDialog();

                // Set before show so that both a closed ad and an ad that fails to show run the
                // pending action once and then clear it.
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() { 
                    @Override 
                    public void onAdDismissedFullScreenContent() { 
                        if (pendingActionAfterAd != null) pendingActionAfterAd.run();
                        pendingActionAfterAd = null;
                    }
                    @Override 
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) { 
                        Log.e(TAG, "Ad FAILED TO SHOW: " + adError.getMessage());
                        if (pendingActionAfterAd != null) pendingActionAfterAd.run();
                        pendingActionAfterAd = null;
                    }
                });

                // When the activity is finishing, the ad is not shown and the action runs
                // directly.
                if (!isFinishing()) {
                    mInterstitialAd.show(UninstallerActivity.this);
                } else {
                    if (pendingActionAfterAd != null) pendingActionAfterAd.run();
                }
            }
        });
    }

    /**
     * This also runs right after onCreate and after each return from an uninstall screen. Every
     * time, it re-reads the ad config. Only after an uninstall screen does it reload the apps and
     * clear selections, so a return from another app or an ad keeps what the user selected.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (billingHelper != null) {
            billingHelper.resume();
        }
        // Fetched on every resume; the response arrives later and updates the banner through
        // updatePremiumUI.
        fetchAdConfiguration();
        updatePremiumUI();
        if (uninstallScreenClosed) {
            uninstallScreenClosed = false;
            refreshAppsList();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before any uninstall starts, packagesToUninstall is null and is stored as null, which
        // onCreate then restores.
        outState.putStringArrayList("packagesToUninstall", packagesToUninstall);
        outState.putInt("currentUninstallIndex", currentUninstallIndex);
    }

    private void dismissAdLoadingDialog() {
        // isAdded keeps a dialog that was never shown, or is already gone, from being dismissed.
        if (adLoadingDialog != null && adLoadingDialog.isAdded() && !isFinishing()) {
            adLoadingDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * On success the flag is cached and updatePremiumUI applies it at once; a response without the
     * key throws JSONException, which is logged, and a network error is logged too, both leaving
     * the cached value as it was.
     */
    private void fetchAdConfiguration() {
        String url = "https://config-host.example/apps/Xapk-Installer/ads1.json";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
            response -> {
                try {
                    boolean adsEnabled = response.getBoolean(ADS_ENABLED_KEY);
                    sharedPreferences.edit().putBoolean(ADS_ENABLED_KEY, adsEnabled).apply();
                    Log.d(TAG, "Ads config updated. Ads are now: " + (adsEnabled ? "ENABLED" : "DISABLED"));
                    updatePremiumUI();
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing ad config JSON: " + e.getMessage());
                }
            },
            error -> Log.e(TAG, "Error fetching ad config: " + error.getMessage()));
        requestQueue.add(request);
    }

    /**
     * A premium user has the banner hidden; otherwise initializeBannerAd runs, which checks the
     * ads flag again and may hide it after all.
     */
    private void updatePremiumUI() {
        runOnUiThread(() -> {
            if (premiumManager.isPremium()) {
                hideAds();
            } else {
                initializeBannerAd();
            }
        });
    }

    /**
     * Checked in this order: no premium manager means ads, premium means no ads, and otherwise the
     * cached remote flag decides, true if it was never fetched.
     */
    private boolean shouldShowAds() {
        if (premiumManager == null) return true;
        if (premiumManager.isPremium()) return false;
        return sharedPreferences.getBoolean(ADS_ENABLED_KEY, true);
    }

    /**
     * Only hides the container; the AdView stays attached and can be shown again by
     * initializeBannerAd.
     */
    private void hideAds() {
        if (adContainerView != null) {
            adContainerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        // A showing progress dialog is closed here so it does not outlive the activity window.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        dismissAdLoadingDialog();
        if (adView != null) adView.destroy();
        // Pending debounced filters are dropped so none runs after the activity is gone.
        if (searchHandler != null) searchHandler.removeCallbacksAndMessages(null);
        if (premiumManager != null) premiumManager.setPremiumStatusListener(null);
        if (billingHelper != null) billingHelper.endConnection();
        // Stops the queue's dispatcher threads, which would otherwise outlive this activity.
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }

    /**
     * New AppInfo objects start unselected, so select-all is reset and the count shows zero while
     * the reload runs.
     */
    private void refreshAppsList() {
        if (isFinishing()) return;
        appsList.clear();
        filteredList.clear();
        // The adapter shows filteredList, so it is told at once, not only when the load ends.
        adapter.notifyDataSetChanged();
        new LoadAppsTask().execute();
        selectAll = false;
        selectAllIcon.setImageResource(R.drawable.ic_circle_outline);
        updateSelectedCount();
    }

    /**
     * Matches case-insensitively on either the label or the package name, so the query "Chat"
     * keeps "com.example.chat"; an empty query keeps every app. The same AppInfo objects are
     * reused, so selections hidden by a search come back when it is cleared.
     */
    private void filterApps(String query) {
        if (isFinishing()) return;
        filteredList.clear();
        if (query.isEmpty()) {
            filteredList.addAll(appsList);
        } else {
            String lowerCaseQuery = query.toLowerCase();
            for (AppInfo app : appsList) {
                if (app.getAppName().toLowerCase().contains(lowerCaseQuery) ||
                        app.getPackageName().toLowerCase().contains(lowerCaseQuery)) {
                    filteredList.add(app);
                }
            }
        }
        adapter.notifyDataSetChanged();
        updateSelectedCount();
    }

    /**
     * Applies the flipped flag to visible apps only, whatever their current state; with two of
     * five visible apps selected and the flag false, one tap selects all five.
     */
    private void toggleSelectAll() {
        if (isFinishing()) return;
        selectAll = !selectAll;
        selectAllIcon.setImageResource(selectAll ? R.drawable.ic_check_circle : R.drawable.ic_circle_outline);
        for (AppInfo app : filteredList) {
            app.setSelected(selectAll);
        }
        adapter.notifyDataSetChanged();
        updateSelectedCount();
    }

    /**
     * The queue is rebuilt from the visible selected apps in list order; when it is empty, a toast
     * is shown and no uninstall screen opens.
     */
    private void uninstallSelectedApps() {
        packagesToUninstall = new ArrayList<>();
        for (AppInfo app : filteredList) {
            if (app.isSelected()) {
                packagesToUninstall.add(app.getPackageName());
            }
        }
        if (packagesToUninstall.isEmpty()) {
            ToastUtil.show("No apps selected for uninstallation");
            return;
        }
        currentUninstallIndex = 0;
        uninstallNextApp();
    }

    /**
     * Opens one uninstall screen at a time, and onActivityResult calls this again for the next
     * one. With three packages the index goes 0, 1, 2, and at 3, equal to the size, the completion
     * toast shows and the list reloads after 500 ms.
     */
    private void uninstallNextApp() {
        if (isFinishing()) return;
        if (currentUninstallIndex >= packagesToUninstall.size()) {
            ToastUtil.show("Uninstallation process completed");
            new Handler().postDelayed(this::refreshAppsList, 500);
            return;
        }
        String packageName = packagesToUninstall.get(currentUninstallIndex);
        try {
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
            intent.setData(Uri.parse("package:" + packageName));
            // Asks the system screen to return a result code, which onActivityResult uses to log
            // success or failure.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            startActivityForResult(intent, REQUEST_UNINSTALL);
        } catch (Exception e) {
            Log.e(TAG, "Error initiating uninstall for " + packageName);
            // A package whose screen cannot be opened is skipped, and the loop goes straight on to
            // the next one.
            currentUninstallIndex++;
            uninstallNextApp();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_UNINSTALL) {
            uninstallScreenClosed = true;
            if (resultCode == RESULT_OK) {
                String packageName = packagesToUninstall.get(currentUninstallIndex);
                Log.d(TAG, "Successfully uninstalled: " + packageName);
            } else {
                String packageName = packagesToUninstall.get(currentUninstallIndex);
                Log.d(TAG, "Uninstall canceled or failed for: " + packageName);
            }
            currentUninstallIndex++;
            uninstallNextApp();
        }
    }

    /**
     * Counts only visible selected apps; at zero the uninstall button is disabled and drawn at
     * half opacity.
     */
    private void updateSelectedCount() {
        if (isFinishing()) return;
        int count = 0;
        for (AppInfo app : filteredList) {
            if (app.isSelected()) {
                count++;
            }
        }
        selectedCountTextView.setText(count + " selected");
        uninstallButton.setEnabled(count > 0);
        uninstallButton.setAlpha(count > 0 ? 1.0f : 0.5f);
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground reads the package
     * list off that thread, and onPostExecute hands the result to the shared lists on the UI
     * thread.
     */
    public class LoadAppsTask extends AsyncTask<Void, Void, List<AppInfo>> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing()) {
                progressDialog.show();
            }
        }

        @Override
        public List<AppInfo> doInBackground(Void... voids) {
            List<AppInfo> apps = new ArrayList<>();
            try {
                PackageManager packageManager = getPackageManager();
                List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
                for (PackageInfo packageInfo : packages) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    // Keeps only packages with neither the system flag nor the updated-system
                    // flag; the check below also leaves out this app's own package.
                    if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 &&
                            (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0) {
                        String appName = appInfo.loadLabel(packageManager).toString();
                        String packageName = appInfo.packageName;
                        Drawable icon = appInfo.loadIcon(packageManager);
                        // Packages with no version name show "N/A" in the row.
                        String version = packageInfo.versionName != null ? packageInfo.versionName : "N/A";
                        if (!packageName.equals(getPackageName())) {
                            apps.add(new AppInfo(appName, packageName, icon, version));
                            Log.d(TAG, "Added user-installed app: " + appName + " (" + packageName + ")");
                        }
                    } else {
                        Log.d(TAG, "Skipped app: " + packageInfo.packageName +
                                ", System: " + ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) +
                                ", Updated System: " + ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0));
                    }
                }
                // Sorted by label without regard to case, so "apple" comes before "Banana".
                Collections.sort(apps, (a1, a2) -> a1.getAppName().compareToIgnoreCase(a2.getAppName()));
                Log.d(TAG, "Loaded " + apps.size() + " user-installed apps");
            } catch (Exception e) {
                // The error toast is posted to the UI thread; the method still returns whatever
                // was collected before the exception.
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed()) {
                        Toast.makeText(UninstallerActivity.this, "Error loading apps: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return apps;
        }

        @Override
        public void onPostExecute(List<AppInfo> apps) {
            super.onPostExecute(apps);
            // Results that arrive while the activity is finishing are dropped.
            if (isFinishing()) return;
            appsList.clear();
            filteredList.clear();
            // A search query already typed is applied again to the reloaded apps.
            appsList.addAll(apps);
            // filterApps rebuilds filteredList from the new appsList and updates the selected
            // count.
            filterApps(currentSearchQuery);
            adapter.notifyDataSetChanged();
            if (progressDialog.isShowing()) progressDialog.dismiss();
            if (apps.isEmpty()) {
                Toast.makeText(UninstallerActivity.this, "No user-installed apps found", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Draws one row per entry of the list it was given, which here is the activity's filteredList.
     */
    public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> {
        private List<AppInfo> appsList;
        private UninstallerActivity activity;

        public AppAdapter(List<AppInfo> appsList, UninstallerActivity activity) {
            this.appsList = appsList;
            this.activity = activity;
        }

        @NonNull
        @Override
        public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_app, parent, false);
            return new AppViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
            AppInfo app = appsList.get(position);
            holder.appNameTextView.setText(app.getAppName());
            holder.packageNameTextView.setText(app.getPackageName());
            holder.versionTextView.setText("Version: " + app.getVersionName());
            holder.appIconImageView.setImageDrawable(app.getIcon());
            holder.checkboxImageView.setImageResource(app.isSelected() ? R.drawable.ic_check_circle : R.drawable.ic_circle_outline);
            // A tap flips that app's selection, redraws only its row, and recounts the selection
            // in the activity.
            holder.itemView.setOnClickListener(v -> {
                if (!activity.isFinishing()) {
                    app.toggleSelected();
                    notifyItemChanged(position);
                    activity.updateSelectedCount();
                }
            });
        }

        @Override
        public int getItemCount() {
            return appsList.size();
        }

        public class AppViewHolder extends RecyclerView.ViewHolder {
            TextView appNameTextView, packageNameTextView, versionTextView;
            ImageView appIconImageView, checkboxImageView;

            public AppViewHolder(@NonNull View itemView) {
                super(itemView);
                appNameTextView = itemView.findViewById(R.id.appNameTextView);
                packageNameTextView = itemView.findViewById(R.id.packageNameTextView);
                versionTextView = itemView.findViewById(R.id.versionTextView);
                appIconImageView = itemView.findViewById(R.id.appIconImageView);
                checkboxImageView = itemView.findViewById(R.id.checkboxImageView);
            }
        }
    }

    /**
     * Holds one installed app's label, package, icon and version, plus a selected flag that starts
     * false and is changed only through setSelected and toggleSelected.
     */
    public static class AppInfo {
        private String appName;
        private String packageName;
        private Drawable icon;
        private String versionName;
        private boolean selected;

        public AppInfo(String appName, String packageName, Drawable icon, String versionName) {
            this.appName = appName;
            this.packageName = packageName;
            this.icon = icon;
            this.versionName = versionName;
            this.selected = false;
        }

        public String getAppName() { return appName; }
        public Drawable getIcon() { return icon; }
        public String getPackageName() { return packageName; }
        public String getVersionName() { return versionName; }
        public boolean isSelected() { return selected; }
        public void setSelected(boolean selected) { this.selected = selected; }
        public void toggleSelected() { selected = !selected; }
    }
}
