/*
 * RecyclerView adapter for scanned package files: ListAdapter diffs each submitted list with
 * DIFF_CALLBACK, each row shows the item's name, package and version, path, icon and type, and an
 * Install tap is passed to the listener given at construction.
 */
package installer.xapk.xapkinstaller.appmanager.xapk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import installer.xapk.xapkinstaller.AppResources;

public class ApksListInstallAdapter extends ListAdapter<ApkItem, ApksListInstallAdapter.ApkViewHolder> {

    /**
     * Implemented by ApksFragment, which receives the tapped row's item.
     */
    public interface OnInstallClickListener {
        void onInstallClick(ApkItem apkItem);
    }

    private final OnInstallClickListener listener;

    public ApksListInstallAdapter(OnInstallClickListener listener) {
        super(DIFF_CALLBACK);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ApkViewHolder holder, int position) {
        holder.bind(getItem(position), listener);
    }

    @NonNull
    @Override
    public ApkViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(AppResources.layout.list_item_apk_install, parent, false);
        return new ApkViewHolder(view);
    }

    /**
     * ListAdapter uses this to work out which rows to insert, remove, move or rebind between the
     * old and the newly submitted list.
     */
    private static final DiffUtil.ItemCallback<ApkItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<ApkItem>() {
        @Override
        public boolean areItemsTheSame(@NonNull ApkItem oldItem, @NonNull ApkItem newItem) {
            // Row identity is the absolute path, so after a rescan the same file keeps its row and
            // only changed contents are rebound.
            return oldItem.file.getAbsolutePath().equals(newItem.file.getAbsolutePath());
        }

        @Override
        public boolean areContentsTheSame(@NonNull ApkItem oldItem, @NonNull ApkItem newItem) {
            // Contents compare what the row shows from the parsed file: label, package and version.
            // Both items name the same path, so sizes read from disk would always match.
            return oldItem.appName.equals(newItem.appName) && Objects.equals(oldItem.packageName, newItem.packageName)
                    && Objects.equals(oldItem.versionName, newItem.versionName);
        }
    };

    public static class ApkViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView packageName;
        private final TextView path;
        private final Button installButton;
        private final ImageView icon;
        private final TextView fileType;

        public ApkViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(AppResources.id.app_icon);
            name = itemView.findViewById(AppResources.id.app_name);
            packageName = itemView.findViewById(AppResources.id.app_package);
            path = itemView.findViewById(AppResources.id.app_path);
            installButton = itemView.findViewById(AppResources.id.install_button);
            fileType = itemView.findViewById(AppResources.id.file_type);
        }

        public void bind(ApkItem apkItem, OnInstallClickListener listener) {
            name.setText(apkItem.appName);
            // Shown as e.g. "com.example.app - 1.2.0"; a null version prints as "null".
            packageName.setText(String.format("%s - %s", apkItem.packageName, apkItem.versionName));
            path.setText(apkItem.file.getAbsolutePath());
            icon.setImageDrawable(apkItem.icon);
            // The type label is optional, so the row layout may leave out this view.
            if (fileType != null) {
                fileType.setText(apkItem.fileType);
            }
            // Holders are recycled, so the click listener is reset on every bind to report the
            // item currently shown.
            installButton.setOnClickListener(v -> listener.onInstallClick(apkItem));
        }
    }
}
