/*
 * Lists the .xapk, .apkm and .apks archives in the public Downloads folder and installs a chosen
 * one as a set of split APKs. onCreate wires the views and adapter, then checkAndLoadXAPKs checks
 * storage access: all-files access on Android 11 and up, READ_EXTERNAL_STORAGE below. It either
 * shows a grant panel or scans the folder in the background. The activity and the adapter share
 * one xapkFiles list: the scan refills it and a row tap indexes it to start an XAPKInstallerTask.
 * That task extracts the archive into the cache, gathers the .apk paths into the shared Common app
 * list, writes them into one package-installer session and commits it with XAPKInstallService as
 * the callback.
 */
package installer.xapk.xapkinstaller.NXapk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;

import in.brabeto.sCommon.APKUtils.sAPKUtils;
import in.brabeto.sCommon.CommonUtils.sCommonUtils;
import in.brabeto.sCommon.CommonUtils.sExecutor;
import in.brabeto.sCommon.FileUtils.sFileUtils;
import in.brabeto.sCommon.InstallerUtils.sInstallerUtils;
import in.brabeto.sCommon.ThemeUtils.sThemeUtils;

import installer.xapk.xapkinstaller.AppResources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Activity to display and manage XAPK files in Downloads folder.
 */
public class XapkMain extends AppCompatActivity {

    /**
     * Request code for the all-files-access settings screen; onActivityResult matches it to run
     * the permission check again.
     */
    private static final int REQUEST_CODE_MANAGE_EXTERNAL_STORAGE = 100;
    private RecyclerView xapkRecyclerView;
    private XAPKFileAdapter xapkAdapter;
    private ProgressBar progressBarMain;
    /**
     * The same list object is handed to the adapter and is never reassigned, so clearing or
     * filling it here and then calling notifyDataSetChanged is what refreshes the rows.
     */
    private List<File> xapkFiles = new ArrayList<>();

    // Permission layout views
    private LinearLayout permissionLayout;
    private MaterialTextView permissionText;
    private MaterialCardView grantCard;

    /**
     * Kept distinct from REQUEST_CODE_MANAGE_EXTERNAL_STORAGE so the two permission paths cannot be
     * mistaken for each other.
     */
    private static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 101;

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onCreate(@Nullable Bundle savedInstanceState) {
        sThemeUtils.initializeAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.nxapk_main);

        // Initialize views
        xapkRecyclerView = findViewById(AppResources.id.xapk_recyclerview);
        progressBarMain = findViewById(AppResources.id.progress_main);
        permissionLayout = findViewById(AppResources.id.permission_layout);
        permissionText = findViewById(AppResources.id.permission_text);
        grantCard = findViewById(AppResources.id.grant_card);

        // Setup RecyclerView
        xapkRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps this exact list rather than a copy, so adapter positions and xapkFiles
        // indexes always line up.
        xapkAdapter = new XAPKFileAdapter(xapkFiles, this);
        xapkRecyclerView.setAdapter(xapkAdapter);

        // Set click listener for RecyclerView using lambda
        xapkAdapter.setOnItemClickListener((position, v) -> {
            File xapkFile = xapkFiles.get(position);
            new XAPKInstallerTask(XapkMain.this, xapkFile).execute();
        });

        // Set click listener for Grant permission card
        grantCard.setOnClickListener(v -> requestFilePermissions());

