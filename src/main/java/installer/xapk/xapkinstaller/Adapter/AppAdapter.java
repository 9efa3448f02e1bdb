package installer.xapk.xapkinstaller.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import installer.xapk.xapkinstaller.Model.AppInfo;
import installer.xapk.xapkinstaller.Model.AppUtils;
import installer.xapk.xapkinstaller.Model.ToastUtil;
import installer.xapk.xapkinstaller.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Binds AppInfo rows to item_appinfo. One adapter serves both screens: isBackupActivity switches
 * the second button between Backup and Delete for every row.
 */
public class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppHolder> {

    private static final String TAG = "AppAdapter";
    /**
     * Request code sent with the unknown-sources settings screen. The hosting Activity receives it
     * in onActivityResult.
     */
    private static final int REQUEST_MANAGE_UNKNOWN_APP_SOURCES = 104;
    private final Activity mContext;
    /**
     * Starts empty so getItemCount and binding work before setData is called.
     */
    private List<AppInfo> appList = new ArrayList<>(); // Initialize to prevent NullPointerException
    private final boolean isBackupActivity;
    private final boolean isUsingSAF; // true if using SAF
    private final Uri backupDirUri; // the URI of the backup directory
    /**
     * When null, install and backup run directly through AppUtils instead of being handed to the
     * listener.
     */
    private AdActionListener adActionListener; // Interface for ad-related actions

    /**
     * Interface for handling actions that need ads
     */
    public interface AdActionListener {
        /**
         * Called instead of AppUtils when a listener is set. The listener then owns the whole
         * install, APK or XAPK.
         */
        void onInstallButtonClicked(AppInfo appInfo);

        /**
         * Called only for the Backup button, after the already-backed-up check passes. Delete
         * never goes through the listener.
         */
        void onActionButtonClicked(AppInfo appInfo);
    }

    // Constructor without AdActionListener
    public AppAdapter(Activity mContext, boolean isBackupActivity, boolean isUsingSAF, Uri backupDirUri) {
        this.mContext = mContext;
        this.isBackupActivity = isBackupActivity;
        this.isUsingSAF = isUsingSAF;
        this.backupDirUri = backupDirUri;
        this.adActionListener = null; // Set to null by default
    }

    // Constructor with AdActionListener
    public AppAdapter(Activity mContext, boolean isBackupActivity, boolean isUsingSAF, Uri backupDirUri, AdActionListener adActionListener) {
        this.mContext = mContext;
        this.isBackupActivity = isBackupActivity;
        this.isUsingSAF = isUsingSAF;
        this.backupDirUri = backupDirUri;
        this.adActionListener = adActionListener;
    }

    /**
     * Delete a file using DocumentFile (SAF)
     *
     * @param filename the filename to delete
     * @return true if the file was deleted successfully
     */
    private boolean deleteFileWithSAF(String filename) {
        // Any exception here ends in false instead of propagating, including a filename outside
        // the picked folder, where substring throws.
        try {
            DocumentFile docRoot = DocumentFile.fromTreeUri(mContext, backupDirUri);
            if (docRoot != null) {
                // Convert the file path to a relative path from the backup directory. A tree URI's
                // path ("/tree/primary:d") is no file path, so the path after the picked folder's
                // name is taken.
                String rootName = "/" + docRoot.getName() + "/";
                String relativePath = filename.substring(filename.indexOf(rootName)).substring(rootName.length());
                // Remove leading slash if present
                if (relativePath.startsWith("/")) {
                    relativePath = relativePath.substring(1);
                }
                // With the picked folder "d" and filename "/storage/emulated/0/d/sub/a.apk",
                // "sub/a.apk" is resolved one segment at a time.
                DocumentFile file = findDocumentFile(docRoot, relativePath);
                if (file != null && file.exists()) {
                    return file.delete();
                }
            }
        } catch (Exception e) {
            // Failure is reported through the return value
        }
        return false;
    }

