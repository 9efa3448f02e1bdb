/*
 * Lists the APK and XAPK backups kept in an AppBackup folder and lets the user install, share,
 * delete or inspect each one. The folder is read through direct file access, or through a document
 * tree the user picks when all-files access is missing on Android 11 and later. The isUsingSAF
 * flag and backupDirUri carry that choice into scanning, backing up and deleting. Two scan tasks
 * share one result handler, which fills the list and then runs any backup requested by the
 * launching intent. Install, share and delete first pass through an interstitial ad unless the
 * user is premium or a remotely fetched flag turns ads off. Billing callbacks drive the premium
 * dialog and the purchase flow.
 */
package installer.xapk.xapkinstaller.Xapk;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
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
import installer.xapk.xapkinstaller.Model.AppUtils;
import installer.xapk.xapkinstaller.Model.ToastUtil;
import installer.xapk.xapkinstaller.NXapk.XapkInstall;
import installer.xapk.xapkinstaller.AppResources;
import installer.xapk.xapkinstaller.ads.AdLoadingDialog;
import installer.xapk.xapkinstaller.ads.AdsUnits;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The activity itself is the listener for premium status, billing, the premium dialog and the
 * adapter's item actions, so all of those callbacks land on this one instance and share its
 * fields.
 */
public class BackupActivity extends AppCompatActivity implements PremiumManager.PremiumStatusListener, BillingHelper.BillingListener, PremiumDialog.OnPremiumActionListener, ApksListInstallAdapter.OnInstallClickListener, ApksListInstallAdapter.OnBackupClickListener, ApksListInstallAdapter.OnMoreOptionsClickListener {