        // Runs on every creation, rotation included, so each new instance checks permission and
        // rescans.
        checkAndLoadXAPKs();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkAndLoadXAPKs() {
        // Both branches end the same way: without access the grant panel is shown and nothing is
        // scanned, and with access the panel is hidden and loadXAPKFiles runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                showPermissionLayout(getString(AppResources.string.file_permission_request_message));
            } else {
                hidePermissionLayout();
                loadXAPKFiles();
            }
        } else {
            if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                showPermissionLayout(getString(AppResources.string.permission_denied_write_storage));
            } else {
                hidePermissionLayout();
                loadXAPKFiles();
            }
        }
    }

    // Helper method to show permission layout
    private void showPermissionLayout(String message) {
        permissionText.setText(message);
        permissionLayout.setVisibility(View.VISIBLE);
        // The spinner is hidden too, so no progress shows behind the panel while access is
        // missing.
        xapkRecyclerView.setVisibility(View.GONE);
        progressBarMain.setVisibility(View.GONE);
    }

    // Helper method to hide permission layout
    private void hidePermissionLayout() {
        permissionLayout.setVisibility(View.GONE);
        // The progress bar is left alone here; loadXAPKFiles turns it on itself.
        xapkRecyclerView.setVisibility(View.VISIBLE);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestFilePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Opens this app's own all-files-access page in system settings; whatever the user
            // picks, onActivityResult checks access again.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, REQUEST_CODE_MANAGE_EXTERNAL_STORAGE);
        } else {
            // The user's answer comes back through onRequestPermissionsResult under
            // REQUEST_CODE_READ_EXTERNAL_STORAGE.
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_CODE_READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not read here; checkAndLoadXAPKs asks isExternalStorageManager directly,
        // so only the real grant state decides between the panel and the scan.
        if (requestCode == REQUEST_CODE_MANAGE_EXTERNAL_STORAGE) {
            checkAndLoadXAPKs();
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_READ_EXTERNAL_STORAGE) {
            // An empty grantResults array counts as a denial, so the toast shows and the grant
            // panel stays up.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkAndLoadXAPKs();
            } else {
                sCommonUtils.toast(getString(AppResources.string.permission_denied_write_storage), this).show();
            }
        }
    }

    private void loadXAPKFiles() {
        // Turned on before the executor starts; onPostExecute turns it off once the list is
        // filled.
        progressBarMain.setVisibility(View.VISIBLE);
        new sExecutor() {
            // The scan writes only into this private buffer; xapkFiles itself changes only in
            // onPreExecute and onPostExecute.
            List<File> foundFiles = new ArrayList<>();

            @Override
            public void onPreExecute() {
                // Clearing and notifying before the scan keeps rows from an earlier load from
                // showing while the new list is built.
                xapkFiles.clear();
                xapkAdapter.notifyDataSetChanged();
            }

            @Override
            public void doInBackground() {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // If Downloads is missing, or listFiles returns null on an I/O error, foundFiles
                // stays empty and onPostExecute shows the "none found" toast.
                if (downloadsDir.exists() && downloadsDir.isDirectory()) {
                    File[] files = downloadsDir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            // Only files directly inside Downloads are checked, and the suffix
                            // test is case-sensitive, so "Game.XAPK" or an archive in a subfolder
                            // is skipped.
                            if (file.isFile() && (file.getName().endsWith(".xapk") ||
                                    file.getName().endsWith(".apkm") ||
                                    file.getName().endsWith(".apks"))) {
                                foundFiles.add(file);
                            }
                        }
                    }
                }
                // File.compareTo compares whole pathnames, and every file here shares the same
                // parent, so rows are ordered by name. On Android this order is case-sensitive, so
                // "Zeta.apks" sorts before "alpha.xapk".
                Collections.sort(foundFiles);
            }

            @Override
            public void onPostExecute() {
                xapkFiles.addAll(foundFiles);
                xapkAdapter.notifyDataSetChanged();
                progressBarMain.setVisibility(View.GONE);

                // The toast shows only when the scan found nothing, so an empty list still gets a
                // message rather than a blank screen.
                if (foundFiles.isEmpty()) {
                    sCommonUtils.toast("No XAPK/APKM/APKS files found in Downloads.",
                            XapkMain.this).show();
                }
            }
        }.execute();
    }

    /**
     * Adapter for the RecyclerView, displaying XAPK files.
     */
    public static class XAPKFileAdapter extends RecyclerView.Adapter<XAPKFileAdapter.ViewHolder> {

        /**
         * The activity's own xapkFiles list; the adapter only reads it.
         */
        private final List<File> data;
        private final Context context;
        private ClickListener clickListener;

        public XAPKFileAdapter(List<File> data, Context context) {
            this.data = data;
            this.context = context;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(AppResources.layout.item_xapk_file, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            File xapkFile = data.get(position);

            holder.xapkName.setText(xapkFile.getName());
            // The size comes from the file's byte length on disk, turned into readable text by
            // sAPKUtils.getAPKSize; the archive is never opened for this.
            holder.xapkSize.setText("Size: " + sAPKUtils.getAPKSize(xapkFile.length()));
            // Every row shows the same generic APK drawable, whatever the archive holds.
            holder.xapkIcon.setImageDrawable(sCommonUtils.getDrawable(AppResources.drawable.apk, context));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        public void setOnItemClickListener(ClickListener listener) {
            // Only one listener is held; a later call replaces the earlier one.
            this.clickListener = listener;
        }

        public interface ClickListener {
            void onItemClick(int position, View v);
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView xapkIcon;
            MaterialTextView xapkName;
            MaterialTextView xapkSize;

            public ViewHolder(View itemView) {
                super(itemView);
                xapkIcon = itemView.findViewById(AppResources.id.xapk_icon);
                xapkName = itemView.findViewById(AppResources.id.xapk_name);
                xapkSize = itemView.findViewById(AppResources.id.xapk_size);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // If no listener is set, a tap on a row does nothing.
                if (clickListener != null) {
                    // The holder's current adapter position is passed on, and the activity's
                    // lambda uses it as an index into xapkFiles.
                    clickListener.onItemClick(getAdapterPosition(), v);
                }
            }
        }
    }

    /**
     * Installs one archive in three steps: onPreExecute resets shared state and shows a dialog,
     * doInBackground extracts the archive and writes the APKs into a session, and onPostExecute
     * commits the session or reports why it can't.
     */
    public static class XAPKInstallerTask extends sExecutor {
        private final Activity mActivity;
        private final File mXAPKFile;
        /**
         * Created in onPreExecute and handed to ZipFileUtils, so extraction moves the dialog
         * forward by one step per archive entry.
         */
        private ProgressDialog mProgressDialog;
        /**
         * The session doInBackground wrote the APKs into, or -1 when none was created or a write
         * failed.
         */
        private int mSessionID = -1;

        public XAPKInstallerTask(Activity activity, File xapkFile) {
            mActivity = activity;
            mXAPKFile = xapkFile;
        }

        @Override
        public void onPreExecute() {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setMessage(mActivity.getString(AppResources.string.preparing_message));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setIcon(AppResources.mipmap.ic_launcher);
            mProgressDialog.setTitle(AppResources.string.app_name);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            // Clearing the list, the app and the extraction folder from any earlier run keeps
            // splits and names from another archive out of this session.
            Common.getAppList().clear();
            Common.setApplicationID(null);
            Common.setApplicationName(null);
            sFileUtils.delete(new File(mActivity.getCacheDir(), "xapk_extracted"));
        }

        @Override
        public void doInBackground() {
            // This is the same cache path that onPreExecute deletes and onPostExecute removes
            // after the commit.
            File extractDir = new File(mActivity.getCacheDir(), "xapk_extracted");
            sFileUtils.mkdir(extractDir);

            try (ZipFileUtils zipFile = new ZipFileUtils(mXAPKFile.getAbsolutePath())) {
                // The dialog's maximum becomes the number of archive entries, and it moves forward
                // by one after each entry is extracted.
                zipFile.setProgress(mProgressDialog);
                zipFile.unzip(extractDir.getAbsolutePath());
            } catch (IOException e) {
                // The toast is posted to the UI thread. The early return leaves the app list empty
                // from onPreExecute, so onPostExecute also shows the bad-APKs message.
                mActivity.runOnUiThread(() -> sCommonUtils.toast("Extraction failed: " + e.getMessage(), mActivity).show());
                e.printStackTrace();
                return;
            }

            // Fills the Common app list with every .apk file under extractDir, at any depth.
            collectApksRecursively(extractDir);

            // Set app details if APKs are found
            if (!Common.getAppList().isEmpty()) {
                // The first collected path supplies the package metadata. Its position comes from
                // listFiles order, which the platform does not guarantee.
                String firstApk = Common.getAppList().get(0);
                String packageName = sAPKUtils.getPackageName(firstApk, mActivity);
                // If no package name can be read, the ID and name stay null from onPreExecute, but
                // the session is still created and written.
                if (packageName != null) {
                    Common.setApplicationID(packageName);
                    Common.setApplicationName(sAPKUtils.getAPKName(firstApk, mActivity));
                    Common.setApplicationIcon(sAPKUtils.getAPKIcon(firstApk, mActivity));
                }

                // The session size is the total length of the existing .apk entries. This is the
                // same filter used for the writes below, so the declared size matches the bytes
                // written. The bytes are copied here, off the UI thread.
                mSessionID = sInstallerUtils.runInstallCreate(
                        sInstallerUtils.makeInstallParams(getTotalSize()), mActivity);
                try {
                    // Each existing .apk is written under its file name, with its length and path.
                    for (String apkPath : Common.getAppList()) {
                        File apkFile = new File(apkPath);
                        if (apkFile.exists() && apkFile.getName().endsWith(".apk")) {
                            sInstallerUtils.runInstallWrite(apkFile.length(), mSessionID,
                                    apkFile.getName(), apkFile.toString(), mActivity);
                        }
                    }
                } catch (NullPointerException ignored) {
                    // The unfinished session is dropped; a refused one (-1) has nothing to drop.
                    try {
                        mActivity.getPackageManager().getPackageInstaller().abandonSession(mSessionID);
                    } catch (SecurityException refused) {}
                    // Setting -1 makes onPostExecute report the install as aborted instead of
                    // committing.
                    mSessionID = -1;
                }
            }
        }

        @Override
        @SuppressLint("StringFormatInvalid")
        public void onPostExecute() {
            try {
                // dismiss can throw IllegalArgumentException when the dialog's window is no longer
                // attached, for example after the activity has gone away.
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException ignored) {}

            // This check comes before the session check, so both an extraction failure and an
            // archive with no .apk entries get the bad-APKs message.
            if (Common.getAppList().isEmpty()) {
                sCommonUtils.toast(mActivity.getString(AppResources.string.installation_status_bad_apks),
                        mActivity).show();
                return;
            }

            // -1 here means the writes were abandoned, or the field never received a session ID.
            if (mSessionID == -1) {
                sCommonUtils.toast(mActivity.getString(AppResources.string.installation_status_aborted),
                        mActivity).show();
                return;
            }

            // XAPKInstallService is the target that the session-commit callback is built around.
            Intent callbackIntent = new Intent(mActivity, XAPKInstallService.class);
            sInstallerUtils.doCommitSession(mSessionID, callbackIntent, mActivity);

            // Clean up
            sFileUtils.delete(new File(mActivity.getCacheDir(), "xapk_extracted"));
            // The toast only says the install has started; the commit result goes through the
            // callback intent instead.
            sCommonUtils.toast("Installation started for " + mXAPKFile.getName(), mActivity).show();
        }

        /**
         * Walks depth-first through every subdirectory. Any file ending in ".apk" is added, and
         * files with any other name are ignored.
         */
        private void collectApksRecursively(File dir) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        collectApksRecursively(file);
                    } else if (file.isFile() && file.getName().endsWith(".apk")) {
                        Common.getAppList().add(file.getAbsolutePath());
                    }
                }
            }
        }

        /**
         * Adds up the lengths of the listed paths that still exist and end in ".apk", the same
         * filter the write loop uses. For example, splits of 10,000,000 and 2,500,000 bytes give a
         * session size of 12,500,000.
         */
        private long getTotalSize() {
            long totalSize = 0;
            // An empty list returns 0.
            if (Common.getAppList().size() > 0) {
                for (String apk : Common.getAppList()) {
                    if (sFileUtils.exist(new File(apk))) {
                        File apkFile = new File(apk);
                        if (apkFile.exists() && apkFile.getName().endsWith(".apk")) {
                            totalSize += apkFile.length();
                        }
                    }
                }
            }
            return totalSize;
        }
    }
}
