/*
 * RecyclerView adapter that shows a list of CacheAppInfo, each row with an icon, name, app size,
 * cache size and a checkbox. Selection is stored on each CacheAppInfo, not in the views. Checkbox
 * changes and row taps write to it, and getSelectedApps reads it back. The adapter keeps the
 * caller's list reference, so the caller must notify the adapter after changing that list.
 */
package installer.xapk.xapkinstaller.appcache.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import installer.xapk.xapkinstaller.R;
import installer.xapk.xapkinstaller.appcache.model.CacheAppInfo;

import java.util.ArrayList;
import java.util.List;

public class CacheAppAdapter extends RecyclerView.Adapter<CacheAppAdapter.ViewHolder> {

    private Context context;
    private List<CacheAppInfo> appList;

    public CacheAppAdapter(Context context, List<CacheAppInfo> appList) {
        this.context = context;
        this.appList = appList;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView appIcon;
        TextView appName;
        TextView appSize;
        TextView cacheSize;
        CheckBox checkBox;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            appIcon = itemView.findViewById(R.id.app_icon);
            appName = itemView.findViewById(R.id.app_name);
            appSize = itemView.findViewById(R.id.app_size);
            cacheSize = itemView.findViewById(R.id.cache_size);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_cache_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        CacheAppInfo app = appList.get(position);
        holder.appIcon.setImageDrawable(app.getIcon());
        holder.appName.setText(app.getAppName());
        // A size of zero or less shows "Unknown" instead of a formatted value.
        holder.appSize.setText(app.getAppSize() > 0 ? formatSize(app.getAppSize()) : "Unknown");
        holder.cacheSize.setText(app.getCacheSize() > 0 ? formatSize(app.getCacheSize()) : "0 B");
        // A recycled row still holds the listener of the app it showed before, so it goes first.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(app.isSelected());

        holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> app.setSelected(isChecked));
        // A tap on the row flips the stored flag and then sets the checkbox to match, which fires
        // the checkbox listener and writes the same value again.
        holder.itemView.setOnClickListener(v -> {
            app.setSelected(!app.isSelected());
            holder.checkBox.setChecked(app.isSelected());
        });
    }

    @Override
    public int getItemCount() {
        return appList.size();
    }

    /**
     * Returns a new list in display order; it is empty when nothing is selected.
     */
    public List<CacheAppInfo> getSelectedApps() {
        List<CacheAppInfo> selectedApps = new ArrayList<>();
        for (CacheAppInfo app : appList) {
            if (app.isSelected()) {
                selectedApps.add(app);
            }
        }
        return selectedApps;
    }

    /**
     * Uses powers of 1024: 1536 gives "1.50 KB" and 3145728 gives "3.00 MB". String.format follows
     * the default locale, so the decimal separator can be a comma.
     */
    private String formatSize(long bytes) {
        if (bytes <= 0) return "0 B";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.2f KB", bytes / 1024.0);
        // 1024 * 1024 * 1024 is 1073741824, which still fits in an int, so this bound does not
        // overflow.
        if (bytes < 1024 * 1024 * 1024) return String.format("%.2f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    public void selectAll(boolean select) {
        for (CacheAppInfo app : appList) {
            app.setSelected(select);
        }
        // Every row is rebound so all checkboxes show the new state.
        notifyDataSetChanged();
    }
}