    /**
     * Both extras must be present on the launching intent for a backup to run after the first
     * scan. One without the other is ignored.
     */
    public static final String EXTRA_FILE_PATH = "file_path";
    public static final String EXTRA_APP_LABEL = "app_label";
    private static final String TAG = "BackupActivity";
    private static final String PREFS_NAME = "MyAppPrefs";
    private static final String ADS_ENABLED_KEY = "ads_enabled";
    /**
     * Request codes tell the result callbacks apart: the runtime permission prompt, the document
     * tree picker and the all-files access settings screen.
     */
    private static final int REQUEST_PERMISSION_CODE = 201;
    private static final int REQUEST_OPEN_DOCUMENT_TREE = 4;
    private static final int REQUEST_MANAGE_STORAGE_PERMISSION = 202;

    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ApksListInstallAdapter adapter;
    private PremiumManager premiumManager;
    private BillingHelper billingHelper;
    private ImageView premiumButton;
    /**
     * When true, scanning, backing up and deleting go through the document tree at backupDirUri.
     * Those paths also require Android 11 or later and a non-null URI, and fall back to plain
     * files otherwise.
     */
    private boolean isUsingSAF = false;
    /**
     * Root of the tree the user granted, found among persisted grants or returned by the picker.
     * The backups live in its AppBackup child, not at the root.
     */
    private Uri backupDirUri;
    private SharedPreferences sharedPreferences;
    private FrameLayout adContainerView;
    private AdView adView;
    private InterstitialAd mInterstitialAd;
    private AdLoadingDialog adLoadingDialog;
    /**
     * Action deferred until the interstitial closes, fails to load or fails to show. The ad
     * callbacks read this field when they fire, so they run the most recently stored action.
     */
    private Runnable pendingActionAfterAd;
    private RequestQueue requestQueue;
    private String pendingBackupFilePath;
    private String pendingBackupAppLabel;
    /**
     * Set once from the intent extras in onCreate and cleared after the requested backup has been
     * started, so the backup runs once, not after every rescan.
     */
    private boolean hasBackupRequest = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters here. initView must run before initData because initData uses
        // swipeRefresh, and the ad container is looked up before the banner is set up. The intent
        // extras are read before checkStoragePermissions, so the first scan's result handler
        // already sees the pending backup request.
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.activity_backup);
        ToastUtil.init(getApplicationContext());

        premiumManager = PremiumManager.getInstance(this);
        premiumManager.setPremiumStatusListener(this);
        billingHelper = new BillingHelper(this, this);

        sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        requestQueue = Volley.newRequestQueue(this);
        adLoadingDialog = new AdLoadingDialog();

        initView();
        initData();

        adContainerView = findViewById(AppResources.id.ad_view_container);
        initializeBannerAd();

        // Handle intent that might contain backup request
        Intent intent = getIntent();
        pendingBackupFilePath = intent.getStringExtra(EXTRA_FILE_PATH);
        pendingBackupAppLabel = intent.getStringExtra(EXTRA_APP_LABEL);
        // A backup is requested only when both the file path and the label are non-null.
        hasBackupRequest = pendingBackupFilePath != null && pendingBackupAppLabel != null;

        // Runs asynchronously. When the response arrives it stores the ads flag and refreshes the
        // premium UI, so the banner may change after the activity is shown.
        fetchAdConfiguration();
        checkStoragePermissions();
    }

    private void initView() {
        swipeRefresh = findViewById(AppResources.id.swipeRefreshLayout);
        recyclerView = findViewById(AppResources.id.recyclerView);
        emptyView = findViewById(AppResources.id.emptyView);

        ImageView backButton = findViewById(AppResources.id.backButton);
        backButton.setOnClickListener(v -> finish());

        premiumButton = findViewById(AppResources.id.premiumButton);
        // Shows the premium dialog, then asks billing for product details. onProductDetailsFetched
        // finds the dialog again by the "PremiumDialog" tag, so that tag must stay the same in
        // both places.
        premiumButton.setOnClickListener(v -> {
            PremiumDialog dialog = PremiumDialog.newInstance(null);
            dialog.setOnPremiumActionListener(this);
            dialog.show(getSupportFragmentManager(), "PremiumDialog");
            if (billingHelper != null) {
                billingHelper.queryProductDetails();
            }
        });
    }

    private void initData() {
        // Pulling to refresh reruns the full permission check rather than only the scan, so a
        // denied permission or a missing folder grant can be resolved from here.
        swipeRefresh.setOnRefreshListener(this::checkStoragePermissions);
        swipeRefresh.setRefreshing(true);

        adapter = new ApksListInstallAdapter(this, this, this, null);

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
    }

    // Handle permissions
    private void checkStoragePermissions() {
        // Three cases. On Android 11 and later, all-files access allows a direct scan. Without it,
        // a persisted tree grant is reused or the folder picker is opened. On Android 6 to 10,
        // runtime read and write permissions are needed. Below that, permissions come with the
        // install.
        swipeRefresh.setRefreshing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                isUsingSAF = false;
                scanBackups();
            } else {
                isUsingSAF = true;
                if (tryUseExistingPermissions()) {
                    scanBackups();
                } else {
                    openBackupDirectoryPicker();
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsToRequest = new ArrayList<>();
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (!permissionsToRequest.isEmpty()) {
                // The scan is deferred to onRequestPermissionsResult, so the spinner is stopped
                // here instead of in a scan result.
                ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), REQUEST_PERMISSION_CODE);
                swipeRefresh.setRefreshing(false);
            } else {
                isUsingSAF = false;
                scanBackups();
            }
        } else {
            isUsingSAF = false;
            scanBackups();
        }
    }

    /**
     * Opens the all-files access screen for this package only. If that intent cannot be started,
     * it falls back to the general list of apps. The outcome returns to onActivityResult under
     * REQUEST_MANAGE_STORAGE_PERMISSION.
     */
    private void requestManageExternalStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivityForResult(intent, REQUEST_MANAGE_STORAGE_PERMISSION);
            } catch (Exception e) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, REQUEST_MANAGE_STORAGE_PERMISSION);
            }
        }
    }

    /**
     * Takes the first persisted grant that allows both reading and writing and whose tree still
     * reports itself readable and writable, then stores it as backupDirUri. Any exception is
     * treated as having no usable grant.
     */
    private boolean tryUseExistingPermissions() {
        try {
            List<UriPermission> persistedUris = getContentResolver().getPersistedUriPermissions();

            for (UriPermission permission : persistedUris) {
                if (permission.isReadPermission() && permission.isWritePermission()) {
                    DocumentFile dir = DocumentFile.fromTreeUri(this, permission.getUri());
                    if (dir != null && dir.canRead() && dir.canWrite()) {
                        backupDirUri = permission.getUri();
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void openBackupDirectoryPicker() {
        // The extras with these string keys only have an effect if the system picker reads them.
        // The chosen tree comes back to onActivityResult under REQUEST_OPEN_DOCUMENT_TREE.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
        intent.putExtra("android.content.extra.FANCY", true);
        intent.putExtra("android.content.extra.SHOW_FILESIZE", true);

        startActivityForResult(intent, REQUEST_OPEN_DOCUMENT_TREE);
    }

    private void scanBackups() {
        // Uses the same three-part test as performBackup and onDeleteClick, so scanning, backing
        // up and deleting agree on the location. If isUsingSAF is true but no URI is set yet, the
        // file-based scan runs.
        if (isUsingSAF && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && backupDirUri != null) {
            new ScanBackupSAFTask().execute();
        } else {
            new ScanBackupTask().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // Only the first result is checked. That is whichever permission was missing first in
            // checkStoragePermissions: if only WRITE_EXTERNAL_STORAGE was missing, index 0 is the
            // write permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isUsingSAF = false;
                scanBackups();
            } else {
                ToastUtil.show("Storage permission is required to view backups");
                swipeRefresh.setRefreshing(false);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This branch needs both RESULT_OK and an intent. Any other result for the picker falls
        // through to the last branch below.
        if (requestCode == REQUEST_OPEN_DOCUMENT_TREE && resultCode == RESULT_OK && data != null) {
            backupDirUri = data.getData();
            if (backupDirUri != null) {
                try {
                    // Persisting the grant keeps access across restarts, and lets
                    // tryUseExistingPermissions find this tree next time without opening the
                    // picker.
                    getContentResolver().takePersistableUriPermission(backupDirUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Log.d(TAG, "onActivityResult: Gained access to backup directory URI: " + backupDirUri);

                    // Create backup directory if it doesn't exist
                    DocumentFile dir = DocumentFile.fromTreeUri(this, backupDirUri);
                    if (dir != null) {
                        // Check if AppBackup directory exists
                        boolean appBackupExists = false;
                        // Children are listed to match the name exactly, so a second AppBackup is
                        // not created beside an existing one.
                        for (DocumentFile file : dir.listFiles()) {
                            if (file.isDirectory() && file.getName() != null && file.getName().equals("AppBackup")) {
                                appBackupExists = true;
                                break;
                            }
                        }

                        if (!appBackupExists) {
                            dir.createDirectory("AppBackup");
                        }
                    }

                    // Rescanning here assumes isUsingSAF was already set true by the branch that
                    // opened the picker, so the scan uses the tree.
                    scanBackups();
                } catch (Exception e) {
                    ToastUtil.show("Failed to access backup directory: " + e.getMessage());
                    swipeRefresh.setRefreshing(false);
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            } else {
                ToastUtil.show("Failed to access backup directory");
                swipeRefresh.setRefreshing(false);
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        } else if (requestCode == REQUEST_MANAGE_STORAGE_PERMISSION) {
            // If all-files access was granted, the scan reads files directly. Otherwise the folder
            // picker is the fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                isUsingSAF = false;
                scanBackups();
            } else {
                isUsingSAF = true;
                openBackupDirectoryPicker();
            }
        } else if (requestCode == REQUEST_OPEN_DOCUMENT_TREE) {
            // The picker was cancelled: no folder, so nothing to list.
            swipeRefresh.setRefreshing(false);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // Back up the given file off the main thread, then rescan the backups
    private void performBackup(String filePath, String appLabel) {
        // The target is chosen by the same test as scanBackups, so the new backup lands where the
        // next scan looks. The rescan runs whether or not the backup succeeded.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            public Boolean doInBackground(Void... voids) {
                boolean success = false;
                if (isUsingSAF && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && backupDirUri != null) {
                    success = AppUtils.backupAPKWithSAF(BackupActivity.this, filePath, appLabel, backupDirUri);
                } else {
                    success = AppUtils.backupAPK(filePath, appLabel);
                }
                return success;
            }

            @Override
            public void onPostExecute(Boolean success) {
                if (success) {
                    ToastUtil.show("APK backed up successfully");
                } else {
                    ToastUtil.show("Failed to backup APK");
                }

                scanBackups();
            }
        }.execute();
    }

    /**
     * Scans a folder on the file system. On Android 11 and later without all-files access it reads
     * the app-specific external directory and creates it if missing. Otherwise it reads the "Xapk
     * Installer/AppBackup" folder at the root of shared storage, which it does not create.
     */
    public class ScanBackupTask extends ScanTaskBase {
        @Override
        public List<ApkItem> doInBackground(Void... voids) {
            List<ApkItem> backupItems = new ArrayList<>();
            long startTime = System.currentTimeMillis();
            String backupPath;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                backupPath = getExternalFilesDir(null) + "/Xapk Installer/AppBackup/";
                File backupDir = new File(backupPath);
                if (!backupDir.exists()) {
                    backupDir.mkdirs();
                }
            } else {
                backupPath = Environment.getExternalStorageDirectory().getPath() + "/Xapk Installer/AppBackup/";
            }

            File backupDir = new File(backupPath);
            // A missing or unreadable folder yields an empty list, which the result handler shows
            // as the empty view.
            if (backupDir.exists() && backupDir.canRead()) {
                File[] files = backupDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // The suffix test is case-sensitive: "app.apk" is kept and "APP.APK" is
                        // skipped.
                        if (BackupActivity.this.isApkFile(file.getAbsolutePath())) {
                            ApkItem item = parseFileToApkItem(file);
                            // Files whose package data cannot be read come back as null and are
                            // left out of the list.
                            if (item != null) {
                                backupItems.add(item);
                            }
                        }
                    }
                } else {
                    Log.e(TAG, "listFiles() returned null for directory: " + backupPath);
                }
            } else {
                Log.e(TAG, "Backup directory does not exist or is not readable: " + backupPath);
            }
            long endTime = System.currentTimeMillis();
            Log.d(TAG, "Backup scan time = " + (endTime - startTime) + "ms");
            return backupItems;
        }
    }

    /**
     * Scans the AppBackup child of the granted tree and creates that child if it is absent. It
     * keeps only files ending in .apk or .xapk. Any exception ends the scan and returns whatever
     * was collected so far, which may be empty.
     */
    public class ScanBackupSAFTask extends ScanTaskBase {
        @Override
        public List<ApkItem> doInBackground(Void... voids) {
            List<ApkItem> backupItems = new ArrayList<>();
            long startTime = System.currentTimeMillis();

            try {
                DocumentFile dir = DocumentFile.fromTreeUri(BackupActivity.this, backupDirUri);
                if (dir != null && dir.exists()) {
                    // Look for AppBackup directory
                    DocumentFile backupDir = null;
                    for (DocumentFile file : dir.listFiles()) {
                        if (file.isDirectory() && "AppBackup".equals(file.getName())) {
                            backupDir = file;
                            break;
                        }
                    }

                    // If AppBackup directory not found, create it
                    if (backupDir == null) {
                        backupDir = dir.createDirectory("AppBackup");
                    }

                    // Scan for APK/XAPK files in the AppBackup directory
                    if (backupDir != null) {
                        for (DocumentFile file : backupDir.listFiles()) {
                            if (file.isFile() && file.getName() != null &&
                                    (file.getName().endsWith(".apk") || file.getName().endsWith(".xapk"))) {
                                ApkItem item = createApkItemFromSAFFile(file);
                                if (item != null) {
                                    backupItems.add(item);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            long endTime = System.currentTimeMillis();
            Log.d(TAG, "SAF backup scan time = " + (endTime - startTime) + "ms");
            return backupItems;
        }

        /**
         * Builds an item from document metadata without parsing the package. appName is the full
         * file name, extension included, and filePath holds the content URI string that
         * deleteFileWithSAF later parses.
         */
        private ApkItem createApkItemFromSAFFile(DocumentFile file) {
            try {
                ApkItem item = new ApkItem();
                item.appName = file.getName();
                item.fileType = file.getName().toLowerCase().endsWith(".xapk") ? "XAPK" : "APK";
                item.size = file.length();
                item.filePath = file.getUri().toString();
                item.lastModified = file.lastModified();
                // The adapter, install and share need a File, so the document is copied to the cache.
                item.file = new File(getExternalCacheDir(), file.getName());
                // The cache copy is refreshed when its length differs from the document or it is
                // older than the document. A missing cache file has length 0, so a 5,000,000-byte
                // backup is copied on the first scan. Later scans reuse the copy as long as the
                // sizes match, since the copy's own timestamp is newer.
                if (item.file.length() != item.size || item.file.lastModified() < item.lastModified) {
                    try (java.io.InputStream in = getContentResolver().openInputStream(file.getUri())) {
                        AppUtils.copy(in, new java.io.FileOutputStream(item.file));
                    }
                }

                // Package and version are read from the file name split at underscores. For
                // "com.app_1.2_x.apk", the package is "com.app" and the version "1.2". For
                // "com.app_x.apk", only the package is set.
                if (file.getName() != null && file.getName().contains("_")) {
                    String[] parts = file.getName().split("_");
                    if (parts.length > 1) {
                        item.packageName = parts[0];
                        if (parts.length > 2) {
                            item.versionName = parts[1];
                        }
                    }
                }

                return item;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Shared by both scans. onPostExecute runs on the main thread, so it can touch the views and
     * adapter directly.
     */
    public abstract class ScanTaskBase extends AsyncTask<Void, Void, List<ApkItem>> {
        @Override
        public void onPostExecute(List<ApkItem> items) {
            super.onPostExecute(items);
            swipeRefresh.setRefreshing(false);
            if (items != null && !items.isEmpty()) {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.submitList(items);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                // An empty list is submitted so that items from a previous scan are cleared.
                adapter.submitList(new ArrayList<>());
            }

            // Process pending backup request after scanning is done
            if (hasBackupRequest && pendingBackupFilePath != null && pendingBackupAppLabel != null) {
                // Clearing the flag after starting the backup is enough. The backup's own rescan
                // can only deliver its result after this main-thread callback returns, when the
                // flag is already false.
                performBackup(pendingBackupFilePath, pendingBackupAppLabel);
                hasBackupRequest = false;
            }
        }

        /**
         * Returns null when the file is missing or neither getPackageArchiveInfo nor, for an .xapk,
         * its manifest.json can be read, and callers drop nulls.
         */
        public ApkItem parseFileToApkItem(File file) {
            if (file == null || !file.exists()) return null;
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
            if (packageInfo == null && file.getName().endsWith(".xapk")) packageInfo = readXapkManifest(file);
            if (packageInfo != null) {
                // The source paths point the ApplicationInfo at the archive, so loadLabel and
                // loadIcon can read from it. For info built from manifest.json, loadLabel returns
                // the nonLocalizedLabel set there.
                packageInfo.applicationInfo.sourceDir = file.getAbsolutePath();
                packageInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();
                String appName = packageInfo.applicationInfo.loadLabel(pm).toString();
                String packageName = packageInfo.packageName;
                String versionName = packageInfo.versionName;
                // getLongVersionCode exists only from Android 9. Earlier releases read the int
                // versionCode field.
                long versionCode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        ? packageInfo.getLongVersionCode()
                        : packageInfo.versionCode;
                Drawable icon = packageInfo.applicationInfo.loadIcon(pm);
                long fileSize = file.length();
                String fileType = file.getName().toLowerCase().endsWith(".xapk") ? "XAPK" : "APK";

                ApkItem item = new ApkItem(appName, packageName, versionName, versionCode, icon, file, fileType, fileSize);

                boolean isInstalled = false;
                String installedVersionName = null;
                long installedTime = 0L;

                try {
                    // If the package is not installed, the lookup throws NameNotFoundException and
                    // the defaults of false, null and 0 are kept.
                    PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
                    isInstalled = true;
                    installedVersionName = pkgInfo.versionName;
                    installedTime = pkgInfo.firstInstallTime;
                } catch (PackageManager.NameNotFoundException e) {
                }

                item.setInstallationInfo(isInstalled, installedVersionName, installedTime);

                return item;
            }
            return null;
        }

        /** An .xapk is a zip that getPackageArchiveInfo cannot read; its manifest.json names the app. */
        private PackageInfo readXapkManifest(File file) {
            // The "\\A" delimiter makes the Scanner return the whole manifest as a single token. A
            // missing manifest.json entry makes getInputStream fail, which is caught and returns
            // null.
            try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(file);
                 java.util.Scanner in = new java.util.Scanner(zip.getInputStream(zip.getEntry("manifest.json"))).useDelimiter("\\A")) {
                org.json.JSONObject manifest = new org.json.JSONObject(in.next());
                PackageInfo info = new PackageInfo();
                // package_name is required, since getString throws without it. version_name
                // defaults to null, version_code to 0, and the label to the package name.
                info.packageName = manifest.getString("package_name");
                info.versionName = manifest.optString("version_name", null);
                info.versionCode = manifest.optInt("version_code");
                info.applicationInfo = new android.content.pm.ApplicationInfo();
                info.applicationInfo.nonLocalizedLabel = manifest.optString("name", info.packageName);
                return info;
            } catch (Exception e) {
                return null;
            }
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.N)
    public void onInstallClick(ApkItem item) {
        // Installation runs after the ad flow. XAPK files go to XapkInstall and everything else to
        // InstallerUtils.
        loadInterstitialAdAndExecute(() -> {
            if ("XAPK".equals(item.fileType)) {
                new XapkInstall(this, item.file).execute();
            } else {
                InstallerUtils.install(this, item);
            }
        });
    }

    @Override
    public void onShareClick(ApkItem item) {
        loadInterstitialAdAndExecute(() -> {
            // This check runs when the deferred action fires, after the ad, not at the time of the
            // tap.
            if (item.file == null || !item.file.exists()) {
                ToastUtil.show(this, "File not found.");
                return;
            }

            try {
                // The authority must match a FileProvider entry for this package, and the file
                // must lie under its configured paths. Otherwise getUriForFile throws, and the
                // catch below shows the error.
                Uri uri = FileProvider.getUriForFile(
                        this,
                        getPackageName() + ".provider",
                        item.file
                );

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // An XAPK is shared as a zip archive and an APK with the Android package type.
                String shareMimeType = "XAPK".equalsIgnoreCase(item.fileType)
                        ? "application/zip"
                        : "application/vnd.android.package-archive";
                shareIntent.setType(shareMimeType);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // Grants the receiving app temporary read access to the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(shareIntent, "Share " + item.appName));
            } catch (Exception e) {
                ToastUtil.show(this, "Error: Cannot share file.");
            }
        });
    }

    @Override
    public void onDeleteClick(ApkItem item) {
        loadInterstitialAdAndExecute(() -> {
            // The confirmation dialog appears only after the ad flow has finished, and nothing is
            // deleted unless Delete is pressed.
            new AlertDialog.Builder(this)
                    .setTitle("Delete Backup")
                    .setMessage("Are you sure you want to delete the backup for " + item.appName + "?")
                    .setIcon(item.getIcon(this))
                    .setCancelable(true)
                    .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                    .setPositiveButton("Delete", (dialog, which) -> {
                        boolean deleted = false;

                        // In tree mode, filePath holds a content URI from the tree scan, so
                        // deletion goes through the document. Otherwise it is a plain path.
                        if (isUsingSAF && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && backupDirUri != null) {
                            deleted = deleteFileWithSAF(item.filePath);
                        } else {
                            File fileToDelete = new File(item.filePath);
                            if (fileToDelete.exists()) {
                                deleted = fileToDelete.delete();
                            }
                        }

                        if (deleted) {
                            ToastUtil.show("Backup deleted successfully");
                            // Rescans through the permission check, so the list reflects the
                            // folder after the deletion.
                            checkStoragePermissions(); // Rescan backups
                        } else {
                            ToastUtil.show("Failed to delete backup");
                        }
                    })
                    .show();
        });
    }

    /**
     * filePath holds the document's content URI from the SAF scan. Any exception returns false.
     */
    private boolean deleteFileWithSAF(String filePath) {
        try {
            return DocumentFile.fromSingleUri(this, Uri.parse(filePath)).delete();
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public void onBackupClick(ApkItem item) {
        ToastUtil.show("This app is already a backup.");
    }

    @Override
    public void onShowDetailsClick(ApkItem item) {
        StringBuilder details = new StringBuilder();
        details.append("App Name: ").append(item.appName).append("\n\n");
        details.append("Package: ").append(item.packageName).append("\n\n");
        details.append("Version: ").append(item.getDisplayVersion()).append("\n\n");
        details.append("File Size: ").append(item.getFormattedSize()).append("\n\n");
        details.append("File Type: ").append(item.fileType).append("\n\n");
        // For items from the tree scan, this shows the content URI string rather than a file
        // system path.
        details.append("File Path: ").append(item.filePath).append("\n\n");
        details.append("Status: ").append(item.isInstalled ? "INSTALLED" : "NOT INSTALLED");
        if (item.isInstalled && item.needsUpdate()) {
            details.append(" (Update Available)");
        }

        new AlertDialog.Builder(this)
                .setTitle("App Details")
                .setMessage(details.toString())
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    public void onExtractClick(ApkItem item) {
        ToastUtil.show("This app is already a backup.");
    }

    private void fetchAdConfiguration() {
        String url = "https://config.example/apps/Xapk-Installer/ads1.json";
        // GETs the remote ad configuration. A missing or non-boolean ads_enabled key, or any
        // network error, is ignored and the stored value is kept. This runs in both onCreate and
        // onResume.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, url, null,
                response -> {
                    try {
                        boolean adsEnabled = response.getBoolean("ads_enabled");
                        sharedPreferences.edit().putBoolean(ADS_ENABLED_KEY, adsEnabled).apply();
                        updatePremiumUI();
                    } catch (JSONException e) {
                    }
                },
                error -> {
                }
        );
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Checked in this order: no premium manager means ads show, premium means no ads, and
     * otherwise the stored remote flag decides, with true by default. A non-premium user before
     * any successful fetch therefore sees ads.
     */
    private boolean shouldShowAds() {
        if (premiumManager == null) return true;
        if (premiumManager.isPremium()) return false;
        return sharedPreferences.getBoolean(ADS_ENABLED_KEY, true);
    }

    private void initializeBannerAd() {
        // runOnUiThread runs at once on the main thread and posts from other threads, so callers
        // on any thread are served.
        runOnUiThread(() -> {
            if (!shouldShowAds()) {
                hideAds();
                return;
            }

            if (adContainerView == null) {
                return;
            }

            // The AdView is created and attached once. Later calls only make it visible and load a
            // fresh banner into it.
            if (adView == null) {
                adView = new AdView(this);
                adView.setAdUnitId(AdsUnits.regtengular);
                adView.setAdSize(AdSize.BANNER);
                adContainerView.removeAllViews();
                adContainerView.addView(adView);
            }

            adContainerView.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        });
    }

    private void hideAds() {
        if (adContainerView != null) {
            adContainerView.setVisibility(View.GONE);
        }
    }

    private void loadInterstitialAdAndExecute(final Runnable actionToPerform) {
        // With ads off, the action runs at once and no dialog is shown.
        if (!shouldShowAds()) {
            if (actionToPerform != null) actionToPerform.run();
            return;
        }

        this.pendingActionAfterAd = actionToPerform;
        // The isAdded check keeps the loading dialog from being added twice when taps come
        // quickly.
        if (adLoadingDialog != null && !adLoadingDialog.isAdded() && !isFinishing()) {
            adLoadingDialog.show(getSupportFragmentManager(), "AdLoadingDialogTag");
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        // A new interstitial is loaded for every call. The deferred action runs on load failure,
        // after the ad is dismissed, when it fails to show, or at once if the activity is
        // finishing.
        InterstitialAd.load(this, AdsUnits.interstitialAdUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                        dismissAdLoadingDialog();
                        if (pendingActionAfterAd != null) pendingActionAfterAd.run();
                    }

                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        dismissAdLoadingDialog();

                        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                if (pendingActionAfterAd != null) pendingActionAfterAd.run();
                            }

                            @Override
                            public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                if (pendingActionAfterAd != null) pendingActionAfterAd.run();
                            }
                        });

                        if (!isFinishing()) {
                            mInterstitialAd.show(BackupActivity.this);
                        } else {
                            if (pendingActionAfterAd != null) pendingActionAfterAd.run();
                        }
                    }
                });
    }

    private void dismissAdLoadingDialog() {
        if (adLoadingDialog != null && adLoadingDialog.isAdded() && !isFinishing()) {
            // dismissAllowingStateLoss avoids the IllegalStateException that a normal dismiss
            // throws once the activity's state has been saved, which can happen when ad callbacks
            // arrive late.
            adLoadingDialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (billingHelper != null) {
            billingHelper.resume();
        }
        // Fetching again on every resume picks up changes to the remote ads flag.
        fetchAdConfiguration();

        // If adapter has no items, check for backups again, unless a folder is to be picked or
        // storage permission granted: the picker or prompt is open, or was cancelled or denied and
        // the user pulls to refresh for it.
        if ((adapter == null || adapter.getItemCount() == 0) && !(isUsingSAF && backupDirUri == null)
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            checkStoragePermissions();
        }
        // Runs on every resume, which shows or hides the banner and premium button and reloads the
        // banner for non-premium users.
        updatePremiumUI();
    }

    private void updatePremiumUI() {
        runOnUiThread(() -> {
            boolean isPremium = premiumManager.isPremium();
            if (isPremium) {
                // A premium user gets no banner and no premium button. Otherwise
                // initializeBannerAd still checks the remote flag before showing a banner.
                hideAds();
            } else {
                initializeBannerAd();
            }
            if (premiumButton != null) {
                premiumButton.setVisibility(isPremium ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (premiumManager != null) {
            // Detaching the listener stops the shared premium manager from calling back into this
            // destroyed activity.
            premiumManager.setPremiumStatusListener(null);
        }
        if (billingHelper != null) {
            billingHelper.endConnection();
        }
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (mInterstitialAd != null) {
            mInterstitialAd = null;
        }
        // The loading dialog is dismissed only if it is still showing. Any exception here is
        // swallowed, since the activity is already being torn down.
        if (adLoadingDialog != null && adLoadingDialog.getDialog() != null && adLoadingDialog.getDialog().isShowing()) {
            try {
                adLoadingDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only logs the setup result, so a failed setup leaves the premium dialog without product
        // details.
        Log.d(TAG, "Billing Setup Finished. Response code: " + billingResult.getResponseCode());
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "Billing setup failed: " + billingResult.getDebugMessage());
        }
    }

    @Override
    public void onProductDetailsFetched(List<ProductDetails> productDetailsList) {
        // Product details are passed only to a premium dialog that is still attached. If no
        // product matches the one-time upgrade ID, null is passed.
        PremiumDialog dialog = (PremiumDialog) getSupportFragmentManager().findFragmentByTag("PremiumDialog");
        if (dialog != null && dialog.isAdded()) {
            ProductDetails details = null;
            for (ProductDetails p : productDetailsList) {
                if (p.getProductId().equals("premium_upgrade_one_time_v1")) {
                    details = p;
                    break;
                }
            }
            dialog.setPremiumProductDetails(details);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    @Override
    public void onPurchaseAcknowledged(BillingResult billingResult) {
    }

    @Override
    public void onPremiumStatusChanged(boolean isPremium) {
        updatePremiumUI();
    }

    @Override
    public void onActivatePremiumClicked(ProductDetails productDetails) {
        if (billingHelper != null) {
            billingHelper.launchPurchaseFlow(this, productDetails);
        }
    }

    @Override
    public void onPurchaseSuccess(Purchase purchase) {
        Log.d(TAG, "Purchase successful and acknowledged: " + purchase.getOrderId());
        // Premium is granted only if every product in the purchase is one of the entitlement SKUs.
        // A purchase that also holds an unknown product is not treated as premium.
        boolean isPremiumPurchase = ProductSKUs.ALL_ENTITLEMENT_SKUS.containsAll(purchase.getProducts());

        if (isPremiumPurchase) {
            premiumManager.activatePremiumFromPurchase();
            ToastUtil.show("Premium activated! Thank you.");
            // The premium dialog is looked up by the same tag used when it was shown, and closed
            // once premium is active.
            PremiumDialog premiumDialog = (PremiumDialog) getSupportFragmentManager().findFragmentByTag("PremiumDialog");
            if (premiumDialog != null) {
                premiumDialog.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onPendingTransaction(Purchase purchase) {
        ToastUtil.show("Your purchase is pending. We'll grant access once it's complete.");
    }

    @Override
    public void onPurchaseFailed(BillingResult billingResult) {
        ToastUtil.show("Purchase failed. Please try again.");
    }

    @Override
    public void onDialogClosed() {
    }

    @Override
    public void onUserCancelled() {
        ToastUtil.show("Purchase cancelled.");
    }

    // Check if file is APK or XAPK
    private boolean isApkFile(String filePath) {
        return filePath.endsWith(".apk") || filePath.endsWith(".xapk");
    }
}
