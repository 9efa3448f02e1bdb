/*
 * Finds APK and XAPK files on shared storage and lets the user install one. Each time its view is
 * created it runs a chain: install-from-unknown-sources permission on Android O and later, then
 * storage access (all-files access from R, READ_EXTERNAL_STORAGE before), then a scan by
 * FileScannerViewModel. The view model's loading flag and list decide which of spinner, list or
 * empty text shows, and a row's Install tap comes back here through the adapter listener.
 */
package installer.xapk.xapkinstaller.appmanager.xapk;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import installer.xapk.xapkinstaller.AppResources;

public class ApksFragment extends Fragment implements ApksListInstallAdapter.OnInstallClickListener {

    private FileScannerViewModel viewModel;
    private ApksListInstallAdapter adapter;
    private RecyclerView apkListRecyclerView;
    private ProgressBar progressBar;
    private TextView emptyText;

    /**
     * Launchers are registered as field initialisers so registration happens while the fragment is
     * being created, before it starts, as the Activity Result API requires. This one is used only
     * before Android R, and a grant restarts the chain at the install check.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    checkAndRequestInstallPermission();
                } else {
                    Toast.makeText(requireContext(), "Storage permission is required to find APK files.", Toast.LENGTH_LONG).show();
                }
            }
    );

    /**
     * Used only on R and later, where isExternalStorageManager exists; the result code is ignored
     * and the grant itself is read again.
     */
    private final ActivityResultLauncher<Intent> manageStoragePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (Environment.isExternalStorageManager()) {
                    checkAndRequestInstallPermission();
                } else {
                    Toast.makeText(requireContext(), "Storage permission is required to find APK files.", Toast.LENGTH_LONG).show();
                }
            }
    );

    /**
     * Whatever the user chose on the unknown-sources screen, returning moves on to the storage
     * check, so a scan still runs if install permission stays off.
     */
    private final ActivityResultLauncher<Intent> installPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> checkStoragePermissionAndScan()
    );

    /**
     * First step of the chain. Before Android O there is no per-app install permission to check,
     * so it goes straight to storage.
     */
    private void checkAndRequestInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!requireContext().getPackageManager().canRequestPackageInstalls()) {
                Toast.makeText(requireContext(), "Permission to install packages is required.", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + requireContext().getPackageName()));
                installPermissionLauncher.launch(intent);
                return;
            }
        }
        checkStoragePermissionAndScan();
    }

    /**
     * Second step; it reaches viewModel.startScan only once storage access is confirmed, so
     * viewModel must already be set when the chain starts.
     */
    private void checkStoragePermissionAndScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                viewModel.startScan();
            } else {
                Toast.makeText(requireContext(), "Full storage access is required to scan for all files.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + requireContext().getPackageName()));
                // On return with the grant the chain restarts from the install check, so every
                // grant is checked again; without it the chain ends with a toast.
                manageStoragePermissionLauncher.launch(intent);
            }
        } else {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                viewModel.startScan();
            } else {
                requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * Observers are tied to the view lifecycle so they stop with onDestroyView, when the view
     * fields below are set to null.
     */
    private void observeViewModel() {
        viewModel.isLoading().observe(getViewLifecycleOwner(), isLoading -> {
            progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            // A new scan hides both the list and the empty message; which one comes back is
            // decided when the result list arrives.
            if (isLoading) {
                apkListRecyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
            }
        });

        viewModel.getApkFiles().observe(getViewLifecycleOwner(), apkFiles -> {
            progressBar.setVisibility(View.GONE);
            // Null or empty results both show the empty message instead of the list.
            if (apkFiles != null && !apkFiles.isEmpty()) {
                apkListRecyclerView.setVisibility(View.VISIBLE);
                emptyText.setVisibility(View.GONE);
                adapter.submitList(apkFiles);
            } else {
                apkListRecyclerView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("No APK or XAPK files found");
            }
        });
    }

    private void setupRecyclerView() {
        adapter = new ApksListInstallAdapter(this);
        apkListRecyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        apkListRecyclerView.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the installed-apps layout, which must provide the recycler, progress bar and
        // empty text ids looked up below.
        View view = inflater.inflate(AppResources.layout.fragment_installed_apps, container, false);
        apkListRecyclerView = view.findViewById(AppResources.id.apk_list_recycler_view);
        progressBar = view.findViewById(AppResources.id.progress_bar);
        emptyText = view.findViewById(AppResources.id.empty_text);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so the view references are dropped with it.
        apkListRecyclerView = null;
        progressBar = null;
        emptyText = null;
    }

    @RequiresApi(Build.VERSION_CODES.N)
    @Override
    public void onInstallClick(ApkItem apkItem) {
        try {
            // Installs the file the row holds, which for an XAPK is the archive itself, passing
            // its "APK" or "XAPK" tag along; any exception becomes a toast with its message.
            installer.xapk.xapkinstaller.Xapk.InstallerUtils.install(requireContext(), apkItem.file, apkItem.fileType);
        } catch (Exception e) {
            // Handle exception during installation
            Toast.makeText(requireContext(), "Installation failed: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the fragment, so the last scan list survives view re-creation, though the
        // chain below still starts a new scan each time the view is created.
        viewModel = new ViewModelProvider(this).get(FileScannerViewModel.class);

        setupRecyclerView();
        observeViewModel();

        checkAndRequestInstallPermission();
    }
}