    /**
     * Find a DocumentFile by its relative path
     *
     * @param parent       the parent DocumentFile
     * @param relativePath the relative path to search for
     * @return the found DocumentFile or null
     */
    private DocumentFile findDocumentFile(DocumentFile parent, String relativePath) {
        // Null for a null or non-directory parent or an empty path, so the caller treats these as
        // not found and returns false.
        if (parent == null || !parent.isDirectory() || relativePath == null || relativePath.isEmpty()) {
            return null;
        }

        String[] pathSegments = relativePath.split("/");
        DocumentFile current = parent;

        for (String segment : pathSegments) {
            // Empty segments are skipped, so "a//b/" resolves like "a/b".
            if (segment.isEmpty()) continue;

            DocumentFile found = null;
            // Linear scan of each level. The first child whose name matches exactly
            // (case-sensitive) is taken.
            for (DocumentFile child : current.listFiles()) {
                if (child.getName() != null && child.getName().equals(segment)) {
                    found = child;
                    break;
                }
            }

            if (found == null) {
                return null;
            }
            current = found;
        }

        // Can be a directory if the path names one. The caller deletes whatever is returned.
        return current;
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    @Override
    public void onBindViewHolder(@NonNull AppHolder holder, final int i) {
        final AppInfo appInfo = appList.get(i);
        holder.ll_root.setOnClickListener(view -> {
            // Add any item click handling here if needed
        });

        holder.iv_icon.setImageDrawable(appInfo.getIcon());
        holder.tv_label.setText(appInfo.getLabel());
        holder.tv_version.setText(appInfo.getVersion());
        holder.tv_pkgname.setText(appInfo.getPkg());
        holder.tv_filepath.setText(appInfo.getFilename());
        holder.tv_size.setText(appInfo.getSize());

        // isApkFile decides both this label and which AppUtils installer runs below.
        boolean isApk = appInfo.isApkFile();
        holder.tv_format.setText(isApk ? ".APK" : ".XAPK");
        holder.tv_format.setTextColor(isApk ?
                mContext.getResources().getColor(R.color.white) :
                mContext.getResources().getColor(R.color.white));

        // Set click listeners for buttons
        holder.bt_install.setOnClickListener(view -> {
            // From Android O (API 26) each app needs the unknown-sources grant. Without it the
            // user is sent to settings and nothing is installed on this tap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mContext.getPackageManager().canRequestPackageInstalls()) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                intent.setData(Uri.parse("package:" + mContext.getPackageName()));
                // The result goes to the hosting Activity under
                // REQUEST_MANAGE_UNKNOWN_APP_SOURCES. The install is not retried from here, so the
                // user taps again.
                mContext.startActivityForResult(intent, REQUEST_MANAGE_UNKNOWN_APP_SOURCES);
                ToastUtil.show("Please enable installation from unknown sources");
            } else {
                // Handle install with ad if available
                if (adActionListener != null) {
                    adActionListener.onInstallButtonClicked(appInfo);
                } else {
                    // No ad handling, proceed with install directly
                    if (appInfo.isApkFile()) {
                        AppUtils.installAPK(appInfo.getFilename());
                    } else {
                        AppUtils.installXAPK(appInfo.getFilename());
                    }
                }
            }
        });

        // The flag is fixed per adapter, so every row shows the same action. Text and tint are
        // still set on each bind because holders are recycled.
        if (isBackupActivity) {
            // In backup activity, show Delete button instead of Backup
            holder.bt_action.setText("Delete");
            holder.bt_action.setBackgroundTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.red)));

            // Delete button functionality with confirmation
            holder.bt_action.setOnClickListener(view -> {
                // Show confirmation dialog
                new AlertDialog.Builder(mContext)
                        .setTitle("Delete Backup")
                        .setMessage("Are you sure you want to delete the backup for " + appInfo.getLabel() + "?")
                        .setIcon(appInfo.getIcon())
                        .setCancelable(true)
                        .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                        .setPositiveButton("Delete", (dialog, which) -> {
                            boolean deleted = false;
                            // SAF deletion is used only on Android 11 (API 30) and later, with a
                            // directory URI present. Otherwise the file is deleted by path.
                            if (isUsingSAF && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && backupDirUri != null) {
                                // Use SAF to delete the file
                                deleted = deleteFileWithSAF(appInfo.getFilename());
                            } else {
                                // Use direct file access to delete the file
                                File file = new File(appInfo.getFilename());
                                // A file that is already missing counts as a failure, so the row
                                // stays and the failure toast shows.
                                deleted = file.exists() && file.delete();
                            }

                            if (deleted) {
                                ToastUtil.show("Backup deleted successfully");
                                // The row's place is taken now: the list may have changed since
                                // it was bound.
                                int pos = appList.indexOf(appInfo);
                                if (pos >= 0) {
                                    appList.remove(pos);
                                    notifyItemRemoved(pos);
                                    notifyItemRangeChanged(pos, appList.size());
                                }
                            } else {
                                ToastUtil.show("Failed to delete backup");
                            }
                        })
                        .show();
            });
        } else {
            // In main activity, show Backup button
            holder.bt_action.setText("Backup");
            holder.bt_action.setBackgroundTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.greendeep)));

            // Backup button functionality
            holder.bt_action.setOnClickListener(view -> {
                // Check if this app has already been backed up
                String backupPath = Environment.getExternalStorageDirectory().getPath() + "/Xapk Installer/AppBackup/";
                String fileExtension = appInfo.isApkFile() ? ".apk" : ".xapk";
                // The duplicate check matches the backup's whole name. A label "My App!" becomes
                // "My_App_", and only "My_App_" with the same extension counts as a backup.
                String fileName = appInfo.getLabel().replaceAll("[^a-zA-Z0-9.-]", "_");

                File backupDir = new File(backupPath);
                // A missing backup directory means nothing is backed up yet, so the backup
                // proceeds.
                if (backupDir.exists() && backupDir.isDirectory()) {
                    File[] backupFiles = backupDir.listFiles((dir, name) ->
                            name.equals(fileName + fileExtension));

                    // listFiles returns null on an I/O error, which is treated the same as no
                    // backup found.
                    if (backupFiles != null && backupFiles.length > 0) {
                        ToastUtil.show("This app is already backed up");
                        return;
                    }
                }

                // Handle backup with ad if available
                if (adActionListener != null) {
                    // With a listener, the listener performs the backup and reports the result. No
                    // toast is shown here.
                    adActionListener.onActionButtonClicked(appInfo);
                } else {
                    // No ad handling, proceed with backup directly
                    if (AppUtils.backupAPK(appInfo.getFilename(), appInfo.getLabel())) {
                        ToastUtil.show("APK backed up successfully to /Xapk Installer/AppBackup/");
                    } else {
                        ToastUtil.show("Failed to backup APK");
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public AppHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the view itself. Passing the parent
        // keeps its layout params.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_appinfo, viewGroup, false);
        return new AppHolder(view);
    }

    /**
     * Keeps the caller's list object rather than a copy. Delete removes entries from that same
     * list.
     */
    public void setData(List<AppInfo> appList) {
        this.appList = appList;
        notifyDataSetChanged();
    }

    /**
     * Views are looked up once per holder. Each id must exist in item_appinfo, or that field stays
     * null and binding fails.
     */
    public static class AppHolder extends RecyclerView.ViewHolder {

        LinearLayout ll_root;
        ImageView iv_icon;
        TextView tv_label, tv_version, tv_filepath, tv_size, tv_pkgname, tv_format;
        MaterialButton bt_install, bt_action;

        public AppHolder(@NonNull View itemView) {
            super(itemView);
            ll_root = itemView.findViewById(R.id.root);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_label = itemView.findViewById(R.id.tv_label);
            tv_version = itemView.findViewById(R.id.tv_version);
            tv_filepath = itemView.findViewById(R.id.tv_filename);
            tv_size = itemView.findViewById(R.id.tv_size);
            tv_pkgname = itemView.findViewById(R.id.tv_pkgname);
            tv_format = itemView.findViewById(R.id.formats);

            bt_install = itemView.findViewById(R.id.bt_install);
            bt_action = itemView.findViewById(R.id.bt_action);
        }
    }
}
