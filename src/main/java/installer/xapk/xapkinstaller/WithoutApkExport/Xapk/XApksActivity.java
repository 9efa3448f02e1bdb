/*
 * Lists the APK and XAPK files found by a FileScannerViewModel scan and handles the row actions on
 * them: install, share, delete, back up and show details. On create it builds the views and
 * subscribes to the view model's loading, status and file-list LiveData. It then runs a permission
 * chain: install-unknown-apps first (API 26+), then storage (all-files access on API 30+, read
 * permission below), and starts the scan only at the end. The three result launchers feed back
 * into that chain, and pendingBackup is shared state that turns a storage grant into a backup of
 * one file instead of a restart. ApksListInstallAdapter calls back into this activity for each row
 * action, and backups run off the UI thread and report through ToastUtil.
 */
package installer.xapk.xapkinstaller.WithoutApkExport.Xapk;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import installer.xapk.xapkinstaller.Model.AppUtils;
import installer.xapk.xapkinstaller.Model.ToastUtil;
import installer.xapk.xapkinstaller.R;

import java.io.File;

/**
 * One instance serves as all three adapter listeners; setupRecyclerView passes this activity three
 * times to the adapter constructor.
 */
public class XApksActivity extends AppCompatActivity implements ApksListInstallAdapter.OnInstallClickListener, ApksListInstallAdapter.OnBackupClickListener, ApksListInstallAdapter.OnMoreOptionsClickListener {

    private static final String TAG = "XApksActivity";

    /**
     * Assigned in setupViewModel. It must exist before setupCheckBox and the permission chain run,
     * because both end in calls on it.
     */
    private FileScannerViewModel viewModel;
    private ApksListInstallAdapter adapter;

    private Toolbar toolbar;
    private RecyclerView apkListRecyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;
    private TextView scanStatusText;
    private MaterialCheckBox apkFileshowCheckBox;
    private FloatingActionButton fabRefresh;

    /**
     * The file onExtractClick asked a storage grant for, backed up once the grant comes back. Null
     * when the request came from the scan chain.
     */
    private ApkItem pendingBackup;

