/*
 * Finds APK and XAPK files through a scanning view model and shows them in a list where each row
 * can be installed, backed up, shared, deleted, opened or inspected, after storage and
 * install-source permissions are in place. An install opens a session in the nested tracker, which
 * polls the package manager on a two-thread scheduled pool. Meanwhile two receivers, registered in
 * onResume and removed in onPause, report failures and package additions, and whichever path
 * reports first ends the session so the other stays silent. Banner and interstitial ads run only
 * when a WebView can be built, the user is not premium and the stored remote switch allows them.
 * Billing callbacks update premium state, the ad views and the purchase dialog.
 */
package installer.xapk.xapkinstaller.Xapk;

import android.Manifest;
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
 * The activity is its own listener for premium status, billing results, the premium dialog and the
 * adapter's row actions, so those callbacks arrive on the override methods further down rather
 * than on separate objects.
 */
public class XApksActivity extends AppCompatActivity
        implements PremiumManager.PremiumStatusListener, BillingHelper.BillingListener,
        PremiumDialog.OnPremiumActionListener, ApksListInstallAdapter.OnInstallClickListener,
        ApksListInstallAdapter.OnBackupClickListener, ApksListInstallAdapter.OnMoreOptionsClickListener,
        ApksListInstallAdapter.OnOpenClickListener {

    /**
     * These extras and the action below describe the local broadcast that installCompleteReceiver
     * listens for. Only a tracked package name combined with a false status has any effect there.
     */
    public static final String EXTRA_PACKAGE_NAME = "EXTRA_PACKAGE_NAME";
    public static final String EXTRA_STATUS = "EXTRA_STATUS";
    public static final String EXTRA_APP_NAME = "EXTRA_APP_NAME";
    public static final String ACTION_INSTALL_COMPLETE = "installer.xapk.xapkinstaller.INSTALL_COMPLETE";

    private static final String TAG = "XApksActivity";
    /**
     * This request code is shared by openFilePicker and tryFallbackFilePicker and is matched in
     * onActivityResult, so results from either picker are handled by the same branch.
     */
    private static final int REQUEST_OPEN_DOCUMENT = 5;
    private static final int REQUEST_PERMISSION_CODE = 100;
    private static final int REQUEST_MANAGE_STORAGE_PERMISSION = 101;
    private static final int REQUEST_MANAGE_UNKNOWN_APP_SOURCES = 103;
    /**
     * Preference key for the remote ads switch. Every read of it defaults to true, so ads stay
     * eligible until a fetch stores false.
     */
    private static final String ADS_ENABLED_KEY = "ads_enabled";

    private FileScannerViewModel viewModel;
    private InterstitialAd mInterstitialAd;
    private boolean isLoadingAd = false;
    private boolean adsInitializedSuccessfully = false;
    private boolean webViewAvailable = false;
    /**
     * This becomes true once any fetch attempt completes. After that, a failed or malformed fetch
     * keeps the stored value instead of rewriting it to true.
     */
    private boolean isAdConfigurationFetched = false;
    /**
     * Tells the next successful interstitial load to show the ad at once. It is cleared when the
     * ad is shown, when loading fails, and when the ad is dismissed or fails to show.
     */
    private boolean shouldShowInterstitialAfterLoad = false;
    private RecyclerView apkListRecyclerView;
    private AlertDialog installingDialog;
    private ProgressBar progressBar;
    private TextView emptyText;
    private TextView scanStatusText;
    private MaterialCheckBox apkFileshowCheckBox;
    private FloatingActionButton fabRefresh;
    private Toolbar toolbar;
    private ImageView premiumButton;
    private FrameLayout adContainerView;
    private AdView adView;
    private ApksListInstallAdapter adapter;
    private SharedPreferences sharedPreferences;
    private RequestQueue requestQueue;
    private BillingHelper billingHelper;
    private PremiumManager premiumManager;
    private InstallationTracker installationTracker;
    private ScheduledExecutorService executorService;
    /**
     * Holds the row waiting for the install-source grant. It is set in
     * checkInstallPermissionAndProceed, installed and cleared by installPermissionLauncher, and
     * cleared in openFilePicker.
     */
    private ApkItem pendingApkItem = null;

    private BroadcastReceiver installCompleteReceiver;
    private BroadcastReceiver packageInstallReceiver;

    /**
     * The three launchers are final and created in the constructor because AndroidX requires
     * registerForActivityResult to be called before the activity reaches the started state;
     * registering later throws.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher;
    private final ActivityResultLauncher<Intent> manageStoragePermissionLauncher;
    private final ActivityResultLauncher<Intent> installPermissionLauncher;

    public XApksActivity() {
        // This path is used below Android R only. Granting the runtime read permission starts the
        // first scan, and refusing it leads to the denied dialog, which offers a retry.
        requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) startInitialScan();
            else showStoragePermissionDeniedDialog();
        });
        manageStoragePermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // The all-files-access settings screen returns no grant of its own, so the permission
            // is read again from Environment. A grant starts the scan; anything else shows the
            // denied dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) startInitialScan();
            else showStoragePermissionDeniedDialog();
        });
        installPermissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // This only acts when checkInstallPermissionAndProceed deferred an item, which is
            // dropped once installed. The permission is read again because the settings screen
            // gives no result of its own.
            if (pendingApkItem != null) {
                // On a refusal pendingApkItem is kept, so choosing Try Again in the denied dialog
                // opens the settings screen again and a later grant installs the same item.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getPackageManager().canRequestPackageInstalls()) { proceedWithInstallAction(pendingApkItem); pendingApkItem = null; }
                else showInstallPermissionDeniedDialog();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters. The tracker needs the executor. The observers and the checkbox need
        // the views from initViews and the adapter from setupRecyclerView. The receivers must
        // exist before onResume registers them. Ads need the WebView probe, and the permission
        // check, which can start the scan, comes last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xapks);
        initializeCoreComponents();
        checkWebViewAvailability();
        premiumManager = PremiumManager.getInstance(this);
        premiumManager.setPremiumStatusListener(this);
        billingHelper = new BillingHelper(this, this);
        AppUtils.init(getApplicationContext());
        ToastUtil.init(getApplicationContext());
        // Two threads shared by every tracking session for its polling and timeout tasks.
        // onDestroy ends all sessions and then shuts the pool down.
        executorService = Executors.newScheduledThreadPool(2);
        installationTracker = new InstallationTracker(this, executorService);
        initViews();
        setupToolbar();
        setupRecyclerView();
        setupViewModel();
        setupFab();
        setupInstallReceivers();
        initializeAdsSystem();
        checkStoragePermissionAndScan();
    }

    private void initializeCoreComponents() {
        // A null queue is tolerated: fetchAdConfiguration then skips the network, treats ads as
        // enabled and still runs its completion callback.
        sharedPreferences = getSharedPreferences("app_prefs", MODE_PRIVATE);
        try { requestQueue = Volley.newRequestQueue(getApplicationContext()); }
        catch (Exception e) { requestQueue = null; }
    }

    private void checkWebViewAvailability() {
        // Building and at once destroying a throwaway WebView tests whether one can be created on
        // this device. If it throws, initializeAdsSystem hides the banner and skips the whole ad
        // setup.
        try { new WebView(getApplicationContext()).destroy(); webViewAvailable = true; }
        catch (Exception e) { webViewAvailable = false; }
    }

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
        // Glide loads the drawable as an animated GIF and ties the request to this activity's
        // lifecycle, so the animation stops when the activity is destroyed.
        Glide.with(this).asGif().load(R.drawable.premium).into(premiumButton);
        // The dialog is shown under the tag 'PremiumDialog' before product details are requested.
        // The billing answer arrives in onProductDetailsFetched, which finds the dialog by that
        // tag, so the tag strings must stay the same.
        premiumButton.setOnClickListener(v -> {
            PremiumDialog dialog = PremiumDialog.newInstance(null);
            dialog.setOnPremiumActionListener(XApksActivity.this);
            dialog.show(getSupportFragmentManager(), "PremiumDialog");
            if (billingHelper != null) billingHelper.queryProductDetails();
        });
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("XAPK Installer Manager");
        }
    }

    private void setupRecyclerView() {
        // The activity is passed four times, as the install, backup, more-options and open
        // listener, so each row action calls back into one of the override methods below.
        adapter = new ApksListInstallAdapter(this, this, this, this);
        apkListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        apkListRecyclerView.setAdapter(adapter);
    }

    private void setupViewModel() {
        viewModel = new ViewModelProvider(this).get(FileScannerViewModel.class);
        // The progress bar shows and the refresh button is disabled while a scan runs, so the
        // button cannot start an overlapping scan. Both return when loading ends.
        viewModel.isLoading().observe(this, isLoading -> {
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            fabRefresh.setEnabled(!isLoading);
        });
        viewModel.getScanStatus().observe(this, status -> {
            if (status != null) {
                scanStatusText.setText(status);
                scanStatusText.setVisibility(View.VISIBLE);
            }
        });
        // Each new list hides the status line. An empty or null list replaces the list with the
        // empty message; a non-empty one is submitted to the adapter and counted in the subtitle.
        viewModel.getApkFiles().observe(this, apkFiles -> {
            scanStatusText.setVisibility(View.GONE);
            if (apkFiles == null || apkFiles.isEmpty()) {
                apkListRecyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("No APK or XAPK files found.");
            } else {
                apkListRecyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                adapter.submitList(apkFiles);
                if (getSupportActionBar() != null) {
                    // For example, 12 results give the subtitle '12 files found'. An empty result
                    // leaves the subtitle as it was.
                    getSupportActionBar().setSubtitle(apkFiles.size() + " files found");
                }
            }
        });
        setupCheckBox();
    }

    private void setupCheckBox() {
        // The view model starts with XAPK files shown and plain APKs hidden, matching the
        // unchecked box. After that the box only toggles APK visibility, and XAPK visibility stays
        // on.
        apkFileshowCheckBox.setChecked(false);
        viewModel.setShowXapk(true);
        viewModel.setShowApk(false);
        apkFileshowCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> viewModel.setShowApk(isChecked));
    }

    private void setupFab() {
        fabRefresh.setOnClickListener(v -> { if (viewModel != null) viewModel.startScan(); });
    }

    private void setupInstallReceivers() {
        // Registered through LocalBroadcastManager in onResume, so it hears only in-process
        // broadcasts with ACTION_INSTALL_COMPLETE, and only while the screen is resumed.
        installCompleteReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                final String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
                // When the status extra is missing it defaults to false, which this receiver
                // treats as a failure.
                boolean success = intent.getBooleanExtra(EXTRA_STATUS, false);
                final String appName = intent.getStringExtra(EXTRA_APP_NAME);
                // Only failures are handled from this broadcast, and only for packages still being
                // tracked. Success is reported when the system adds or replaces the package.
                if (packageName != null && installationTracker.isTracking(packageName)) {
                    if (!success) {
                        installationTracker.endTracking(packageName);
                        handleInstallationFailure(appName);
                    }
                }
            }
        };

        // This system receiver fires on additions and replacements of any package on the device.
        // Every such event dismisses the installing dialog and schedules a rescan, but success is
        // reported only for a package with an active session.
        packageInstallReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    Uri data = intent.getData();
                    if (data != null) {
                        // Package broadcasts carry a URI of the form package:<name>, so the
                        // scheme-specific part is the bare package name used as the tracker key.
                        String packageName = data.getSchemeSpecificPart();
                        dismissInstallingDialog();
                        InstallationTracker.InstallationSession session = installationTracker.getSession(packageName);
                        // Ending the session before reporting makes any poll result still queued
                        // on the main thread find isTracking false and drop itself, so success is
                        // shown once.
                        if (session != null) { installationTracker.endTracking(packageName); handleInstallationSuccess(session.appName, packageName); }
                        if (viewModel != null) {
                            // The rescan runs 500 ms later on the main looper, and the adapter
                            // then re-reads installation status so the row for the new package
                            // updates.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                viewModel.startScan();
                                if (adapter != null) adapter.refreshInstallationStatus();
                            }, 500);
                        }
                    }
                }
            }
        };
    }

    /**
     * Checks the item and refuses a package that is already being tracked. It then shows the
     * blocking dialog, opens a tracking session and hands the file to an installer. Tracking
     * starts before the installer runs so that the session records whether the package existed and
     * its last update time beforehand.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void proceedWithInstallAction(ApkItem apkItem) {
        if (apkItem.packageName == null || apkItem.packageName.trim().isEmpty()) {
            Toast.makeText(this, "Cannot install " + apkItem.appName + " - invalid package information", Toast.LENGTH_LONG).show();
            return;
        }
        // Sessions are keyed by package name, so two files carrying the same package cannot be
        // installed at the same time; the second tap only shows a toast.
        if (installationTracker.isTracking(apkItem.packageName)) {
            Toast.makeText(this, "Installation already in progress for " + apkItem.appName, Toast.LENGTH_SHORT).show();
            return;
        }
        showInstallingDialog();
        installationTracker.startTracking(apkItem.packageName, apkItem.appName,
                new InstallationTracker.InstallationCallback() {
                    @Override public void onInstallationSuccess(String appName, String packageName) { handleInstallationSuccess(appName, packageName); }
                    @Override public void onInstallationFailure(String appName) { handleInstallationFailure(appName); }
                    @Override public Context getContext() { return XApksActivity.this; }
                });
        // Only the exact, case-sensitive string 'XAPK' selects XapkInstall. Any other file type
        // goes to InstallerUtils as a plain APK.
        if ("XAPK".equals(apkItem.fileType)) new XapkInstall(this, apkItem.file).execute();
        else InstallerUtils.install(this, apkItem);
    }

    /**
     * Reached from the tracker's main-thread post and from the package receiver. runOnUiThread
     * keeps the dialog work on the main thread and runs it at once when already there.
     */
    private void handleInstallationSuccess(String appName, String packageName) {
        runOnUiThread(() -> {
            dismissInstallingDialog();
            showInstallSuccessDialog(appName, packageName);
            if (viewModel != null) {
                // The list is rescanned 300 ms later so the row for the installed package
                // refreshes its state.
                new Handler(Looper.getMainLooper()).postDelayed(() -> viewModel.startScan(), 300);
            }
            loadInterstitialAdForInstallCompletion();
        });
    }

    private void handleInstallationFailure(String appName) {
        runOnUiThread(() -> {
            dismissInstallingDialog();
            Toast.makeText(this, (appName != null ? appName : "Application") + " installation failed.", Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Starts one interstitial load only when ads are allowed, the SDK has finished initializing,
     * no ad is held and no load is in flight; otherwise it returns without loading.
     */
    private void loadInterstitialAdForInstallCompletion() {
        if (!shouldShowAds() || !adsInitializedSuccessfully || mInterstitialAd != null) {
            return;
        }
        if (isLoadingAd) return;
        isLoadingAd = true;
        // The flag is set before the asynchronous load so that onAdLoaded shows the ad as soon as
        // it arrives.
        shouldShowInterstitialAfterLoad = true;
        InterstitialAd.load(this, AdsUnits.interstitialAdUnitId, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        isLoadingAd = false;
                        // The full-screen callback is attached before showing, so dismissal or a
                        // failed show clears mInterstitialAd and the next install completion can
                        // load a fresh ad.
                        setupInterstitialCallback();
                        if (shouldShowInterstitialAfterLoad) {
                            shouldShowInterstitialAfterLoad = false;
                            showInterstitialAdImmediately();
                        }
                    }
                    @Override public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                        isLoadingAd = false;
                        shouldShowInterstitialAfterLoad = false;
                    }
                });
    }

    private void setupInterstitialCallback() {
        if (mInterstitialAd == null) return;
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override public void onAdDismissedFullScreenContent() {
                // An interstitial can be shown only once, so the used ad is dropped here, which
                // lets the guard in loadInterstitialAdForInstallCompletion pass next time.
                mInterstitialAd = null;
                shouldShowInterstitialAfterLoad = false;
            }
            @Override public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                mInterstitialAd = null;
                shouldShowInterstitialAfterLoad = false;
            }
            @Override public void onAdShowedFullScreenContent() {}
        });
    }

    private void showInterstitialAdImmediately() {
        // Showing is skipped while the activity is finishing. If show throws, the ad is discarded
        // so the next install completion can load a new one.
        if (mInterstitialAd != null && !isFinishing()) {
            try { mInterstitialAd.show(this); }
            catch (Exception e) { mInterstitialAd = null; }
        }
    }

    /**
     * Without a working WebView the config fetch is skipped and the banner is hidden. Otherwise
     * the fetched switch decides between initializing ads and hiding the banner.
     */
    private void initializeAdsSystem() {
        if (!webViewAvailable) { hideBannerAd(); return; }
        fetchAdConfiguration(() -> {
            if (shouldShowAdsBasedOnConfig()) initializeAds();
            else hideBannerAd();
        });
    }

    /**
     * Stores the remote ads switch and runs onCompleted on every path: no queue, a parsed
     * response, a malformed response or a network error. The fallbacks write true only before the
     * first completed fetch, so a later failure keeps the last stored value.
     */
    private void fetchAdConfiguration(Runnable onCompleted) {
        if (requestQueue == null) {
            // For example, on a device where the queue could not be created, the key becomes true
            // on the first call and ads then depend only on the WebView probe and premium status.
            if (!isAdConfigurationFetched) sharedPreferences.edit().putBoolean(ADS_ENABLED_KEY, true).apply();
            isAdConfigurationFetched = true;
            if (onCompleted != null) onCompleted.run();
            return;
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://ads-config.example/ads1.json", null,
                response -> {
                    // A response without a boolean ads_enabled field throws JSONException and
                    // falls into the catch. The finally block still marks the fetch done and runs
                    // the callback.
                    try { sharedPreferences.edit().putBoolean(ADS_ENABLED_KEY, response.getBoolean("ads_enabled")).apply(); }
                    catch (JSONException e) { if (!isAdConfigurationFetched) sharedPreferences.edit().putBoolean(ADS_ENABLED_KEY, true).apply(); }
                    finally { isAdConfigurationFetched = true; if (onCompleted != null) onCompleted.run(); }
                },
                error -> { if (!isAdConfigurationFetched) sharedPreferences.edit().putBoolean(ADS_ENABLED_KEY, true).apply();
                    isAdConfigurationFetched = true; if (onCompleted != null) onCompleted.run(); });
        // Volley's retry policy here allows a 10,000 ms initial timeout, one retry and the default
        // backoff multiplier, so a dead network reaches the error callback after that one retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagged so that onDestroy's cancelAll(TAG) drops it.
        jsonObjectRequest.setTag(TAG);
        requestQueue.add(jsonObjectRequest);
    }

    private boolean shouldShowAdsBasedOnConfig() {
        // All three conditions must hold: a WebView could be created, the user is not premium, and
        // the stored switch is true or was never written.
        return webViewAvailable && !premiumManager.isPremium() && sharedPreferences.getBoolean(ADS_ENABLED_KEY, true);
    }

    private boolean shouldShowAds() { return shouldShowAdsBasedOnConfig(); }

    private void initializeAds() {
        if (!shouldShowAds()) return;
        try {
            // The completion listener checks eligibility again because premium may have been
            // granted while the SDK was initializing; a successful initialization still sets the
            // flag that interstitial loading needs.
            MobileAds.initialize(this, initializationStatus -> {
                adsInitializedSuccessfully = true;
                if (shouldShowAds()) initializeBannerAd();
            });
        } catch (Exception e) { adsInitializedSuccessfully = false; }
    }

    /**
     * Builds the AdView once and keeps it, so later calls only make the container visible and
     * request a new ad into the same view. hideBannerAd resets it to null, which forces a rebuild.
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
                    // The container is cleared before the new view is added so it holds only this
                    // banner.
                    adContainerView.removeAllViews();
                    adContainerView.addView(adView);
                }
                adContainerView.setVisibility(View.VISIBLE);
                adView.loadAd(new AdRequest.Builder().build());
            } catch (Exception e) { hideBannerAd(); }
        });
    }

    /**
     * Hides the container and destroys the banner. adView is set to null so that
     * initializeBannerAd builds a fresh view instead of using a destroyed one.
     */
    private void hideBannerAd() {
        runOnUiThread(() -> {
            if (adContainerView != null) adContainerView.setVisibility(View.GONE);
            if (adView != null) {
                try { adView.destroy(); } catch (Exception e) { /* Ignore */ }
                adView = null;
            }
        });
    }

    /**
     * Runs when premium status changes. Premium hides and destroys the banner and hides the
     * premium button. Otherwise the button shows and the banner is rebuilt if the WebView probe
     * and the stored switch allow it.
     */
    private void updatePremiumUI() {
        runOnUiThread(() -> {
            boolean isPremium = premiumManager.isPremium();
            if (isPremium) hideBannerAd();
            else { if (shouldShowAdsBasedOnConfig()) initializeBannerAd(); }
            if (premiumButton != null) premiumButton.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * From Android R on, scanning needs all-files access granted in settings; below R the runtime
     * read permission is enough. Both paths start the scan as soon as access is present.
     */
    private void checkStoragePermissionAndScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) startInitialScan();
            else showStoragePermissionDialog();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) startInitialScan();
            else showStoragePermissionDialog();
        }
    }

    private void startInitialScan() { if (viewModel != null) viewModel.startScan(); }

    private void showStoragePermissionDialog() {
        String message;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            message = "This app needs full storage access to scan and manage APK/XAPK files on your device.\n\nStorage permission is required to:\n• Scan for APK and XAPK files across all storage locations\n• Read file information (name, version, size, package details)\n• Install APK/XAPK files from your device\n• Extract and backup applications\n• Access files in Download, Documents, and other folders\n\nOn Android 11+, this requires \"All Files Access\" permission for complete functionality.";
        else
            message = "This app needs storage access to scan and manage APK/XAPK files on your device.\n\nStorage permission is required to:\n• Scan for APK and XAPK files on internal and external storage\n• Read file information (name, version, size, package details)\n• Install APK/XAPK files from your device\n• Extract and backup applications\n• Access files in various folders\n\nWithout this permission, the app cannot function properly.";

        // The dialog cannot be dismissed by back or by touching outside, so the user must pick a
        // button. Grant goes to the launcher for this API level, and Cancel leads to the denied
        // dialog.
        new AlertDialog.Builder(this).setTitle("Storage Permission Required").setMessage(message)
                .setPositiveButton("Grant Permission", (dialog, which) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        manageStoragePermissionLauncher.launch(intent);
                    } else {
                        requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                }).setNegativeButton("Cancel", (dialog, which) -> showStoragePermissionDeniedDialog())
                .setCancelable(false).show();
    }

    private void showStoragePermissionDeniedDialog() {
        // Try Again repeats the full check, so a permission granted meanwhile through App Settings
        // starts the scan at once instead of asking again.
        new AlertDialog.Builder(this).setTitle("Permission Required")
                .setMessage("Storage permission is essential for the app to scan and manage APK/XAPK files. Without this permission, the app cannot function properly.\n\nWould you like to grant the permission now?")
                .setPositiveButton("Try Again", (dialog, which) -> checkStoragePermissionAndScan())
                .setNegativeButton("Continue Anyway", (dialog, which) -> Toast.makeText(this, "Limited functionality available without storage permission.", Toast.LENGTH_LONG).show())
                .setNeutralButton("App Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }).show();
    }

    private void showInstallPermissionDialog() {
        // The grant screen's result arrives in installPermissionLauncher, which installs
        // pendingApkItem if one is waiting and otherwise does nothing.
        new AlertDialog.Builder(this).setTitle("Install Permission Required")
                .setMessage("This app needs permission to install APK and XAPK files on your device.\n\nInstall permission is required to:\n• Install APK files directly from the app\n• Install XAPK files (split APK packages)\n• Update existing applications\n• Install apps from unknown sources safely\n\nThis permission ensures you can install apps that are not from the Play Store. The app will only install files you explicitly choose.")
                .setPositiveButton("Grant Permission", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    installPermissionLauncher.launch(intent);
                }).setNegativeButton("Cancel", (dialog, which) -> Toast.makeText(this, "Install permission is required to install APK/XAPK files", Toast.LENGTH_LONG).show())
                .setCancelable(false).show();
    }

    private void showInstallPermissionDeniedDialog() {
        new AlertDialog.Builder(this).setTitle("Permission Required")
                .setMessage("Install permission is required to install APK and XAPK files. Without this permission, you cannot install applications through this app.\n\nWould you like to grant the permission now?")
                .setPositiveButton("Try Again", (dialog, which) -> showInstallPermissionDialog())
                .setNegativeButton("Continue Without Installing", (dialog, which) -> Toast.makeText(this, "You can still browse files but cannot install them.", Toast.LENGTH_LONG).show())
                .setNeutralButton("App Settings", (dialog, which) -> {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }).show();
    }

    /**
     * Below Android O there is no per-app install-source permission, so the install goes ahead
     * directly. From O on, a missing grant parks the item in pendingApkItem and opens the
     * permission dialog.
     */
    private void checkInstallPermissionAndProceed(ApkItem apkItem) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                pendingApkItem = apkItem; showInstallPermissionDialog(); return;
            }
        }
        proceedWithInstallAction(apkItem);
    }

    @Override public void onInstallClick(ApkItem apkItem) { checkInstallPermissionAndProceed(apkItem); }

    /**
     * Backup and extract both go through executeExtractAction, so both share the same
     * storage-access check before AppUtils.backupAPK runs.
     */
    @Override public void onBackupClick(ApkItem apkItem) { executeExtractAction(apkItem); }

    @Override public void onExtractClick(ApkItem apkItem) { executeExtractAction(apkItem); }

    @Override public void onShareClick(ApkItem apkItem) { executeShareAction(apkItem); }

    @Override public void onShowDetailsClick(ApkItem apkItem) { executeShowDetailsAction(apkItem); }

    @Override public void onDeleteClick(ApkItem apkItem) { executeDeleteAction(apkItem); }

    @Override public void onOpenClick(ApkItem apkItem) { executeOpenAction(apkItem); }

    /**
     * Handles only the document picker result. Only the read bit of the returned flags is kept
     * when persisting the grant, then the URI is passed to InstallActivity as ACTION_VIEW with
     * read access. Any exception while persisting or launching shows the could-not-open message.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OPEN_DOCUMENT && resultCode == RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri uri = data.getData();
                try {
                    int takeFlags = data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                    getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    Intent installIntent = new Intent(this, InstallActivity.class);
                    installIntent.setAction(Intent.ACTION_VIEW);
                    installIntent.setData(uri);
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(installIntent);
                } catch (Exception e) { ToastUtil.show(this, "Could not open the selected file."); }
            } else { ToastUtil.show(this, "Failed to retrieve the selected file."); }
        }
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.xapks_menu, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow closes this screen rather than moving to a parent activity.
        if (itemId == android.R.id.home) { finish(); return true; }
        else if (itemId == R.id.action_sort) { showSortDialog(); return true; }
        else if (itemId == R.id.manual_install) { openFilePicker(); return true; }
        else if (itemId == R.id.action_refresh) { if (viewModel != null) viewModel.startScan(); return true; }
        return super.onOptionsItemSelected(item);
    }

    private void openFilePicker() {
        try {
            // The install-source grant is required before picking, because the picked file goes
            // straight to InstallActivity with no later check in this activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !getPackageManager().canRequestPackageInstalls()) {
                // A grant from here must not install an item deferred earlier.
                pendingApkItem = null;
                showInstallPermissionDialog();
                return;
            }

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // The wildcard type is narrowed by EXTRA_MIME_TYPES to package archives, ZIP and
            // generic binary, since XAPK files are ZIP archives that providers may label with
            // either of the last two types.
            intent.setType("*/*");
            String[] mimeTypes = {"application/vnd.android.package-archive", "application/zip", "application/octet-stream"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

            try {
                // If no app can handle ACTION_OPEN_DOCUMENT, ActivityNotFoundException leads to
                // the ACTION_GET_CONTENT picker instead.
                startActivityForResult(Intent.createChooser(intent, "Select APK or XAPK file"), REQUEST_OPEN_DOCUMENT);
                ToastUtil.show("Please select an APK or XAPK file to install");
            } catch (ActivityNotFoundException e) {
                tryFallbackFilePicker();
            }
        } catch (Exception e) {
            // Any other failure, for example from canRequestPackageInstalls, shows its message and
            // still tries the fallback picker.
            ToastUtil.show("Error opening file picker: " + e.getMessage());
            tryFallbackFilePicker();
        }
    }

    /**
     * The fallback uses ACTION_GET_CONTENT with the same MIME types but asks only for a read
     * grant. If no app handles that either, a toast asks the user to install a file explorer.
     */
    private void tryFallbackFilePicker() {
        try {
            Intent fallback = new Intent(Intent.ACTION_GET_CONTENT);
            fallback.setType("*/*");
            fallback.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/vnd.android.package-archive", "application/zip", "application/octet-stream"});
            fallback.addCategory(Intent.CATEGORY_OPENABLE);
            fallback.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(Intent.createChooser(fallback, "Select APK or XAPK file with file explorer"), REQUEST_OPEN_DOCUMENT);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show("No file explorer app installed. Please install one.");
        }
    }

    /**
     * Both receivers are registered here and removed in onPause, so broadcasts are heard only
     * while the screen is resumed, while the tracker's polling keeps running in the background.
     * Each resume also rescans, so returning from settings or an installer refreshes the list.
     */
    @Override public void onResume() {
        super.onResume();
        if (billingHelper != null) billingHelper.resume();
        LocalBroadcastManager.getInstance(this).registerReceiver(installCompleteReceiver, new IntentFilter(ACTION_INSTALL_COMPLETE));
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        registerReceiver(packageInstallReceiver, filter);
        if (shouldShowAds() && adView != null) adView.resume();
        if (viewModel != null) viewModel.startScan();
    }

    @Override public void onPause() {
        super.onPause();
        try {
            // Unregistering sits in a try block because unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered, and that must not
            // stop the ad pause below.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(installCompleteReceiver);
            unregisterReceiver(packageInstallReceiver);
        } catch (Exception e) { }
        if (adView != null) adView.pause();
    }

    /**
     * Teardown ends every session, which cancels the polling and timeout tasks without callbacks.
     * It then interrupts the pool threads, cancels the tagged config request, destroys the banner,
     * detaches from premium and billing, and closes the installing dialog.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if (installationTracker != null) installationTracker.endAllTracking();
        if (executorService != null) executorService.shutdownNow();
        if (requestQueue != null) requestQueue.cancelAll(TAG);
        if (adView != null) adView.destroy();
        if (premiumManager != null) premiumManager.setPremiumStatusListener(null);
        if (billingHelper != null) billingHelper.endConnection();
        dismissInstallingDialog();
    }

    @Override public void onPremiumStatusChanged(boolean isPremium) { updatePremiumUI(); }
    @Override public void onPurchaseSuccess(com.android.billingclient.api.Purchase purchase) {
        // Premium is activated only when every product in the purchase belongs to the entitlement
        // SKU set. A purchase that includes any other product gets no toast and leaves the dialog
        // open.
        if (ProductSKUs.ALL_ENTITLEMENT_SKUS.containsAll(purchase.getProducts())) {
            premiumManager.activatePremiumFromPurchase(); ToastUtil.show("Premium activated! Thank you.");
            PremiumDialog dialog = (PremiumDialog) getSupportFragmentManager().findFragmentByTag("PremiumDialog");
            if (dialog != null) dialog.dismissAllowingStateLoss();
        }
    }
    @Override public void onActivatePremiumClicked(com.android.billingclient.api.ProductDetails productDetails) {
        if (billingHelper != null) billingHelper.launchPurchaseFlow(this, productDetails);
    }
    @Override public void onUserCancelled() { ToastUtil.show("Purchase cancelled."); }
    @Override public void onPurchaseFailed(com.android.billingclient.api.BillingResult billingResult) {
        ToastUtil.show("Purchase failed. Please try again.");
    }
    @Override public void onPendingTransaction(com.android.billingclient.api.Purchase purchase) {
        ToastUtil.show("Your purchase is pending. We'll grant access once it's complete.");
    }
    @Override public void onProductDetailsFetched(List<com.android.billingclient.api.ProductDetails> productDetailsList) {
        // The dialog is found by the same tag used when it was shown, and it is updated only while
        // attached. It receives the product whose ID matches the one-time upgrade, or null when
        // the list has none.
        PremiumDialog dialog = (PremiumDialog) getSupportFragmentManager().findFragmentByTag("PremiumDialog");
        if (dialog != null && dialog.isAdded()) {
            com.android.billingclient.api.ProductDetails premiumDetails = null;
            for (com.android.billingclient.api.ProductDetails p : productDetailsList) {
                if (p.getProductId().equals("premium_upgrade_one_time_v1")) { premiumDetails = p; break; }
            }
            dialog.setPremiumProductDetails(premiumDetails);
        }
    }
    @Override public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {}
    @Override public void onBillingServiceDisconnected() {}
    @Override public void onPurchaseAcknowledged(com.android.billingclient.api.BillingResult billingResult) {}
    @Override public void onDialogClosed() {}

    /**
     * Builds a plain-text summary of the row. The update note is added only for installed items
     * whose needsUpdate reports true.
     */
    private void showAppDetailsDialog(ApkItem apkItem) {
        StringBuilder sb = new StringBuilder();
        sb.append("App Name: ").append(apkItem.appName).append("\n\n");
        sb.append("Package: ").append(apkItem.packageName).append("\n\n");
        sb.append("Version: ").append(apkItem.getDisplayVersion()).append("\n\n");
        sb.append("File Size: ").append(apkItem.getFormattedSize()).append("\n\n");
        sb.append("File Type: ").append(apkItem.fileType).append("\n\n");
        sb.append("File Path: ").append(apkItem.file.getAbsolutePath()).append("\n\n");
        sb.append("Status: ").append(apkItem.isInstalled ? "INSTALLED" : "NOT INSTALLED");
        if (apkItem.isInstalled && apkItem.needsUpdate()) sb.append(" (Update Available)");
        new AlertDialog.Builder(this).setTitle("App Details").setMessage(sb.toString()).setPositiveButton("OK", null).show();
    }

    private void executeShowDetailsAction(ApkItem apkItem) { showAppDetailsDialog(apkItem); }

    private void executeShareAction(ApkItem apkItem) {
        if (apkItem.file != null && apkItem.file.exists()) {
            try {
                // The file is exposed through FileProvider under the authority
                // '<package>.provider', and the read grant flag lets the receiving app open the
                // content URI.
                Uri fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apkItem.file);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // This match ignores case, so 'xapk' and 'XAPK' are both shared as
                // application/zip; any other type is shared as an Android package archive.
                shareIntent.setType("XAPK".equalsIgnoreCase(apkItem.fileType) ? "application/zip" : "application/vnd.android.package-archive");
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, "Share " + apkItem.appName));
            } catch (Exception e) { ToastUtil.show(this, "Error: Cannot share file."); }
        } else { ToastUtil.show(this, "File not found."); }
    }

    private void executeDeleteAction(ApkItem apkItem) {
        new AlertDialog.Builder(this).setTitle("Delete File").setMessage("Delete " + apkItem.appName + "?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    // A successful delete rescans so the row disappears. A failed delete only
                    // shows a toast and leaves the list unchanged.
                    if (apkItem.file.delete()) { ToastUtil.show("File deleted"); viewModel.startScan(); }
                    else { ToastUtil.show("Failed to delete file"); }
                }).setNegativeButton("Cancel", null).show();
    }

    private void executeExtractAction(ApkItem apkItem) {
        // From Android R on, backup needs all-files access. Without it the settings screen opens,
        // and a grant there makes manageStoragePermissionLauncher start a scan; the backup itself
        // is not resumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            Toast.makeText(this, "Full storage access is required.", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()));
            manageStoragePermissionLauncher.launch(intent);
            return;
        }
        performBackup(apkItem);
    }

    private void performBackup(ApkItem apkItem) {
        ToastUtil.show("Backing up " + apkItem.appName + "...");
        // AppUtils.backupAPK runs on a new background thread, and its boolean result is posted
        // back to the UI thread for the toast.
        new Thread(() -> {
            boolean success = AppUtils.backupAPK(apkItem.file.getAbsolutePath(), apkItem.appName);
            runOnUiThread(() -> {
                if (success) ToastUtil.show(apkItem.appName + " backed up successfully!");
                else ToastUtil.show("Failed to backup " + apkItem.appName, Toast.LENGTH_LONG);
            });
        }).start();
    }

    private void executeOpenAction(ApkItem apkItem) {
        try {
            // getLaunchIntentForPackage returns null for a package with no launcher activity,
            // which is reported in a short toast instead of an exception.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(apkItem.packageName);
            if (launchIntent != null) startActivity(launchIntent);
            else Toast.makeText(this, "Cannot open " + apkItem.appName + " - No launch activity found", Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(this, "Failed to open " + apkItem.appName, Toast.LENGTH_SHORT).show(); }
    }

    private void showInstallingDialog() {
        // Showing is skipped when a dialog is already visible or the activity is finishing. The
        // Cancel button only dismisses the dialog; the tracking session and the installer keep
        // going.
        if (installingDialog != null && installingDialog.isShowing()) return;
        if (isFinishing()) return;
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_progress_spinner, null);
        Button cancelButton = dialogView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(v -> dismissInstallingDialog());
        installingDialog = new AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create();
        installingDialog.show();
    }

    private void dismissInstallingDialog() {
        // The field is set to null even when the dialog is not showing, so the next
        // showInstallingDialog builds a fresh one. Exceptions from dismiss are swallowed.
        if (installingDialog != null && installingDialog.isShowing()) {
            try { installingDialog.dismiss(); }
            catch (Exception e) { }
        }
        installingDialog = null;
    }

    private void showInstallSuccessDialog(String appName, String packageName) {
        // The dialog is skipped while finishing, since showing it on a finishing activity could
        // fail. It cannot be dismissed by back, so the user must pick one of its buttons.
        if (isFinishing()) return;
        new AlertDialog.Builder(this).setTitle("✅ Installation Complete").setMessage("'" + appName + "' has been installed successfully!")
                .setPositiveButton("Open App", (dialog, which) -> openApp(packageName)).setNegativeButton("Close", null)
                .setNeutralButton("App Info", (dialog, which) -> showAppInfo(packageName)).setCancelable(false).show();
    }

    private void openApp(String packageName) {
        if (packageName == null) return;
        try {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) startActivity(launchIntent);
            else Toast.makeText(this, "App cannot be launched automatically.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(this, "Failed to open app.", Toast.LENGTH_SHORT).show(); }
    }

    private void showAppInfo(String packageName) {
        if (packageName == null || packageName.isEmpty()) return;
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        } catch (ActivityNotFoundException e) { Toast.makeText(this, "Could not open app info screen.", Toast.LENGTH_SHORT).show(); }
    }

    private boolean isPackageInstalled(String packageName) {
        if (packageName == null) return false;
        // getPackageInfo throws NameNotFoundException for an absent package, and that exception is
        // mapped to false.
        try { getPackageManager().getPackageInfo(packageName, 0); return true; }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }

    private void showSortDialog() {
        String[] sortOptions = {"Name", "Size", "Date Modified", "File Type", "Install Status"};
        // Menu positions 0 to 4 map in order to the five sort keys. Any other index returns
        // without changing the sort.
        new AlertDialog.Builder(this).setTitle("Sort by").setItems(sortOptions, (dialog, which) -> {
            FileScannerViewModel.SortBy sortBy;
            switch (which) {
                case 0: sortBy = FileScannerViewModel.SortBy.NAME; break; case 1: sortBy = FileScannerViewModel.SortBy.SIZE; break;
                case 2: sortBy = FileScannerViewModel.SortBy.DATE; break; case 3: sortBy = FileScannerViewModel.SortBy.TYPE; break;
                case 4: sortBy = FileScannerViewModel.SortBy.STATUS; break; default: return;
            }
            viewModel.setSortBy(sortBy, true);
        }).show();
    }

    // Polls the package manager until a tracked package shows up as newly installed or updated, or the timeout passes.
    public static class InstallationTracker {
        /**
         * getContext supplies the context the session uses for its before-install snapshot;
         * onInstallationFailure receives only the app name.
         */
        public interface InstallationCallback {
            void onInstallationSuccess(String appName, String packageName); void onInstallationFailure(String appName); Context getContext();
        }

        /**
         * Polling starts 1 s after tracking begins and repeats 500 ms after each check ends. At
         * 120 s the timeout stops polling and gives a final verdict, so one session runs at most
         * about 238 polls: (119,500 − 1,000) / 500 + 1.
         */
        private static final int POLLING_INTERVAL_MS = 500;
        private static final int MAX_TRACKING_DURATION_MS = 120000;
        private static final int INITIAL_DELAY_MS = 1000;

        /**
         * Holds one install attempt: the package and app names, the callback, the before-install
         * snapshot, and the two scheduled tasks that cleanup cancels.
         */
        public static class InstallationSession {
            /**
             * Polling reports success for a package that was absent when tracking began and is
             * present later, or, for an update or reinstall, whose last update time has moved on.
             * The package broadcast is missed while the installer is in front of this screen.
             */
            public final String packageName; public final String appName; public final InstallationCallback callback; public final boolean wasInstalledAtStart; public final long updatedAtStart;
            /**
             * The tasks are set after construction because the timeout task captures the polling
             * future, which exists only once polling is scheduled.
             */
            private ScheduledFuture<?> pollingTask; private ScheduledFuture<?> timeoutTask;
            public InstallationSession(String packageName, String appName, InstallationCallback callback) {
                this.packageName = packageName; this.appName = appName; this.callback = callback;
                // The snapshot is taken in the constructor, before the installer starts. A package
                // absent at start has wasInstalledAtStart false and updatedAtStart −1, so any
                // later presence counts as success.
                this.wasInstalledAtStart = isPackageInstalled(callback.getContext(), packageName); this.updatedAtStart = lastUpdateTime(callback.getContext(), packageName);
            }
            public void setTasks(ScheduledFuture<?> pollingTask, ScheduledFuture<?> timeoutTask) {
                this.pollingTask = pollingTask; this.timeoutTask = timeoutTask;
            }
            /**
             * cancel(true) also interrupts a poll that is running, and cancelling an already
             * finished task has no effect, so cleanup may run more than once.
             */
            public void cleanup() { if (pollingTask != null) pollingTask.cancel(true); if (timeoutTask != null) timeoutTask.cancel(true); }
        }
        /**
         * Holds one session per package name; proceedWithInstallAction refuses a second install
         * while the key is present. Every lookup of a session goes through this map.
         */
        private final ConcurrentHashMap<String, InstallationSession> activeSessions = new ConcurrentHashMap<>();
        private final Handler mainHandler; private final ScheduledExecutorService scheduler; private final Context context;
        public InstallationTracker(Context context, ScheduledExecutorService existingScheduler) {
            this.context = context; this.scheduler = existingScheduler; this.mainHandler = new Handler(Looper.getMainLooper());
        }
        public void startTracking(String packageName, String appName, InstallationCallback callback) {
            // A blank package name cannot be polled, so failure is reported at once and nothing is
            // scheduled.
            if (packageName == null || packageName.trim().isEmpty()) { if (callback != null) callback.onInstallationFailure(appName != null ? appName : "Unknown App"); return; }
            InstallationSession session = new InstallationSession(packageName, appName, callback);
            activeSessions.put(packageName, session);
            // With a fixed delay, a slow package-manager query pushes the next poll back instead
            // of letting polls pile up.
            ScheduledFuture<?> pollingTask = scheduler.scheduleWithFixedDelay(() -> checkInstallationStatus(session), INITIAL_DELAY_MS, POLLING_INTERVAL_MS, TimeUnit.MILLISECONDS);
            // The timeout cancels polling first, then posts one last check to the main thread.
            ScheduledFuture<?> timeoutTask = scheduler.schedule(() -> { pollingTask.cancel(true); handleTimeout(session); }, MAX_TRACKING_DURATION_MS, TimeUnit.MILLISECONDS);
            session.setTasks(pollingTask, timeoutTask);
        }
        private void checkInstallationStatus(InstallationSession session) {
            try {
                // For example, an update whose lastUpdateTime was 5,000 at start succeeds once it
                // reads 6,000. If it stays at 5,000, polling goes on until the timeout.
                if (isPackageInstalled(context, session.packageName) && (!session.wasInstalledAtStart || lastUpdateTime(context, session.packageName) > session.updatedAtStart)) {
                    // The check runs on a pool thread, but the result is posted to the main
                    // thread. Several posts may queue before endTracking runs, so the isTracking
                    // test drops any that arrive after the session has ended, whether by an
                    // earlier post or by the package receiver.
                    mainHandler.post(() -> { if (!isTracking(session.packageName)) return; session.callback.onInstallationSuccess(session.appName, session.packageName); endTracking(session.packageName); });
                }
            } catch (Exception e) { }
        }
        private void handleTimeout(InstallationSession session) {
            mainHandler.post(() -> {
                // The final verdict uses the same rule as polling. A package that became present
                // or updated just before the timeout still counts as success, and anything else is
                // reported as failure.
                if (isPackageInstalled(context, session.packageName) && (!session.wasInstalledAtStart || lastUpdateTime(context, session.packageName) > session.updatedAtStart)) session.callback.onInstallationSuccess(session.appName, session.packageName);
                else session.callback.onInstallationFailure(session.appName);
                endTracking(session.packageName);
            });
        }
        /**
         * Removing the session and cancelling its tasks makes repeat calls harmless: a second call
         * finds no session and does nothing.
         */
        public void endTracking(String packageName) {
            if (packageName == null) return;
            InstallationSession session = activeSessions.remove(packageName);
            if (session != null) session.cleanup();
        }
        /**
         * Cancels every session without calling its callbacks, so no success or failure is
         * reported for installs still in progress when the activity is destroyed.
         */
        public void endAllTracking() { for (InstallationSession session : activeSessions.values()) session.cleanup(); activeSessions.clear(); }
        /**
         * Null-safe because the map cannot take a null key; a null name simply counts as not
         * tracked.
         */
        public boolean isTracking(String packageName) { return packageName != null && activeSessions.containsKey(packageName); }
        public InstallationSession getSession(String packageName) { return packageName == null ? null : activeSessions.get(packageName); }
        private static boolean isPackageInstalled(Context context, String packageName) {
            if (packageName == null || packageName.trim().isEmpty()) return false;
            try { context.getPackageManager().getPackageInfo(packageName, 0); return true; }
            catch (PackageManager.NameNotFoundException e) { return false; }
        }
        /**
         * The package's last install or update time, or -1 when it is not installed.
         */
        private static long lastUpdateTime(Context context, String packageName) {
            // A blank name returns −1 without a query, matching the value returned for a package
            // that is not installed.
            if (packageName == null || packageName.trim().isEmpty()) return -1;
            try { return context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime; }
            catch (PackageManager.NameNotFoundException e) { return -1; }
        }
    }
}
