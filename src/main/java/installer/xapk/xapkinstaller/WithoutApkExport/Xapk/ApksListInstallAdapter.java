/*
 * Shows scanned APK and XAPK items in a RecyclerView, one row per file, and passes row taps to
 * caller-supplied listener interfaces. ListAdapter diffs each submitted list with DIFF_CALLBACK,
 * then onBindViewHolder hands the item and listeners to ApkViewHolder.bind. Binding asks
 * PackageManager about the item's package and writes the answer back into the ApkItem. The status
 * badge and the install button label are then derived from it. The install button and a popup menu
 * are where bind wires the listeners in.
 */
package installer.xapk.xapkinstaller.WithoutApkExport.Xapk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import installer.xapk.xapkinstaller.AppResources;

public class ApksListInstallAdapter extends ListAdapter<ApkItem, ApksListInstallAdapter.ApkViewHolder> {

    // --- Interfaces for click listeners ---
    public interface OnInstallClickListener {
        void onInstallClick(ApkItem item);
    }

    public interface OnBackupClickListener {
        void onBackupClick(ApkItem item);
    }

    /**
     * Receives the popup menu actions; onExtractClick is fired by the menu entry whose id is
     * action_backup.
     */
    public interface OnMoreOptionsClickListener {
        void onShareClick(ApkItem item);
        void onDeleteClick(ApkItem item);
        void onShowDetailsClick(ApkItem item);

        void onExtractClick(ApkItem item);
    }

    /**
     * Set once in the constructor and handed unchanged to every bind call.
     */
    private final OnInstallClickListener installListener;
    private final OnBackupClickListener backupListener;
    private final OnMoreOptionsClickListener moreOptionsListener;

    // --- DiffUtil.ItemCallback for efficient list updates ---
    private static final DiffUtil.ItemCallback<ApkItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<ApkItem>() {
        // Row identity is the absolute file path, so two files of the same package are separate
        // rows, and a rescanned file keeps its row.
        @Override
        public boolean areItemsTheSame(@NonNull ApkItem oldItem, @NonNull ApkItem newItem) {
            // Items are the same if their file paths are the same.
            return oldItem.file.getAbsolutePath().equals(newItem.file.getAbsolutePath());
        }

        // Decides whether a row with the same path must be rebound; installedVersion and
        // installDate are not compared, so a change in only those does not by itself trigger a
        // rebind.
        @Override
        public boolean areContentsTheSame(@NonNull ApkItem oldItem, @NonNull ApkItem newItem) {
            // Contents are the same if their key display data is the same.
            return oldItem.appName.equals(newItem.appName) &&
                    oldItem.packageName.equals(newItem.packageName) &&
                    java.util.Objects.equals(oldItem.versionName, newItem.versionName) &&
                    oldItem.file.length() == newItem.file.length() &&
                    oldItem.getFileType().equals(newItem.getFileType()) &&
                    oldItem.isInstalled == newItem.isInstalled;
        }
    };

    public ApksListInstallAdapter(OnInstallClickListener installListener, OnBackupClickListener backupListener, OnMoreOptionsClickListener moreOptionsListener) {
        // Gives ListAdapter the callback it uses to compute row changes each time a new list is
        // submitted.
        super(DIFF_CALLBACK);
        this.installListener = installListener;
        this.backupListener = backupListener;
        this.moreOptionsListener = moreOptionsListener;
    }