    /**
     * Launchers are registered as field initializers, which meets the rule that registration must
     * happen before the activity is started. On a grant the whole chain restarts from the install
     * check. onExtractClick reuses this launcher for the write request, so a grant there backs up
     * its file instead.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted && pendingBackup != null) {
                    performBackup(pendingBackup);
                } else if (granted) {
                    checkAndRequestInstallPermission();
                } else {
                    Toast.makeText(this, "Storage permission is required to find APK files.", Toast.LENGTH_LONG).show();
                }
                // Cleared in every branch, so a denied extract request cannot make a later
                // scan-chain grant back up a stale file.
                pendingBackup = null;
            });

    /**
     * The result code is ignored and the real permission state is re-read. If access is still
     * missing, a toast says so and the settings screen is not opened again. Returning from an
     * extract request backs up its file; otherwise the scan chain restarts.
     */
    private final ActivityResultLauncher<Intent> manageStoragePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // This launcher is launched only from branches gated on API 30 or newer, so this
                // API 30 call is reached only there.
                if (!Environment.isExternalStorageManager()) {
                    Toast.makeText(this, "Full storage access was not granted.", Toast.LENGTH_LONG).show();
                } else if (pendingBackup != null) {
                    performBackup(pendingBackup);
                } else {
                    checkAndRequestInstallPermission();
                }
                // On denial the pending file is dropped, and the user must tap extract again to
                // retry.
                pendingBackup = null;
            });

    /**
     * Whatever the user chose on the settings screen, control moves on to the storage step.
     * canRequestPackageInstalls is not checked again, so a refusal does not reopen settings and
     * the scan goes ahead without install permission.
     */
    private final ActivityResultLauncher<Intent> installPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                checkStoragePermissionAndScan();
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xapks);

        // Both helpers are initialized here, before any adapter callback or backup thread can call
        // them.
        AppUtils.init(getApplicationContext());
        ToastUtil.init(getApplicationContext());

        // The order matters. Views must be bound before the setup methods use them, and the
        // adapter must exist before the list observer calls submitList. The view model must exist
        // before setupCheckBox and the permission chain, which ends in startScan.
        initViews();
        setupToolbar();
        setupRecyclerView();
        setupViewModel();
        setupFab();
        checkAndRequestInstallPermission();
    }
    /**
     * First step of the chain. Below API 26 there is no per-app install check, so control goes
     * straight to the storage step.
     */
    private void checkAndRequestInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(this, "Permission to install packages is required for direct installation.", Toast.LENGTH_SHORT).show();
                // The "package:" URI opens the settings page for this app rather than the general
                // list of apps.
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
                installPermissionLauncher.launch(intent);
            } else {
                checkStoragePermissionAndScan();
            }
        } else {
            checkStoragePermissionAndScan();
        }
    }

    /**
     * Second step of the chain. On API 30+ all-files access can only be granted from a settings
     * screen, not from a runtime dialog; below that, a READ_EXTERNAL_STORAGE runtime request is
     * enough. Both launchers re-enter the chain at the install check, not at this method.
     */
    private void checkStoragePermissionAndScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                viewModel.startScan();
            } else {
                Toast.makeText(this, "Full storage access is required to scan for all files.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()));
                manageStoragePermissionLauncher.launch(intent);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                viewModel.startScan();
            } else {
                // A grant here re-runs the install check first, so the settings screen appears
                // again if install permission is still missing.
                requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
    }

    private void initViews() {
        toolbar = findViewById(R.id.toolbar);
        apkListRecyclerView = findViewById(R.id.apk_list_recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        emptyText = findViewById(R.id.empty_text);
        scanStatusText = findViewById(R.id.scan_status_text);

        apkFileshowCheckBox = findViewById(R.id.apkFileshow);
        fabRefresh = findViewById(R.id.fab_refresh);

    }



    /**
     * Called at the end of setupViewModel because it needs the view model.
     */
    private void setupCheckBox() {
        // 1. Explicitly set the initial state of the CheckBox to unchecked
        // 2. Configure the ViewModel to the same initial state
        apkFileshowCheckBox.setChecked(false);


        // setChecked runs before the listener is attached, so it does not fire the listener. This
        // explicit call is what puts the view model into the same unchecked state.
        viewModel.setShowApk(false);

        // 3. Set up the listener for any *new* user interactions
        apkFileshowCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Triggered when the checked state changes.
            // It will update the ViewModel, which in turn updates the list.
            viewModel.setShowApk(isChecked);
        });
    }

    private void setupFab() {
        // Refresh starts a scan without checking permissions again. The button is disabled while
        // loading is true, so two taps cannot overlap scans.
        fabRefresh.setOnClickListener(v -> {
            viewModel.startScan();
        });
    }

    private void setupRecyclerView() {
        adapter = new ApksListInstallAdapter(this, this, this);
        apkListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        apkListRecyclerView.setAdapter(adapter);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("APK Manager");
        }
    }

    private void setupViewModel() {
        viewModel = new ViewModelProvider(this).get(FileScannerViewModel.class);

        // Loading drives both the spinner and the refresh button, so the two always change
        // together.
        viewModel.isLoading().observe(this, isLoading -> {
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            fabRefresh.setEnabled(!isLoading);
        });

        viewModel.getScanStatus().observe(this, status -> {
            // A null status is ignored, and the previous text stays visible.
            if (status != null) {
                scanStatusText.setText(status);
                scanStatusText.setVisibility(View.VISIBLE);
            }
        });

        viewModel.getApkFiles().observe(this, apkList -> {
            // The status line is hidden whenever any list arrives, even an empty one.
            scanStatusText.setVisibility(View.GONE);
            if (apkList == null || apkList.isEmpty()) {
                apkListRecyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("No APK or XAPK files found.\nTry refreshing or check your storage permissions.");
            } else {
                apkListRecyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                adapter.submitList(apkList);

                // For example, a list of 12 items sets the subtitle to "12 files found".
                String subtitle = apkList.size() + " files found";
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setSubtitle(subtitle);
                }
            }
        });

        setupCheckBox();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.xapks_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow enabled in setupToolbar arrives as android.R.id.home and closes the
        // activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_sort) {
            showSortDialog();
            return true;
        } else if (id == R.id.action_refresh) {
            // Same scan as the refresh button, also without a new permission check.
            viewModel.startScan();
            return true;
        } else if (id == R.id.manual_install) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSortDialog() {
        // Array positions must match the switch cases below. Tapping "Date Modified" gives which =
        // 2, which maps to DATE.
        String[] options = {"Name", "Size", "Date Modified", "File Type", "Install Status"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sort by")
                .setItems(options, (dialog, which) -> {
                    FileScannerViewModel.SortBy sortBy;
                    switch (which) {
                        case 1: sortBy = FileScannerViewModel.SortBy.SIZE; break;
                        case 2: sortBy = FileScannerViewModel.SortBy.DATE; break;
                        case 3: sortBy = FileScannerViewModel.SortBy.TYPE; break;
                        case 4: sortBy = FileScannerViewModel.SortBy.STATUS; break;
                        // Position 0 and any unexpected index both fall back to NAME.
                        case 0: default: sortBy = FileScannerViewModel.SortBy.NAME; break;
                    }
                    viewModel.setSortBy(sortBy, true);
                });
        builder.show();
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onInstallClick(ApkItem apkItem) {
        try {
            // Any exception thrown by the install call is caught and its message shown in a toast,
            // so a failed install does not crash the activity.
            installer.xapk.xapkinstaller.Xapk.InstallerUtils.install(this, apkItem.file, apkItem.fileType);

        } catch (Exception e) {
            Toast.makeText(this, "Installation failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onBackupClick(ApkItem apkItem) {

    }

    @Override
    public void onShareClick(ApkItem apkItem) {
        File fileToShare = apkItem.file;
        // The file may be null or may have been deleted since the last scan, so it is checked
        // before a URI is built.
        if (fileToShare == null || !fileToShare.exists()) {
            ToastUtil.show(this, "File not found for sharing.");
            return;
        }

        Uri fileUri;
        try {
            // The authority must equal the provider authority declared for this app. FileProvider
            // throws IllegalArgumentException when the file lies outside the paths configured for
            // that provider, and that case is caught here.
            fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", fileToShare);
        } catch (IllegalArgumentException e) {
            ToastUtil.show(this, "Error: The selected file can't be shared.");
            return;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        String mimeType = apkItem.fileType;
        // Only a type equal to "XAPK", ignoring case, is shared as a zip. Any other value, null
        // included, gets the APK MIME type.
        if (mimeType != null && mimeType.equalsIgnoreCase("XAPK")) {
            mimeType = "application/zip";
        } else {
            mimeType = "application/vnd.android.package-archive";
        }

        shareIntent.setType(mimeType);
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share: " + apkItem.appName);
        // Without this flag the receiving app could not open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(shareIntent, "Share " + apkItem.appName + " via");
        try {
            // The chooser is started in a try block because ActivityNotFoundException is caught
            // below and shown as a toast.
            startActivity(chooser);
        } catch (android.content.ActivityNotFoundException ex) {
            ToastUtil.show(this, "No application available to share this file.");
        }
    }

    @Override
    public void onDeleteClick(ApkItem apkItem) {
        new AlertDialog.Builder(this)
                .setTitle("Delete File")
                .setMessage("Are you sure you want to delete " + apkItem.appName + "?")
                .setPositiveButton("Delete", (dialog, which) -> {
                    // The delete runs on the UI thread once the user confirms. On success a full
                    // rescan rebuilds the list instead of removing just the one row.
                    if (apkItem.file.delete()) {
                        ToastUtil.show(this, "File deleted successfully");
                        viewModel.startScan();
                    } else {
                        ToastUtil.show(this, "Failed to delete file");
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public void onShowDetailsClick(ApkItem apkItem) {
        showAppDetailsDialog(apkItem);
    }

    @Override
    public void onExtractClick(ApkItem apkItem) {
        // Mirrors the storage step of the scan chain but asks for write access. pendingBackup is
        // set just before each launch so the result callback backs up this file.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                performBackup(apkItem);
            } else {
                Toast.makeText(this, "Full storage access is required to backup files.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName()));
                pendingBackup = apkItem;
                manageStoragePermissionLauncher.launch(intent);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                performBackup(apkItem);
            } else {
                pendingBackup = apkItem;
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * The start toast shows at once on the UI thread. The copy runs on a new plain thread so the
     * file I/O does not block the UI, and the result toast is posted back with runOnUiThread.
     */
    private void performBackup(ApkItem apkItem) {
        ToastUtil.show(this, "Backing up " + apkItem.appName + "...");
        new Thread(() -> {
            // success is assigned once, so the inner lambda can capture it.
            boolean success = AppUtils.backupAPK(apkItem.file.getAbsolutePath(), apkItem.appName);
            runOnUiThread(() -> {
                if (success) {
                    ToastUtil.show(this, apkItem.appName + " backed up successfully!");
                } else {
                    ToastUtil.show(this, "Failed to backup " + apkItem.appName, Toast.LENGTH_LONG);
                }
            });
        }).start();
    }



    /**
     * Builds one message with a blank line after each field and shows it in a dialog with a single
     * OK button.
     */
    private void showAppDetailsDialog(ApkItem apkItem) {
        StringBuilder details = new StringBuilder();
        details.append("App Name: ").append(apkItem.appName).append("\n\n");
        details.append("Package: ").append(apkItem.packageName).append("\n\n");
        details.append("Version: ").append(apkItem.getDisplayVersion()).append("\n\n");
        details.append("File Size: ").append(apkItem.getFormattedSize()).append("\n\n");
        details.append("File Type: ").append(apkItem.fileType).append("\n\n");
        details.append("File Path: ").append(apkItem.file.getAbsolutePath()).append("\n\n");

        // needsUpdate is consulted only for installed items. For example, an installed item that
        // needs an update reads "Status: INSTALLED (Update Available)".
        if (apkItem.isInstalled) {
            details.append("Status: INSTALLED");
            if (apkItem.needsUpdate()) {
                details.append(" (Update Available)");
            }
        } else {
            details.append("Status: NOT INSTALLED");
        }

        new AlertDialog.Builder(this)
                .setTitle("App Details")
                .setMessage(details.toString())
                .setPositiveButton("OK", null)
                .show();
    }
}
