/*
 * Shows a list of ApkItem rows in a RecyclerView and routes each row's buttons and popup menu to
 * listeners supplied by the caller. ListAdapter computes list changes with DIFF_CALLBACK, which
 * treats rows with the same absolute file path as the same item. Every bind asks PackageManager
 * whether the package is installed and writes the answer back into the ApkItem. Only then does it
 * set the status badge and button labels from that answer, so the state shown is as fresh as the
 * last bind. refreshInstallationStatus forces that check to rerun for every visible row.
 */
package installer.xapk.xapkinstaller.Xapk;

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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import installer.xapk.xapkinstaller.AppResources;

public class ApksListInstallAdapter extends ListAdapter<ApkItem, ApksListInstallAdapter.ApkViewHolder> {

    /**
     * Row identity is the absolute file path, not ApkItem.equals, so the same package at a new
     * path counts as a new row. item.file must be non-null on both items.
     */
    private static final DiffUtil.ItemCallback<ApkItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<ApkItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull ApkItem oldItem, @NonNull ApkItem newItem) {
            return oldItem.file.getAbsolutePath().equals(newItem.file.getAbsolutePath());
        }

        // A false result makes ListAdapter rebind that row, which also reruns the PackageManager
        // check in bind. A file whose length has changed on disk counts as changed.
        @Override
        public boolean areContentsTheSame(@NonNull ApkItem oldItem, @NonNull ApkItem newItem) {
            // appName, packageName and fileType must be non-null on the old item.
            // file.length() reads the file system on every comparison.
            return oldItem.appName.equals(newItem.appName) &&
                    oldItem.packageName.equals(newItem.packageName) &&
                    java.util.Objects.equals(oldItem.versionName, newItem.versionName) &&
                    oldItem.file.length() == newItem.file.length() &&
                    oldItem.fileType.equals(newItem.fileType) &&
                    oldItem.isInstalled == newItem.isInstalled; // Installation status is part of the diff
        }
    };

    /**
     * Kept only to be handed to each ViewHolder.bind call; the holders themselves store no
     * listeners.
     */
    private final OnInstallClickListener installListener;
    private final OnBackupClickListener backupListener;
    private final OnMoreOptionsClickListener moreOptionsListener;
    private final OnOpenClickListener openListener;

    public interface OnInstallClickListener {
        void onInstallClick(ApkItem item);
    }

    public interface OnBackupClickListener {
        void onBackupClick(ApkItem item);
    }

    public interface OnOpenClickListener {
        void onOpenClick(ApkItem item); // Open installed app
    }

    /**
     * Receives the share, delete and details entries from the popup menu. The backup entry is
     * routed to OnBackupClickListener instead.
     */
    public interface OnMoreOptionsClickListener {
        void onDeleteClick(ApkItem item);

        void onExtractClick(ApkItem item);

        void onShareClick(ApkItem item);

        void onShowDetailsClick(ApkItem item); // App details dialog
    }

    /**
     * Looks up each child view once per inflated row. Rows are recycled, so bind must reset every
     * view it touches.
     */
    public static class ApkViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView name;
        private final TextView packageName;
        private final TextView version;
        private final TextView size;
        private final TextView path;
        private final MaterialButton installButton;
        private final TextView fileType;
        private final TextView sizeLabel;
        private final TextView versionLabel;
        private final ImageButton moreOptionsButton;
        /**
         * The row's context, used for the PackageManager query, drawables, toasts and the popup
         * menu.
         */
        private final Context context;

        // Installation status views
        private final TextView installStatus;
        private final MaterialButton openButton;

        public ApkViewHolder(@NonNull View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            // findViewById returns null for an id absent from the layout. The views null-checked
            // in bind and updateInstallStatus tolerate that.
            icon = itemView.findViewById(AppResources.id.app_icon);
            name = itemView.findViewById(AppResources.id.app_name);
            packageName = itemView.findViewById(AppResources.id.app_package);
            version = itemView.findViewById(AppResources.id.app_version);
            size = itemView.findViewById(AppResources.id.app_size);
            path = itemView.findViewById(AppResources.id.app_path);
            installButton = itemView.findViewById(AppResources.id.install_button);
            openButton = itemView.findViewById(AppResources.id.open_button);
            fileType = itemView.findViewById(AppResources.id.file_type);
            installStatus = itemView.findViewById(AppResources.id.install_status);
            moreOptionsButton = itemView.findViewById(AppResources.id.more_options_button);
            sizeLabel = itemView.findViewById(AppResources.id.Size);
            versionLabel = itemView.findViewById(AppResources.id.Version);
        }

        /**
         * Check if app is installed and record the result on the item
         */
        private void checkInstallationStatus(ApkItem item) {
            try {
                PackageManager pm = context.getPackageManager();
                // Flags 0 asks only for basic info. The installed versionName becomes
                // installedVersion, which needsUpdate compares with the file's version.
                PackageInfo packageInfo = pm.getPackageInfo(item.packageName, 0);

                // App is installed
                item.setInstallationInfo(true, packageInfo.versionName, packageInfo.firstInstallTime);

            } catch (PackageManager.NameNotFoundException e) {
                // App is not installed
                item.setInstallationInfo(false, null, 0);
            }
        }

        private void showMoreOptionsMenu(View anchor, ApkItem item, OnMoreOptionsClickListener listener, OnBackupClickListener backupListener) {
            // A new menu is built and inflated on every tap, capturing this item and these
            // listeners.
            PopupMenu popupMenu = new PopupMenu(context, anchor);
            popupMenu.inflate(AppResources.menu.apk_item_menu);

            popupMenu.setOnMenuItemClickListener(menuItem -> {
                int itemId = menuItem.getItemId();

                // Through bind, listener is never null here, because the menu only opens when
                // moreOptionsListener is set.
                if (itemId == AppResources.id.action_share) {
                    if (listener != null) listener.onShareClick(item);
                    return true;
                } else if (itemId == AppResources.id.action_delete) {
                    if (listener != null) listener.onDeleteClick(item);
                    return true;
                } else if (itemId == AppResources.id.action_details) {
                    if (listener != null) listener.onShowDetailsClick(item);
                    return true;
                } else if (itemId == AppResources.id.action_backup) {
                    // The backup entry goes to the backup listener. Handled ids return true, and
                    // unknown ids return false so the menu does not consume them.
                    if (backupListener != null) backupListener.onBackupClick(item);
                    return true;
                }
                return false;
            });

            popupMenu.show();
        }

        /**
         * Update button states based on installation status
         */
        private void updateButtonStates(ApkItem item) {
            // Every branch sets openButton visibility and the install button's text and icon.
            // Without that, a recycled row would keep the previous item's state.
            if (item.isInstalled) {
                // App is installed - show Open button
                openButton.setVisibility(View.VISIBLE);
                openButton.setIcon(ContextCompat.getDrawable(context, AppResources.drawable.ic_launch));

                // Check if update is needed
                if (item.needsUpdate()) {
                    installButton.setText("Update");
                    installButton.setIcon(ContextCompat.getDrawable(context, AppResources.drawable.ic_update));
                } else {
                    installButton.setText("Reinstall");
                    installButton.setIcon(ContextCompat.getDrawable(context, AppResources.drawable.ic_refresh));
                }
            } else {
                // App is not installed - show Install button only
                openButton.setVisibility(View.GONE);
                installButton.setText("Install");
                installButton.setIcon(ContextCompat.getDrawable(context, AppResources.drawable.ic_install));
            }
        }

        /**
         * Update install status display with proper drawable backgrounds
         */
        private void updateInstallStatus(ApkItem item) {
            // Skips everything when the layout has no status view.
            if (installStatus != null) {
                if (item.isInstalled) {
                    installStatus.setVisibility(View.VISIBLE);

                    // This is the same needsUpdate test used by updateButtonStates on the same
                    // item, so the badge and the install button label agree.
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
        }

        /**
         * Runs on every bind, including rebinds of recycled rows. It sets every view and replaces
         * every click listener so that each points at the current item.
         */
        public void bind(ApkItem item,
                         OnInstallClickListener installListener,
                         OnBackupClickListener backupListener,
                         OnMoreOptionsClickListener moreOptionsListener,
                         OnOpenClickListener openListener) {

            // Set basic app information
            name.setText(item.appName);
            packageName.setText(item.packageName);
            version.setText(item.getDisplayVersion());
            size.setText(item.getFormattedSize());
            // item.file must be non-null here. The row shows the absolute path of the File, not
            // the filePath field.
            path.setText(item.file.getAbsolutePath());
            // Uses the icon field as it stands, not ApkItem.getIcon, so no Base64 decode or file
            // read happens here. A null clears the image left by a recycled row.
            icon.setImageDrawable(item.icon);

            if (sizeLabel != null) {
                sizeLabel.setText("Size:");
            }
            if (versionLabel != null) {
                versionLabel.setText("Version:");
            }

            // Handle file type styling
            if (fileType != null) {
                fileType.setText(item.fileType);
                // This is an exact, case-sensitive match: "XAPK" gets the XAPK background, and
                // anything else, including "xapk" or null, gets the APK one.
                if ("XAPK".equals(item.fileType)) {
                    fileType.setBackgroundResource(AppResources.drawable.xapk_bg);
                } else {
                    fileType.setBackgroundResource(AppResources.drawable.apk_bg);
                }
            }

            // Check and display installation status
            checkInstallationStatus(item);
            // Both updates read isInstalled and installedVersion, so they must follow the status
            // check just above. That check runs a synchronous PackageManager query on every bind.
            updateInstallStatus(item);
            updateButtonStates(item);

            // Install button functionality
            installButton.setOnClickListener(v -> {
                if (installListener != null) {
                    installListener.onInstallClick(item);
                } else {
                    Toast.makeText(context, "Install functionality not available", Toast.LENGTH_SHORT).show();
                }
            });

            // Open button functionality
            openButton.setOnClickListener(v -> {
                if (openListener != null) {
                    openListener.onOpenClick(item);
                } else {
                    Toast.makeText(context, "Open functionality not available", Toast.LENGTH_SHORT).show();
                }
            });

            // More options menu
            moreOptionsButton.setOnClickListener(v -> {
                // The backup entry is reachable only through this menu, so a null
                // moreOptionsListener also hides backup, even when backupListener is set.
                if (moreOptionsListener != null) {
                    showMoreOptionsMenu(v, item, moreOptionsListener, backupListener);
                } else {
                    Toast.makeText(context, "Options not available", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Any listener may be null. The row then shows a toast when that button is tapped, and a menu
     * entry whose listener is null does nothing.
     */
    public ApksListInstallAdapter(OnInstallClickListener installListener,
                                  OnBackupClickListener backupListener,
                                  OnMoreOptionsClickListener moreOptionsListener,
                                  OnOpenClickListener openListener) {
        // DIFF_CALLBACK drives submitList updates, comparing rows first by file path and then by
        // the fields it lists.
        super(DIFF_CALLBACK);
        this.installListener = installListener;
        this.backupListener = backupListener;
        this.moreOptionsListener = moreOptionsListener;
        this.openListener = openListener;
    }

    @Override
    public void onBindViewHolder(@NonNull ApkViewHolder holder, int position) {
        // getItem reads from the list most recently submitted to this ListAdapter.
        ApkItem item = getItem(position);
        holder.bind(item, installListener, backupListener, moreOptionsListener, openListener);
    }

    @NonNull
    @Override
    public ApkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent with attachToRoot false, because RecyclerView attaches the
        // row itself. The parent still supplies the layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(AppResources.layout.list_item_apk, parent, false);
        return new ApkViewHolder(view);
    }

    /**
     * Refresh installation status for all items
     */
    public void refreshInstallationStatus() {
        // This will trigger a rebind of all visible items
        notifyDataSetChanged();
    }
}