    @NonNull
    @Override
    public ApkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(AppResources.layout.list_item_apk, parent, false);
        return new ApkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ApkViewHolder holder, int position) {
        // getItem reads from the list most recently submitted to this adapter.
        ApkItem item = getItem(position);
        holder.bind(item, installListener, backupListener, moreOptionsListener);
    }

    // --- ViewHolder Class ---
    public static class ApkViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView name;
        private final TextView packageName;
        private final TextView version;
        private final TextView size;
        private final TextView path;
        private final MaterialButton installButton;
        private final Context context;
        private final TextView fileType;
        private final TextView installStatus;
        private final ImageButton moreOptionsButton;

        /**
         * Looks up each child view once per row so later binds reuse the references; context is
         * kept for drawables and the popup menu.
         */
        public ApkViewHolder(@NonNull View itemView) {
            super(itemView);
            context = itemView.getContext();
            icon = itemView.findViewById(AppResources.id.app_icon);
            name = itemView.findViewById(AppResources.id.app_name);
            packageName = itemView.findViewById(AppResources.id.app_package);
            version = itemView.findViewById(AppResources.id.app_version);
            size = itemView.findViewById(AppResources.id.app_size);
            path = itemView.findViewById(AppResources.id.app_path);
            installButton = itemView.findViewById(AppResources.id.install_button);
            fileType = itemView.findViewById(AppResources.id.file_type);
            installStatus = itemView.findViewById(AppResources.id.install_status);
            moreOptionsButton = itemView.findViewById(AppResources.id.more_options_button);
        }

        /**
         * Fills every view from the item and replaces the click handlers, so a recycled row shows
         * only the new item's data and acts on it.
         */
        public void bind(ApkItem item, OnInstallClickListener installListener,
                         OnBackupClickListener backupListener,
                         OnMoreOptionsClickListener moreOptionsListener) {
            name.setText(item.appName);
            packageName.setText(item.packageName);
            version.setText(item.getDisplayVersion());
            size.setText(item.getFormattedSize());
            path.setText(item.file.getAbsolutePath());
            icon.setImageDrawable(item.icon);

            // findViewById gives null when the layout lacks this id, so the type label is skipped
            // then. "XAPK" gets xapk_bg; any other type, including null, gets apk_bg.
            if (fileType != null) {
                fileType.setText(item.fileType);
                if ("XAPK".equals(item.fileType)) {
                    fileType.setBackgroundResource(AppResources.drawable.xapk_bg);
                } else {
                    fileType.setBackgroundResource(AppResources.drawable.apk_bg);
                }
            }

            // Check installation status
            checkInstallationStatus(item);
            // Must follow checkInstallationStatus: both update methods read isInstalled and
            // needsUpdate, which that call has just refreshed.
            updateInstallStatus(item);

            // Update install button state
            updateButtonStates(item);

            // Set click listeners
            installButton.setOnClickListener(v -> {
                // The lambda captures this bind's item; the next bind of a recycled row replaces
                // it, so a tap always acts on the item currently shown.
                installListener.onInstallClick(item);
            });

            moreOptionsButton.setOnClickListener(v -> {
                showMoreOptionsMenu(v, item, moreOptionsListener);
            });
        }

        /**
         * Runs on the UI thread during each bind and changes the shared ApkItem, so the view
         * model's list sees the latest state. NameNotFoundException marks the item not installed
         * and clears any earlier info.
         */
        private void checkInstallationStatus(ApkItem item) {
            try {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(item.packageName, 0);
                String installedVersion = packageInfo.versionName;
                long installDate = packageInfo.firstInstallTime;

                item.setInstallationInfo(true, installedVersion, installDate);
            } catch (PackageManager.NameNotFoundException e) {
                item.setInstallationInfo(false, null, 0);
            }
        }

        /**
         * When not installed the badge is GONE and takes no space. When installed it reads UPDATE
         * AVAILABLE if needsUpdate, else INSTALLED, with white text in both cases.
         */
        private void updateInstallStatus(ApkItem item) {
            if (item.isInstalled) {
                installStatus.setVisibility(View.VISIBLE);
                if (item.needsUpdate()) {
                    installStatus.setText("UPDATE AVAILABLE");
                    installStatus.setBackgroundResource(AppResources.drawable.update_bg);
                    installStatus.setTextColor(Color.WHITE);
                } else {
                    installStatus.setText("INSTALLED");
                    installStatus.setBackgroundResource(AppResources.drawable.install_bg);
                    installStatus.setTextColor(Color.WHITE);
                }
            } else {
                installStatus.setVisibility(View.GONE);
            }
        }

        /**
         * Follows the same three cases as the badge: "Update" with ic_update, "Reinstall" with
         * ic_refresh, or "Install" with ic_install.
         */
        private void updateButtonStates(ApkItem item) {
            if (item.isInstalled) {
                if (item.needsUpdate()) {
                    installButton.setText("Update");
                    installButton.setIcon(ContextCompat.getDrawable(context, AppResources.drawable.ic_update));
                } else {
                    installButton.setText("Reinstall");
                    installButton.setIcon(ContextCompat.getDrawable(context, AppResources.drawable.ic_refresh));
                }
            } else {
                installButton.setText("Install");
                installButton.setIcon(ContextCompat.getDrawable(context, AppResources.drawable.ic_install));
            }
        }

        private void showMoreOptionsMenu(View view, ApkItem item,
                                         OnMoreOptionsClickListener moreOptionsListener) {
            // A new menu is built on each tap and anchored to the tapped button.
            PopupMenu popup = new PopupMenu(context, view);
            popup.inflate(AppResources.menu.apk_item_menu);

            popup.setOnMenuItemClickListener(menuItem -> {
                int itemId = menuItem.getItemId();
                if (itemId == AppResources.id.action_share) {
                    moreOptionsListener.onShareClick(item);
                    return true;
                } else if (itemId == AppResources.id.action_delete) {
                    moreOptionsListener.onDeleteClick(item);
                    return true;
                } else if (itemId == AppResources.id.action_details) {
                    moreOptionsListener.onShowDetailsClick(item);
                    return true;
                } else if (itemId == AppResources.id.action_backup) {
                    moreOptionsListener.onExtractClick(item); // This is the extraction function
                    return true;
                }
                // An id matching none of the four actions returns false, leaving the click
                // unhandled.
                return false;
            });

            popup.show();
        }
    }
}
