/*
 * Lists the APK and XAPK files that a scanning view model finds and lets the user install, share,
 * delete, back up or inspect each one. Each list item action, plus refresh and sort, goes through
 * showInterstitialAdAndExecute, which stores a pending action and item and runs
 * executePendingAction either at once or after an interstitial ad is dismissed or fails to show.
 * Installs first pass an install-permission check and then open a session in the nested
 * InstallationTracker. The tracker polls the package manager on a shared scheduler, while a
 * package-added/replaced receiver and a local failure broadcast can end the session earlier.
 * Storage permission is checked at creation before the first scan. Whether ads are shown depends
 * on a remote flag cached in shared preferences, on whether a WebView can be created and on the
 * premium status kept by PremiumManager.
 */
package installer.xapk.xapkinstaller.Xapk;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import installer.xapk.xapkinstaller.Billing.BillingHelper;
import installer.xapk.xapkinstaller.Billing.PremiumDialog;
import installer.xapk.xapkinstaller.Billing.PremiumManager;
import installer.xapk.xapkinstaller.Billing.ProductSKUs;
import installer.xapk.xapkinstaller.Model.AppUtils;
import installer.xapk.xapkinstaller.Model.ToastUtil;
import installer.xapk.xapkinstaller.NXapk.XapkInstall;
import installer.xapk.xapkinstaller.R;
import installer.xapk.xapkinstaller.ads.AdsUnits;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Implements the premium, billing and list-item listener interfaces itself, so the adapter,
 * PremiumDialog, PremiumManager and BillingHelper all call back into this one instance.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class ApksActivity extends AppCompatActivity implements
        PremiumManager.PremiumStatusListener,
        BillingHelper.BillingListener,
        PremiumDialog.OnPremiumActionListener,
        ApksListInstallAdapter.OnInstallClickListener,
        ApksListInstallAdapter.OnBackupClickListener,
        ApksListInstallAdapter.OnMoreOptionsClickListener {

    /**
     * Action of the local broadcast that reports an install outcome; installCompleteReceiver acts
     * only on instances whose status is false for a package that is still tracked.
     */
    public static final String ACTION_INSTALL_COMPLETE = "installer.xapk.xapkinstaller.INSTALL_COMPLETE";
    public static final String EXTRA_PACKAGE_NAME = "EXTRA_PACKAGE_NAME";
    public static final String EXTRA_STATUS = "EXTRA_STATUS";
    public static final String EXTRA_APP_NAME = "EXTRA_APP_NAME";

    private static final String TAG = "ApksActivity";
    /**
     * Request code shared by the document picker and its GET_CONTENT fallback, so onActivityResult
     * handles both in the same way.
     */
    private static final int REQUEST_OPEN_DOCUMENT = 5;
    /**
     * Flags stored in app_prefs when the user refuses the storage or install permission.
     */
    private static final String STORAGE_PERMISSION_DENIED_KEY = "storage_permission_denied";
    private static final String INSTALL_PERMISSION_DENIED_KEY = "install_permission_denied";

    // Permission launchers
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                // Result of the runtime READ_EXTERNAL_STORAGE request: a grant starts the scan at
                // once, and a refusal opens a dialog whose button launches this same request
                // again.
                if (isGranted) {
                    startInitialScan();
                } else {
                    handleStoragePermissionDenied();
                }
            }
    );

    /**
     * The settings screen gives no meaningful result code, so the callback reads
     * isExternalStorageManager() again instead of looking at the result.
     */
    private final ActivityResultLauncher<Intent> manageStoragePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                    startInitialScan();
                } else {
                    handleManageStoragePermissionDenied();
                }
            }
    );

    /**
     * Runs when the unknown-sources settings screen returns; the install resumes from
     * pendingApkItem, which checkInstallPermissionAndProceed set before opening that screen.
     */
    private final ActivityResultLauncher<Intent> installPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Check if install permission was granted
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls()) {
                    // Permission granted, try installing again
                    ApkItem pendingApkItem = this.pendingApkItem;
                    // pendingApkItem is null after a Cancel in the permission dialogs; then no
                    // install is retried.
                    if (pendingApkItem != null) {
                        proceedWithInstallAction(pendingApkItem);
                    }
                } else {
                    handleInstallPermissionDenied();
                }
            }
    );

    // Action types for when ads need to be shown before performing actions
    public enum PendingAction {
        /**
         * Each constant maps to one execute method in executePendingAction; EXTRACT is used by
         * both the backup click and the extract click.
         */
        INSTALL,
        SHARE,
        DELETE,
        EXTRACT,
        SHOW_DETAILS,
        REFRESH,
        SORT
    }

    private Toolbar toolbar;
    private RecyclerView apkListRecyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private TextView scanStatusText;
    private FloatingActionButton fabRefresh;
    private FileScannerViewModel viewModel;
    private MaterialCheckBox apkFileshowCheckBox;
    private ApksListInstallAdapter adapter;
    /**
     * Created in onCreate with executorService; its map holds at most one session per package
     * name.
     */
    private InstallationTracker installationTracker;
    private BroadcastReceiver installCompleteReceiver;
    private BroadcastReceiver packageInstallReceiver;
    /**
     * Two-thread scheduler that runs the tracker's polling and timeout tasks; shut down in
     * onDestroy.
     */
    private ScheduledExecutorService executorService;

    private PremiumManager premiumManager;
    private BillingHelper billingHelper;
    private ImageView premiumButton;

    // Ad related
    private AdView adView;
    private FrameLayout adContainerView;
    /**
     * Holds at most one loaded interstitial; it is set back to null once the ad is dismissed or
     * fails to show, so loadInterstitialAd can fetch the next one.
     */
    private InterstitialAd mInterstitialAd;
    private RequestQueue requestQueue;
    private SharedPreferences sharedPreferences;
    private static final String ADS_ENABLED_KEY = "ads_enabled";
    /**
     * Stops a second interstitial load from starting while one is still running.
     */
    private boolean isLoadingAd = false;
    private boolean adsInitializedSuccessfully = false;
    /**
     * Set by checkWebViewAvailability; while it is false, no ad configuration is fetched and no
     * ads are shown.
     */
    private boolean webViewAvailable = false;
    /**
     * Becomes true once the first config fetch has ended in any way; after that, a failed fetch
     * keeps the stored flag instead of forcing it back to true.
     */
    private boolean isAdConfigurationFetched = false;

    // Pending action to perform after ad is shown
    private PendingAction pendingAction = null;
    /**
     * Item for the pending action; the install flow also uses it to remember which item to install
     * once the unknown-sources permission screen returns.
     */
    private ApkItem pendingApkItem = null;

    // Check storage permission before scanning
    private void checkStoragePermissionAndScan() {
        // On Android 11 (R) and later the scan needs all-files access; below that, the runtime
        // READ_EXTERNAL_STORAGE grant is enough. In both cases a missing permission leads to an
        // explaining dialog instead of a scan.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ - Check MANAGE_EXTERNAL_STORAGE
            if (Environment.isExternalStorageManager()) {
                startInitialScan();
            } else {
                showManageStoragePermissionDialog();
            }
        } else {
            // Android 10 and below - Check READ_EXTERNAL_STORAGE
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                startInitialScan();
            } else {
                showStoragePermissionDialog();
            }
        }
    }

    // Show dialog explaining storage permission for Android 10 and below
    private void showStoragePermissionDialog() {
        // Not cancelable, so the user must choose Grant or App Settings; the settings path has no
        // callback, but onResume starts a new scan when the user comes back.
        new AlertDialog.Builder(this)
                .setTitle("Storage Permission Required")
                .setMessage("This app needs storage permission to find and manage APK/XAPK files.\n\n" +
                        "This permission allows the app to:\n" +
                        "• Read APK and XAPK files from your device\n" +
                        "• Access files in Downloads and other folders\n" +
                        "• Display available apps for installation\n" +
                        "• Backup and share application files\n\n" +
                        "This is essential for the core functionality of the app.")
                .setPositiveButton("Grant Permission", (dialog, which) -> {
                    // The result arrives in the callback of requestPermissionLauncher.
                    requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                })
                .setNeutralButton("App Settings", (dialog, which) -> openAppSettings())
                .setCancelable(false)
                .show();
    }

    // Show dialog for Android 11+ MANAGE_EXTERNAL_STORAGE permission
    @RequiresApi(api = Build.VERSION_CODES.R)
    private void showManageStoragePermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Storage Permission Required")
                .setMessage("This app needs full storage access to find and manage APK/XAPK files on your device.\n\n" +
                        "This permission allows the app to:\n" +
                        "• Scan all folders for APK and XAPK files\n" +
                        "• Access files in Downloads, Documents, and other directories\n" +
                        "• Backup and extract application files\n" +
                        "• Provide complete file management functionality\n\n" +
                        "Without this permission, the app cannot function properly.")
                .setPositiveButton("Grant Permission", (dialog, which) -> {
                    // The per-app all-files screen may be missing on some devices, so the nested
                    // fallbacks try the generic all-files list and finally the app details page.
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        manageStoragePermissionLauncher.launch(intent);
                    } catch (Exception e) {
                        try {
                            // This generic screen takes no package URI, so the user has to find
                            // the app in the list.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            manageStoragePermissionLauncher.launch(intent);
                        } catch (Exception ex) {
                            Toast.makeText(this, "Please grant storage permission manually in settings", Toast.LENGTH_LONG).show();
                            openAppSettings();
                        }
                    }
                })
                .setNeutralButton("App Settings", (dialog, which) -> openAppSettings())
                .setCancelable(false)
                .show();
    }

    /**
     * Records the refusal and asks again with the runtime request; the dialog has no cancel
     * button, so it appears again after each refusal.
     */
    private void handleStoragePermissionDenied() {
        sharedPreferences.edit().putBoolean(STORAGE_PERMISSION_DENIED_KEY, true).apply();

        new AlertDialog.Builder(this)
                .setTitle("Storage Permission Required")
                .setMessage("This app needs storage permission to:\n\n" +
                        "• Find and scan APK/XAPK files on your device\n" +
                        "• Display available apps for installation\n" +
                        "• Access files in Downloads, Documents, and other folders\n\n" +
                        "Without this permission, the app cannot function properly.")
                .setPositiveButton("Grant Permission", (dialog, which) -> {
                    requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Reached when the unknown-sources screen returns without a grant, or when launching that
     * screen threw. Cancel clears pendingApkItem, so a later return from settings retries nothing.
     */
    private void handleInstallPermissionDenied() {
        sharedPreferences.edit().putBoolean(INSTALL_PERMISSION_DENIED_KEY, true).apply();

        new AlertDialog.Builder(this)
                .setTitle("Install Permission Required")
                .setMessage("This app needs permission to install packages to:\n\n" +
                        "• Install APK files from unknown sources\n" +
                        "• Install XAPK files with multiple components\n" +
                        "• Provide seamless app installation experience\n\n" +
                        "This permission is essential for the core functionality of installing apps.")
                .setPositiveButton("Grant Permission", (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        installPermissionLauncher.launch(intent);
                    } catch (Exception e) {
                        Toast.makeText(this, "Please enable 'Install unknown apps' for this app in settings", Toast.LENGTH_LONG).show();
                        openAppSettings();
                    }
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    Toast.makeText(this, "Cannot install apps without permission", Toast.LENGTH_SHORT).show();
                    pendingApkItem = null;
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Uses the same chain of fallback screens as showManageStoragePermissionDialog and adds a
     * Limited Mode button that scans without all-files access.
     */
    private void handleManageStoragePermissionDenied() {
        sharedPreferences.edit().putBoolean(STORAGE_PERMISSION_DENIED_KEY, true).apply();

        new AlertDialog.Builder(this)
                .setTitle("Full Storage Access Required")
                .setMessage("For Android 11+ devices, this app needs full storage access to:\n\n" +
                        "• Scan all folders for APK/XAPK files\n" +
                        "• Access files in restricted directories\n" +
                        "• Backup and extract APK files\n" +
                        "• Provide complete file management functionality\n\n" +
                        "This permission ensures the app can find all your APK files regardless of their location.")
                .setPositiveButton("Grant Access", (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        manageStoragePermissionLauncher.launch(intent);
                    } catch (Exception e) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            manageStoragePermissionLauncher.launch(intent);
                        } catch (Exception ex) {
                            Toast.makeText(this, "Please grant storage permission manually in settings", Toast.LENGTH_LONG).show();
                            openAppSettings();
                        }
                    }
                })
                .setNeutralButton("Limited Mode", (dialog, which) -> {
                    Toast.makeText(this, "Running in limited mode. Some files may not be visible.", Toast.LENGTH_LONG).show();
                    // Scans with whatever access the app already has, so files in folders it
                    // cannot read are left out.
                    startInitialScan();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Guarded because viewModel is assigned only in setupViewModel during onCreate.
     */
    private void startInitialScan() {
        if (viewModel != null) {
            viewModel.startScan();
        }
    }

    /**
     * On Android 8 (O) and later, installing needs the per-app unknown-sources grant. Without it,
     * the item is stored in pendingApkItem and the installPermissionLauncher callback resumes it
     * through proceedWithInstallAction; below O, or with the grant, the install starts at once.
     */
    private void checkInstallPermissionAndProceed(ApkItem apkItem) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                // Store the pending APK item and show install permission dialog
                pendingApkItem = apkItem;

                new AlertDialog.Builder(this)
                        .setTitle("Install Permission Required")
                        .setMessage("To install " + apkItem.appName + ", this app needs permission to install packages from unknown sources.\n\n" +
                                "This is required for:\n" +
                                "• Installing APK files\n" +
                                "• Installing XAPK files\n" +
                                "• Managing app installations\n\n" +
                                "Would you like to grant this permission?")
                        .setPositiveButton("Grant Permission", (dialog, which) -> {
                            try {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                installPermissionLauncher.launch(intent);
                            } catch (Exception e) {
                                // A failure to launch the settings screen is handled like a
                                // refusal, which shows the explaining dialog with its own retry
                                // button.
                                handleInstallPermissionDenied();
                            }
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> {
                            pendingApkItem = null;
                            Toast.makeText(this, "Cannot install without permission", Toast.LENGTH_SHORT).show();
                        })
                        .setCancelable(true)
                        .show();
                return;
            }
        }

        // Permission granted or not needed, proceed with installation
        proceedWithInstallAction(apkItem);
    }

    /**
     * The order matters. Preferences and the Volley queue come before the ad config fetch, the
     * executor before the tracker, and the views before the observers and receivers that use them.
     * The permission check runs last, so the first scan starts only after the observers are
     * attached.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apkactivityx);

        sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);

        // A null queue is allowed; fetchAdConfiguration then skips the network and treats ads as
        // enabled.
        try {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        } catch (Exception e) {
            requestQueue = null;
        }

        // Must run before initializeAdsSystem, which reads webViewAvailable.
        checkWebViewAvailability();

        // Set up before the ad system because shouldShowAdsBasedOnConfig calls
        // premiumManager.isPremium().
        premiumManager = PremiumManager.getInstance(this);
        premiumManager.setPremiumStatusListener(this);
        billingHelper = new BillingHelper(this, this);

        AppUtils.init(getApplicationContext());
        ToastUtil.init(getApplicationContext());

        // Two threads, shared by the polling and timeout tasks of every tracking session.
        executorService = Executors.newScheduledThreadPool(2);
        installationTracker = new InstallationTracker(this, executorService);

        initViews();
        setupToolbar();
        setupRecyclerView();
        setupViewModel();
        setupFab();
        setupInstallReceivers();

        initializeAdsSystem();

        // Check storage permission before scanning for files
        checkStoragePermissionAndScan();
    }

    @Override
    public void onPremiumStatusChanged(boolean isPremium) {
        // updatePremiumUI posts its work with runOnUiThread, so this callback can arrive on any
        // thread.
        updatePremiumUI();
    }

    @Override
    public void onProductDetailsFetched(List<ProductDetails> productDetailsList) {
        // Acts only while the dialog opened by the premium button is still attached. It picks the
        // one-time product by its id and passes null when the list lacks it.
        PremiumDialog dialog = (PremiumDialog) getSupportFragmentManager().findFragmentByTag("PremiumDialog");
        if (dialog != null && dialog.isAdded()) {
            ProductDetails lifetimeDetails = null;
            for (ProductDetails pd : productDetailsList) {
                if (pd.getProductId().equals("premium_upgrade_one_time_v1")) {
                    lifetimeDetails = pd;
                    break;
                }
            }
            dialog.setPremiumProductDetails(lifetimeDetails);
        }
    }

    @Override
    public void onPurchaseSuccess(Purchase purchase) {
        // containsAll means that a purchase listing any product outside the entitlement set grants
        // nothing and shows no message.
        if (ProductSKUs.ALL_ENTITLEMENT_SKUS.containsAll(purchase.getProducts())) {
            premiumManager.activatePremiumFromPurchase();
            ToastUtil.show("Premium activated! Thank you.");
            PremiumDialog dialog = (PremiumDialog) getSupportFragmentManager().findFragmentByTag("PremiumDialog");
            // dismissAllowingStateLoss avoids an exception when the callback arrives after the
            // activity has saved its state.
            if (dialog != null) dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onPendingTransaction(Purchase purchase) {
        ToastUtil.show("Your purchase is pending. We'll grant access once it's complete.");
    }

    @Override
    public void onUserCancelled() {
        ToastUtil.show("Purchase cancelled.");
    }

    @Override
    public void onPurchaseFailed(BillingResult billingResult) {
        ToastUtil.show("Purchase failed. Please try again.");
    }

    @Override
    public void onPurchaseAcknowledged(BillingResult billingResult) {}

    @Override
    public void onActivatePremiumClicked(ProductDetails productDetails) {
        if (billingHelper != null) {
            billingHelper.launchPurchaseFlow(this, productDetails);
        }
    }

    @Override
    public void onDialogClosed() {}

    /**
     * Binds the views by id; this must run before setupToolbar, setupRecyclerView, setupViewModel
     * and setupFab, which use these fields.
     */
    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        apkListRecyclerView = findViewById(R.id.apk_list_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyText = findViewById(R.id.empty_text);
        scanStatusText = findViewById(R.id.scan_status_text);
        apkFileshowCheckBox = findViewById(R.id.apkFileshow);
        fabRefresh = findViewById(R.id.fab_refresh);
        adContainerView = findViewById(R.id.ad_view_container);
        premiumButton = findViewById(R.id.premiumButton);

        // Plays the premium drawable on the button as an animated GIF.
        Glide.with(this)
                .asGif()
                .load(R.drawable.premium)
                .into(premiumButton);

        // The dialog opens with no product details; queryProductDetails later triggers
        // onProductDetailsFetched, which finds the dialog by the "PremiumDialog" tag given here.
        premiumButton.setOnClickListener(v -> {
            PremiumDialog dialog = PremiumDialog.newInstance(null);
            dialog.setOnPremiumActionListener(this);
            dialog.show(getSupportFragmentManager(), "PremiumDialog");
            if (billingHelper != null) {
                billingHelper.queryProductDetails();
            }
        });
    }

    /**
     * Creating a throwaway WebView throws when the WebView provider is missing or broken; the ad
     * SDK relies on WebView, so this result gates the whole ad system.
     */
    private void checkWebViewAvailability() {
        try {
            WebView testWebView = new WebView(getApplicationContext());
            testWebView.destroy();
            webViewAvailable = true;
        } catch (Exception e) {
            webViewAvailable = false;
        }
    }

    /**
     * Fetches the remote ad flag first; the callback then either starts the ad SDK or hides the
     * banner.
     */
    private void initializeAdsSystem() {
        if (!webViewAvailable) {
            hideBannerAd();
            return;
        }
        fetchAdConfiguration(() -> {
            if (shouldShowAdsBasedOnConfig()) {
                initializeAds();
            } else {
                hideBannerAd();
            }
        });
    }

    /**
     * Stores the remote ads_enabled flag in preferences and then runs onFetchComplete, either
     * right away when there is no queue or from the response or error listener.
     */
    private void fetchAdConfiguration(Runnable onFetchComplete) {
        if (requestQueue == null) {
            // Turns ads on by default, but only the first time; once a fetch has completed, the
            // stored value is kept.
            if (!isAdConfigurationFetched) {
                sharedPreferences.edit().putBoolean(ADS_ENABLED_KEY, true).apply();
                isAdConfigurationFetched = true;
            }
            if (onFetchComplete != null) onFetchComplete.run();
            return;
        }

        // Remote JSON whose boolean ads_enabled field overrides the local default.
        String url = "https://config.example/apps/Xapk-Installer/ads1.json";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // getBoolean throws JSONException when the key is missing or not
                        // boolean-like, which falls through to the default below.
                        sharedPreferences.edit().putBoolean(ADS_ENABLED_KEY, response.getBoolean(ADS_ENABLED_KEY)).apply();
                    } catch (JSONException e) {
                        if (!isAdConfigurationFetched) {
                            sharedPreferences.edit().putBoolean(ADS_ENABLED_KEY, true).apply();
                        }
                    } finally {
                        // Placed in finally so that the callback runs whether parsing succeeded or
                        // not.
                        isAdConfigurationFetched = true;
                        if (onFetchComplete != null) onFetchComplete.run();
                    }
                },
                error -> {
                    if (!isAdConfigurationFetched) {
                        sharedPreferences.edit().putBoolean(ADS_ENABLED_KEY, true).apply();
                    }
                    isAdConfigurationFetched = true;
                    if (onFetchComplete != null) onFetchComplete.run();
                }
        );

        // The first attempt times out after 10 s; the one retry grows the timeout by 10 s × 1.0 to
        // 20 s, so the error listener can run about 30 s after the request starts.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
        // Tagged so that onDestroy's cancelAll(TAG) drops it.
        jsonObjectRequest.setTag(TAG);
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * The init callback checks shouldShowAds again because premium status may change while the SDK
     * starts.
     */
    private void initializeAds() {
        if (!shouldShowAds()) return;
        try {
            MobileAds.initialize(this, initializationStatus -> {
                adsInitializedSuccessfully = true;
                if (shouldShowAds()) {
                    initializeBannerAd();
                    loadInterstitialAd();
                }
            });
        } catch (Exception e) {
            adsInitializedSuccessfully = false;
        }
    }

    /**
     * Skips the load when ads are off, the SDK is not ready, a load is already running or an ad is
     * already waiting, so at most one interstitial is held.
     */
    private void loadInterstitialAd() {
        if (!shouldShowAds() || !adsInitializedSuccessfully || isLoadingAd || mInterstitialAd != null) return;
        isLoadingAd = true;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, AdsUnits.interstitialAdUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                mInterstitialAd = interstitialAd;
                isLoadingAd = false;
                // Attaching the full-screen callback right after loading ensures that the stored
                // action runs when this ad is later dismissed or fails to show.
                setupInterstitialCallback();
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                mInterstitialAd = null;
                isLoadingAd = false;
            }
        });
    }

    private void setupInterstitialCallback() {
        if (mInterstitialAd == null) return;
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Cleared before the action runs so that the reload below is not blocked by the
                // mInterstitialAd != null check.
                mInterstitialAd = null;
                // Perform the pending action after ad is dismissed
                executePendingAction();
                loadInterstitialAd(); // Load next ad
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                // Runs the stored action so that a failed show does not swallow the user's tap.
                mInterstitialAd = null;
                // Perform the pending action even if ad fails to show
                executePendingAction();
            }
        });
    }

    /**
     * Creates the AdView once and reuses it, loading a fresh banner request on each call; the work
     * is posted to the UI thread because SDK and premium callbacks may call this method.
     */
    private void initializeBannerAd() {
        if (!shouldShowAds() || !adsInitializedSuccessfully) return;
        runOnUiThread(() -> {
            try {
                if (adContainerView == null) return;

                if (adView == null) {
                    adView = new AdView(this);
                    adView.setAdUnitId(AdsUnits.banner);
                    adView.setAdSize(AdSize.BANNER);
                    // Clears the container before adding, so the AdView is the only child in it.
                    adContainerView.removeAllViews();
                    adContainerView.addView(adView);
                }
                adContainerView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            } catch (Exception e) {
                hideBannerAd();
            }
        });
    }

    /**
     * Destroys the AdView and sets it to null, so a later initializeBannerAd builds a new one.
     */
    private void hideBannerAd() {
        runOnUiThread(() -> {
            if (adContainerView != null) adContainerView.setVisibility(View.GONE);
            if (adView != null) {
                try {
                    adView.destroy();
                } catch (Exception e) {
                    // Ignore
                }
                adView = null;
            }
        });
    }

    private boolean shouldShowAds() {
        return shouldShowAdsBasedOnConfig();
    }

    private boolean shouldShowAdsBasedOnConfig() {
        // The flag defaults to true when it was never stored, so ads stay enabled until the config
        // says otherwise.
        return webViewAvailable && !premiumManager.isPremium() &&
                sharedPreferences.getBoolean(ADS_ENABLED_KEY, true);
    }

    private void setupRecyclerView() {
        // This activity serves as the install, backup and more-options listener; the lambda
        // handles the open-app click by package name.
        adapter = new ApksListInstallAdapter(this, this, this, item -> openApp(item.packageName));
        apkListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        apkListRecyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("APK Installer Manager");
        }
    }

    private void setupViewModel() {
        // ViewModelProvider returns the same instance across configuration changes, so a scan that
        // is running continues through a rotation.
        viewModel = new ViewModelProvider(this).get(FileScannerViewModel.class);
        viewModel.isLoading().observe(this, isLoading -> {
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            // The refresh button is disabled while a scan runs.
            fabRefresh.setEnabled(!isLoading);
        });

        viewModel.getScanStatus().observe(this, status -> {
            if (status != null) {
                scanStatusText.setText(status);
                scanStatusText.setVisibility(View.VISIBLE);
            }
        });

        viewModel.getApkFiles().observe(this, apkFiles -> {
            // The status line is hidden as soon as any list result arrives, including an empty
            // one.
            scanStatusText.setVisibility(View.GONE);
            if (apkFiles != null && !apkFiles.isEmpty()) {
                apkListRecyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                adapter.submitList(apkFiles);
                // The subtitle is set only for a non-empty list; an empty result leaves the
                // previous count in place.
                if(getSupportActionBar() != null) getSupportActionBar().setSubtitle(apkFiles.size() + " files found");
            } else {
                apkListRecyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("No APK or XAPK files found.");
            }
        });
        setupCheckBox();
    }

    /**
     * Starts with APKs shown and XAPKs hidden; the checkbox then toggles only the XAPK filter and
     * leaves APKs shown.
     */
    private void setupCheckBox() {
        apkFileshowCheckBox.setChecked(false);
        viewModel.setShowApk(true);
        viewModel.setShowXapk(false);
        apkFileshowCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> viewModel.setShowXapk(isChecked));
    }

    private void setupFab() {
        fabRefresh.setOnClickListener(v -> handleRefreshAction());
    }

    private void setupInstallReceivers() {
        installCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only failures are handled here. Success is reported when the system adds or
                // replaces the package. A broadcast without EXTRA_STATUS counts as a failure, but
                // only for a package that is still being tracked.
                String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
                boolean success = intent.getBooleanExtra(EXTRA_STATUS, false);
                String appName = intent.getStringExtra(EXTRA_APP_NAME);

                // If status is false (failure), immediately handle as failure
                if (packageName != null && installationTracker.isTracking(packageName) && !success) {
                    // Ending tracking first cancels the poll and timeout tasks, so the timeout
                    // cannot report this install a second time.
                    installationTracker.endTracking(packageName);
                    handleInstallationFailure(appName);
                }
            }
        };

        // System package broadcast, in which the package name is the scheme-specific part of the
        // package: URI. It ends a matching session as a success, and any added or replaced package
        // triggers a delayed rescan.
        packageInstallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    Uri data = intent.getData();
                    if (data != null) {
                        // getSession returns null for packages that are not tracked, such as
                        // installs started from other apps; those still cause a rescan.
                        InstallationTracker.InstallationSession session = installationTracker.getSession(data.getSchemeSpecificPart());
                        if (session != null) {
                            installationTracker.endTracking(session.packageName);
                            handleInstallationSuccess(session.appName, session.packageName);
                        }
                        // Rescan shortly after a package was added or replaced
                        if (viewModel != null) {
                            // Runs 500 ms later on the main thread, where the view model and the
                            // adapter are used.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                viewModel.startScan();
                                // Also notify the adapter to refresh its state
                                if (adapter != null) {
                                    adapter.refreshInstallationStatus();
                                }
                            }, 500); // 500ms delay
                        }
                    }
                }
            }
        };
    }

    // This is the main dialog that appears after an installation succeeds.
    private void showInstallSuccessDialog(String appName, String packageName) {
        // Skips the dialog when the activity is finishing, because it would have no window to
        // attach to.
        if (isFinishing()) return;

        new AlertDialog.Builder(this)
                .setTitle("✅ Installation Complete")
                .setMessage("'" + appName + "' has been installed successfully!")
                .setPositiveButton("Open App", (dialog, which) -> openApp(packageName))
                .setNegativeButton("Close", null)
                .setNeutralButton("App Info", (dialog, which) -> showAppInfo(packageName))
                .setCancelable(false)
                .show();
    }

    /**
     * A null or empty package name does nothing.
     */
    private void showAppInfo(String packageName) {
        if (packageName != null && !packageName.isEmpty()) {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Could not open app info screen.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Called by the InstallationTracker callback when an installation succeeds.
    private void handleInstallationSuccess(String appName, String packageName) {
        // runOnUiThread runs the block at once when it is already on the main thread, as with
        // tracker posts and receivers; the spinner is closed before the result dialog opens.
        runOnUiThread(() -> {
            dismissInstallingDialog();
            // Show the dialog to the user
            showInstallSuccessDialog(appName, packageName);

            // Refresh the list to show the new "Installed" status.
            if (viewModel != null) {
                // When the package broadcast also fires, this 300 ms rescan comes in addition to
                // the 500 ms rescan that packageInstallReceiver posts.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    viewModel.startScan();
                }, 300);
            }
        });
    }

    /**
     * The single installing spinner; null while none is shown.
     */
    private AlertDialog installingDialog;

    private void showInstallingDialog() {
        if (isFinishing()) return;
        // Prevents a second spinner from stacking on one that is already visible.
        if (installingDialog != null && installingDialog.isShowing()) return;

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_progress_spinner, null);

        // The cancel button only dismisses the dialog
        Button cancelButton = dialogView.findViewById(R.id.cancel_button);
        // Only closes the spinner; tracking continues and can still show the success dialog or the
        // failure toast later.
        cancelButton.setOnClickListener(v -> {
            dismissInstallingDialog();
        });

        installingDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        installingDialog.show();
    }

    private void dismissInstallingDialog() {
        if (installingDialog != null && installingDialog.isShowing()) {
            try {
                installingDialog.dismiss();
            } catch (Exception e) { /* Ignore */ }
        }
        // Set to null even when it was not showing, so the next showInstallingDialog builds a
        // fresh dialog.
        installingDialog = null;
    }

    // Called by the install-complete receiver and by the tracker on timeout.
    private void handleInstallationFailure(String appName) {
        // Uses "Application" in the message when no app name came with the broadcast.
        runOnUiThread(() -> {
            dismissInstallingDialog();
            String message = (appName != null ? appName : "Application") + " installation failed.";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void handleRefreshAction() {
        // Refresh and sort go through the same ad gate as the list item actions.
        showInterstitialAdAndExecute(PendingAction.REFRESH, null);
    }

    private void handleSortAction() {
        showInterstitialAdAndExecute(PendingAction.SORT, null);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onInstallClick(ApkItem apkItem) {
        showInterstitialAdAndExecute(PendingAction.INSTALL, apkItem);
    }

    @Override
    public void onShareClick(ApkItem apkItem) {
        showInterstitialAdAndExecute(PendingAction.SHARE, apkItem);
    }

    @Override
    public void onDeleteClick(ApkItem apkItem) {
        showInterstitialAdAndExecute(PendingAction.DELETE, apkItem);
    }

    @Override
    public void onShowDetailsClick(ApkItem apkItem) {
        showInterstitialAdAndExecute(PendingAction.SHOW_DETAILS, apkItem);
    }

    @Override
    public void onBackupClick(ApkItem apkItem) {
        // Backup and extract map to the same action, and both end in performBackup after the
        // storage check.
        showInterstitialAdAndExecute(PendingAction.EXTRACT, apkItem);
    }

    @Override
    public void onExtractClick(ApkItem apkItem) {
        showInterstitialAdAndExecute(PendingAction.EXTRACT, apkItem);
    }

    /**
     * The action is stored first because the ad's dismiss callback runs it later from these
     * fields.
     */
    private void showInterstitialAdAndExecute(PendingAction action, ApkItem apkItem) {
        // Store the pending action and APK item
        this.pendingAction = action;
        this.pendingApkItem = apkItem;

        // With ads off or no loaded ad, the action runs at once; no ad is loaded on demand here.
        if (!shouldShowAds() || mInterstitialAd == null) {
            // No ad available, execute action immediately
            executePendingAction();
            return;
        }

        try {
            // Show interstitial ad - the action will be executed in the callback
            mInterstitialAd.show(this);
        } catch (Exception e) {
            // If ad fails to show, execute action immediately
            executePendingAction();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void executePendingAction() {
        // Returns when nothing is stored, so a call without a stored action, such as a second ad
        // callback, does nothing.
        if (pendingAction == null) return;

        PendingAction action = pendingAction;
        ApkItem item = pendingApkItem;
        // Clear pending action and item first, so an action may store a new pending item
        // (the install flow keeps it while waiting for the install permission)
        pendingAction = null;
        pendingApkItem = null;

        try {
            switch (action) {
                case INSTALL:
                    executeInstallAction(item);
                    break;
                case SHARE:
                    executeShareAction(item);
                    break;
                case DELETE:
                    executeDeleteAction(item);
                    break;
                case EXTRACT:
                    executeExtractAction(item);
                    break;
                case SHOW_DETAILS:
                    executeShowDetailsAction(item);
                    break;
                case REFRESH:
                    executeRefreshAction();
                    break;
                case SORT:
                    executeSortAction();
                    break;
            }
        } catch (Exception e) {
            // Any exception from an action becomes a short toast with its message instead of
            // propagating.
            Toast.makeText(this, "Action failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void executeInstallAction(ApkItem item) {
        checkInstallPermissionAndProceed(item);
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private void proceedWithInstallAction(ApkItem item) {
        // Refuses a second install of the same package while its session is open; the session
        // closes on success, on a failure broadcast or at the 2-minute timeout.
        if (installationTracker.isTracking(item.packageName)) {
            Toast.makeText(this, "Installation already in progress for " + item.appName, Toast.LENGTH_SHORT).show();
            return;
        }
        showInstallingDialog();
        InstallationTracker.InstallationCallback callback = new InstallationTracker.InstallationCallback() {
            @Override public Context getContext() { return ApksActivity.this; }
            @Override public void onInstallationSuccess(String appName, String packageName) { handleInstallationSuccess(appName, packageName); }
            @Override public void onInstallationFailure(String appName) { handleInstallationFailure(appName); }
        };
        // Tracking must start before the installer is launched. That way the baseline is read
        // before the installer adds or updates the package.
        installationTracker.startTracking(item.packageName, item.appName, callback);
        // XAPK bundles go through XapkInstall; every other file type uses InstallerUtils.install.
        if ("XAPK".equals(item.fileType)) {
            new XapkInstall(this, item.file).execute();
        } else {
            InstallerUtils.install(this, item);
        }
    }

    private void executeShareAction(ApkItem item) {
        // Checks that the file still exists, since it may have been removed after the last scan.
        if (item.file == null || !item.file.exists()) {
            ToastUtil.show(this, "File not found.");
            return;
        }

        try {
            // Shares a content URI from the "<package>.provider" authority with a read grant,
            // because a plain file URI cannot be passed to other apps from Android 7 onward.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", item.file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The type match is case-insensitive: XAPK files are shared as zip, and all others use
            // the package-archive MIME type.
            String mimeType = "XAPK".equalsIgnoreCase(item.fileType) ? "application/zip" : "application/vnd.android.package-archive";
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share " + item.appName));
        } catch (Exception e) {
            ToastUtil.show(this, "Error: Cannot share file.");
        }
    }

    private void executeDeleteAction(ApkItem item) {
        new AlertDialog.Builder(this)
                .setTitle("Delete File")
                .setMessage("Delete " + item.appName + "?")
                .setPositiveButton("Delete", (d, w) -> {
                    // Rescans only after a successful delete, so the list drops the file.
                    if (item.file.delete()) {
                        ToastUtil.show("File deleted");
                        viewModel.startScan();
                    } else {
                        ToastUtil.show("Failed to delete file");
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void executeExtractAction(ApkItem item) {
        // On R and later without all-files access, the user is asked first; a grant returns
        // through manageStoragePermissionLauncher, which starts a scan rather than the backup, so
        // the user taps backup again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            new AlertDialog.Builder(this)
                    .setTitle("Storage Access Required")
                    .setMessage("To backup/extract " + item.appName + ", full storage access is needed.\n\n" +
                            "This allows the app to:\n" +
                            "• Create backup files\n" +
                            "• Extract APK contents\n" +
                            "• Save files to your preferred location\n\n" +
                            "Would you like to grant storage access?")
                    .setPositiveButton("Grant Access", (dialog, which) -> {
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            manageStoragePermissionLauncher.launch(intent);
                        } catch (Exception e) {
                            Toast.makeText(this, "Please grant storage permission manually", Toast.LENGTH_LONG).show();
                            openAppSettings();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .setCancelable(true)
                    .show();
        } else {
            performBackup(item);
        }
    }

    private void executeShowDetailsAction(ApkItem item) {
        showAppDetailsDialog(item);
    }

    private void executeRefreshAction() {
        if (viewModel != null) {
            viewModel.startScan();
        }
    }

    private void executeSortAction() {
        showSortDialog();
    }

    private void showSortDialog() {
        // The order of the options must match the switch indexes below; for example, tapping
        // "Size" gives index 1, which selects SortBy.SIZE.
        String[] sortOptions = {"Name", "Size", "Date Modified", "File Type", "Install Status"};
        new AlertDialog.Builder(this)
                .setTitle("Sort by")
                .setItems(sortOptions, (d, w) -> {
                    FileScannerViewModel.SortBy sortBy;
                    switch (w) {
                        case 0: sortBy = FileScannerViewModel.SortBy.NAME; break;
                        case 1: sortBy = FileScannerViewModel.SortBy.SIZE; break;
                        case 2: sortBy = FileScannerViewModel.SortBy.DATE; break;
                        case 3: sortBy = FileScannerViewModel.SortBy.TYPE; break;
                        case 4: sortBy = FileScannerViewModel.SortBy.STATUS; break;
                        default: return;
                    }
                    viewModel.setSortBy(sortBy, true);
                }).show();
    }

    private void showAppDetailsDialog(ApkItem item) {
        StringBuilder details = new StringBuilder();
        details.append("App Name: ").append(item.appName).append("\n\n");
        details.append("Package: ").append(item.packageName).append("\n\n");
        details.append("Version: ").append(item.getDisplayVersion()).append("\n\n");
        details.append("File Size: ").append(item.getFormattedSize()).append("\n\n");
        details.append("File Type: ").append(item.fileType).append("\n\n");
        details.append("File Path: ").append(item.file.getAbsolutePath()).append("\n\n");
        details.append("Status: ").append(item.isInstalled ? "INSTALLED" : "NOT INSTALLED");
        // The update note appears only for installed items whose needsUpdate() returns true.
        if (item.isInstalled && item.needsUpdate()) {
            details.append(" (Update Available)");
        }

        new AlertDialog.Builder(this)
                .setTitle("App Details")
                .setMessage(details.toString())
                .setPositiveButton("OK", null)
                .show();
    }

    private void performBackup(ApkItem item) {
        ToastUtil.show("Backing up " + item.appName + "...");
        // The backup runs on a new plain thread so that its work stays off the UI thread; the
        // result toast is posted back with runOnUiThread.
        new Thread(() -> {
            boolean success = AppUtils.backupAPK(item.file.getAbsolutePath(), item.appName);
            runOnUiThread(() -> {
                if (success) {
                    ToastUtil.show(item.appName + " backed up successfully!");
                } else {
                    ToastUtil.show("Failed to backup " + item.appName, Toast.LENGTH_LONG);
                }
            });
        }).start();
    }

    private boolean isPackageInstalled(String packageName) {
        if (packageName == null) return false;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which maps to false.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void openApp(String packageName) {
        if (packageName == null) return;
        try {
            // getLaunchIntentForPackage returns null for apps without a launcher activity, which
            // leads to the toast instead.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                startActivity(launchIntent);
            } else {
                Toast.makeText(this, "App cannot be launched automatically.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open app.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used on the manual picker path; unlike the install-flow dialog it stores no pendingApkItem,
     * so a later grant resumes nothing until the user picks a file again.
     */
    private void showInstallPermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Install Permission Required")
                .setMessage("This app needs permission to install APK and XAPK files on your device.\n\n" +
                        "Install permission is required to:\n" +
                        "• Install APK files directly from the app\n" +
                        "• Install XAPK files (split APK packages)\n" +
                        "• Update existing applications\n" +
                        "• Install apps from unknown sources safely\n\n" +
                        "This permission ensures you can install apps that are not from the Play Store. " +
                        "The app will only install files you explicitly choose.")
                .setPositiveButton("Grant Permission", (dialog, which) -> {
                    // Open install permission settings
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    installPermissionLauncher.launch(intent);
                })
                .setNegativeButton("Cancel", (dialog, which) -> {
                    Toast.makeText(this, "Install permission is required to install APK/XAPK files", Toast.LENGTH_LONG).show();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Tries the app's own details page first and falls back to the general applications list.
     */
    private void openAppSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(this, "Unable to open settings", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Manual install file picker, with GET_CONTENT as fallback
    private void openFilePicker() {
        // On O and later the picker opens only once install permission is granted, because the
        // picked file goes straight to InstallActivity.
        try {
            // Check if install permission is granted before opening file picker
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    showInstallPermissionDialog();
                    return;
                }
            }

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/vnd.android.package-archive",
                    "application/zip",
                    "application/octet-stream"});
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The persistable flag lets onActivityResult keep read access to the URI after the
            // activity restarts.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            try {
                // Uses startActivityForResult rather than a launcher, so results arrive in
                // onActivityResult keyed by REQUEST_OPEN_DOCUMENT.
                startActivityForResult(Intent.createChooser(intent, "Select APK or XAPK file"), REQUEST_OPEN_DOCUMENT);
                ToastUtil.show("Please select an APK or XAPK file to install");
            } catch (ActivityNotFoundException e) {
                tryFallbackFilePicker();
            }
        } catch (Exception e) {
            ToastUtil.show("Error opening file picker: " + e.getMessage());
            tryFallbackFilePicker();
        }
    }

    /**
     * GET_CONTENT fallback for devices without a document picker; it asks only for a temporary
     * read grant.
     */
    private void tryFallbackFilePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/vnd.android.package-archive",
                    "application/zip",
                    "application/octet-stream"});
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(intent, "Select APK or XAPK file with file explorer"), REQUEST_OPEN_DOCUMENT);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show("No file explorer app installed. Please install one.");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OPEN_DOCUMENT && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                try {
                    // Keeps only the read bit of the returned flags before asking for persistable
                    // access.
                    final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    // Hands the URI to InstallActivity as a VIEW intent and passes the read grant
                    // on.
                    Intent installIntent = new Intent(this, InstallActivity.class);
                    installIntent.setAction(Intent.ACTION_VIEW);
                    installIntent.setData(uri);
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(installIntent);
                } catch (Exception e) {
                    ToastUtil.show(this, "Could not open the selected file.");
                }
            } else {
                ToastUtil.show(this, "Failed to retrieve the selected file.");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.xapks_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home/up closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_sort) {
            handleSortAction();
            return true;
        } else if (id == R.id.manual_install) {
            openFilePicker();
            return true;
        } else if (id == R.id.action_refresh) {
            handleRefreshAction();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Receivers are registered here and removed in onPause, so broadcasts are heard only while
        // this screen is in front; polling covers the time the installer is on top. Each resume
        // also starts a scan, which picks up new files and the effect of a grant made in settings.
        super.onResume();
        if (billingHelper != null) billingHelper.resume();
        LocalBroadcastManager.getInstance(this).registerReceiver(installCompleteReceiver, new IntentFilter(ACTION_INSTALL_COMPLETE));
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // ACTION_PACKAGE_ADDED and ACTION_PACKAGE_REPLACED reach only filters that declare the
        // package data scheme.
        packageFilter.addDataScheme("package");
        registerReceiver(packageInstallReceiver, packageFilter);
        if (shouldShowAds() && adView != null) adView.resume();
        if (viewModel != null) viewModel.startScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(installCompleteReceiver);
            unregisterReceiver(packageInstallReceiver);
        } catch (Exception e) {
            // Ignore receivers that were not registered
        }
        if (adView != null) adView.pause();
    }

    @Override
    public void onDestroy() {
        // Ends all sessions before shutting down the executor so that their futures are cancelled
        // first; the pending config request is also dropped here.
        super.onDestroy();
        if (installationTracker != null) installationTracker.endAllTracking();
        if (executorService != null) executorService.shutdownNow();
        if (requestQueue != null) requestQueue.cancelAll(TAG);
        if (adView != null) adView.destroy();
        // Clears the listener on the PremiumManager instance so it stops calling into this
        // destroyed activity.
        if (premiumManager != null) premiumManager.setPremiumStatusListener(null);
        if (billingHelper != null) billingHelper.endConnection();
        dismissInstallingDialog();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {}

    @Override
    public void onBillingServiceDisconnected() {}

    /**
     * For premium users the banner is hidden and destroyed and the premium button is removed;
     * otherwise the banner loads again when the config allows ads.
     */
    private void updatePremiumUI() {
        runOnUiThread(() -> {
            boolean isPremium = premiumManager.isPremium();
            if (isPremium) {
                hideBannerAd();
            } else if (shouldShowAdsBasedOnConfig()) {
                initializeBannerAd();
            }
            if (premiumButton != null) {
                premiumButton.setVisibility(isPremium ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Detects whether a launched install has finished. Each session records the package state at
     * start, polls every 500 ms after a 1 s delay, and a 120 s timeout makes a final check and
     * reports success or failure. Results are posted to the main thread, and sessions are kept in
     * a concurrent map keyed by package name because scheduler threads and the main thread both
     * use it.
     */
    public static class InstallationTracker {
        private static final int POLLING_INTERVAL_MS = 500;
        private static final int INITIAL_DELAY_MS = 1000;
        /**
         * 120000 ms is 120 s; polling at 1000 ms and then every 500 ms gives at most about 239
         * checks per session before the timeout.
         */
        private static final int MAX_TRACKING_DURATION_MS = 120000; // 2 minutes timeout

        /**
         * Context for the package lookups; the activity passes itself in.
         */
        private final Context context;
        private final ScheduledExecutorService scheduler;
        private final Handler mainHandler;
        private final ConcurrentHashMap<String, InstallationSession> activeSessions;

        /**
         * Supplies the context for the baseline reads and receives the outcome on the main thread.
         */
        public interface InstallationCallback {
            Context getContext();
            void onInstallationSuccess(String appName, String packageName);
            void onInstallationFailure(String appName);
        }

        public static class InstallationSession {
            public final String packageName;
            public final String appName;
            public final InstallationCallback callback;
            /**
             * Baseline values: updatedAtStart is -1 when the package was not installed at start.
             */
            public final boolean wasInstalledAtStart;
            public final long updatedAtStart;
            /**
             * The futures are filled in after construction by setTasks, so calling cleanup before
             * that cancels nothing.
             */
            private ScheduledFuture<?> pollingTask;
            private ScheduledFuture<?> timeoutTask;

            public InstallationSession(String packageName, String appName, InstallationCallback callback) {
                this.packageName = packageName;
                this.appName = appName;
                this.callback = callback;
                // The baseline is taken here, when tracking starts. Polling reports success when
                // the package goes from absent to present, or, for an update or reinstall, when
                // its last update time moves on. The package broadcast may report it first, but
                // it is missed while the installer is in front of this screen.
                this.wasInstalledAtStart = isPackageInstalled(callback.getContext(), packageName);
                this.updatedAtStart = lastUpdateTime(callback.getContext(), packageName);
            }

            public void setTasks(ScheduledFuture<?> pollingTask, ScheduledFuture<?> timeoutTask) {
                this.pollingTask = pollingTask;
                this.timeoutTask = timeoutTask;
            }

            public void cleanup() {
                // cancel(true) also interrupts a poll that is running, not only future runs.
                if (pollingTask != null) pollingTask.cancel(true);
                if (timeoutTask != null) timeoutTask.cancel(true);
            }
        }

        public InstallationTracker(Context context, ScheduledExecutorService scheduler) {
            this.context = context;
            this.scheduler = scheduler;
            this.mainHandler = new Handler(Looper.getMainLooper());
            this.activeSessions = new ConcurrentHashMap<>();
        }

        public boolean isTracking(String packageName) {
            return activeSessions.containsKey(packageName);
        }

        public InstallationSession getSession(String packageName) {
            return activeSessions.get(packageName);
        }

        public void startTracking(String packageName, String appName, InstallationCallback callback) {
            // put replaces any earlier session for this package in the map;
            // proceedWithInstallAction calls isTracking before this.
            InstallationSession session = new InstallationSession(packageName, appName, callback);
            activeSessions.put(packageName, session);

            // Start polling task - reports success immediately when installation is detected
            ScheduledFuture<?> pollingTask = scheduler.scheduleWithFixedDelay(
                    () -> checkInstallationStatus(session),
                    INITIAL_DELAY_MS,
                    POLLING_INTERVAL_MS,
                    TimeUnit.MILLISECONDS
            );

            // Start timeout task that stops polling and makes a final check
            ScheduledFuture<?> timeoutTask = scheduler.schedule(
                    () -> {
                        // Polling stops before the final check.
                        pollingTask.cancel(true);
                        handleTimeout(session);
                    },
                    MAX_TRACKING_DURATION_MS,
                    TimeUnit.MILLISECONDS
            );

            session.setTasks(pollingTask, timeoutTask);
        }

        public void endTracking(String packageName) {
            // remove returns null when the session has already ended, so repeated calls do
            // nothing.
            InstallationSession session = activeSessions.remove(packageName);
            if (session != null) {
                session.cleanup();
            }
        }

        public void endAllTracking() {
            for (InstallationSession session : activeSessions.values()) {
                session.cleanup();
            }
            // Clears the map after cancelling, so isTracking returns false for every package.
            activeSessions.clear();
        }

        /**
         * Runs on a scheduler thread. For a fresh install, the package appearing at all counts as
         * success; for an update, a baseline lastUpdateTime of 1000 and a current value of 2000
         * counts as success, and an unchanged 1000 does not.
         */
        private void checkInstallationStatus(InstallationSession session) {
            try {
                boolean isCurrentlyInstalled = isPackageInstalled(context, session.packageName);

                // Report success immediately when installation is detected
                if (isCurrentlyInstalled && (!session.wasInstalledAtStart || lastUpdateTime(context, session.packageName) > session.updatedAtStart)) {
                    // Several polls may queue posts before the first one runs; the isTracking
                    // check inside lets only the first one report.
                    mainHandler.post(() -> {
                        // The package broadcast may have reported it first.
                        if (!isTracking(session.packageName)) return;
                        session.callback.onInstallationSuccess(session.appName, session.packageName);
                        // endTracking after the callback cancels the polling and timeout tasks and
                        // removes the session.
                        endTracking(session.packageName);
                    });
                }
            } catch (Exception e) {
                // Silently handle exceptions
            }
        }

        /**
         * Posted to the main thread so the callback runs there, like poll results; it uses the
         * same success test as polling and reports anything else as a failure.
         */
        private void handleTimeout(InstallationSession session) {
            mainHandler.post(() -> {
                // Final check before declaring failure
                boolean isCurrentlyInstalled = isPackageInstalled(context, session.packageName);
                if (isCurrentlyInstalled && (!session.wasInstalledAtStart || lastUpdateTime(context, session.packageName) > session.updatedAtStart)) {
                    session.callback.onInstallationSuccess(session.appName, session.packageName);
                } else {
                    session.callback.onInstallationFailure(session.appName);
                }
                endTracking(session.packageName);
            });
        }

        /**
         * Static so that the static InstallationSession class can call it from its constructor.
         */
        private static boolean isPackageInstalled(Context context, String packageName) {
            if (packageName == null) return false;
            try {
                context.getPackageManager().getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * The package's last install or update time, or -1 when it is not installed.
         */
        private static long lastUpdateTime(Context context, String packageName) {
            // A null name also returns -1, the same value as a package that is not installed.
            if (packageName == null) return -1;
            try {
                return context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }
    }
}
