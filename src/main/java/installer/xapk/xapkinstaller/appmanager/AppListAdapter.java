/*
 * Feeds a RecyclerView of apps from two lists: appList holds every item and appListFiltered holds
 * the subset shown, and every position the adapter or its listener sees indexes the filtered one.
 * Selection is stored on the AppItem objects themselves, so it survives filtering and the
 * selection queries scan the full list. Taps, long presses and popup menu choices are forwarded to
 * the listener with the row's position; the adapter never changes selection on its own.
 */
package installer.xapk.xapkinstaller.appmanager;

import android.graphics.Color;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    private List<AppItem> appList;
    private List<AppItem> appListFiltered;
    private final OnAppClickListener listener;

    public interface OnAppClickListener {
        void onAppClick(int position);
        void onAppLongClick(int position);
        void onAppMenuItemClick(int position, MenuItem menuItem);
    }

    public AppListAdapter(List<AppItem> appList, OnAppClickListener listener) {
        this.appList = appList;
        // Copies into a new list so that filter() clearing it never empties the caller's list.
        this.appListFiltered = new ArrayList<>(appList);
        this.listener = listener;
    }

    public void updateList(List<AppItem> newList) {
        // Keeps the new list by reference but rebuilds the filtered copy, which also drops any
        // active filter.
        this.appList = newList;
        this.appListFiltered = new ArrayList<>(newList);
        notifyDataSetChanged();
    }

    public List<AppItem> getSelectedApps() {
        List<AppItem> selectedApps = new ArrayList<>();
        // Scans appList rather than the filtered list, so selected apps hidden by the current
        // filter are still returned.
        for (AppItem app : appList) {
            if (app.isSelected()) {
                selectedApps.add(app);
            }
        }
        return selectedApps;
    }

    public void clearSelections() {
        for (AppItem app : appList) {
            app.setSelected(false);
        }
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        int count = 0;
        for (AppItem app : appList) {
            if (app.isSelected()) {
                count++;
            }
        }
        return count;
    }
    
    public void toggleSelection(int position) {
        // position indexes the filtered list, matching what getAdapterPosition() gives the
        // listener; selection queries see the change because the same object sits in appList.
        AppItem app = appListFiltered.get(position);
        app.setSelected(!app.isSelected());
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(installer.xapk.xapkinstaller.AppResources.layout.item_app_maneger, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        AppItem app = appListFiltered.get(position);
        holder.bind(app);
    }

    @Override
    public int getItemCount() {
        return appListFiltered.size();
    }

    public void filter(String query) {
        appListFiltered.clear();
        // A null or empty query restores every item from appList in its original order.
        if (query == null || query.isEmpty()) {
            appListFiltered.addAll(appList);
        } else {
            // Only the query is trimmed and lowercased: a query of "  " trims to "" and then
            // matches every name, while "Map " becomes "map" and matches "Road Mapper".
            String lowerCaseQuery = query.toLowerCase().trim();
            for (AppItem app : appList) {
                // Matching is a substring test on the app name only; package names are not
                // searched.
                if (app.getName().toLowerCase().contains(lowerCaseQuery)) {
                    appListFiltered.add(app);
                }
            }
        }
        notifyDataSetChanged();
    }
    
    public AppItem getItem(int position) {
        return appListFiltered.get(position);
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView appIcon;
        TextView appName, appPackage, appInfo;
        ImageButton menuButton;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            appIcon = itemView.findViewById(installer.xapk.xapkinstaller.AppResources.id.app_icon);
            appName = itemView.findViewById(installer.xapk.xapkinstaller.AppResources.id.app_name);
            appPackage = itemView.findViewById(installer.xapk.xapkinstaller.AppResources.id.app_package);
            appInfo = itemView.findViewById(installer.xapk.xapkinstaller.AppResources.id.app_info);
            menuButton = itemView.findViewById(installer.xapk.xapkinstaller.AppResources.id.menu_button);

            // The position is looked up when the click happens rather than captured at bind time,
            // so it stays the current index into appListFiltered after filtering.
            itemView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onAppClick(getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(v -> {
                if (listener != null) {
                    listener.onAppLongClick(getAdapterPosition());
                }
                // Returning true consumes the long press so the normal click does not also fire.
                return true;
            });

            menuButton.setOnClickListener(v -> showPopupMenu(v));
        }

        private void showPopupMenu(View view) {
            PopupMenu popup = new PopupMenu(view.getContext(), view);
            popup.inflate(installer.xapk.xapkinstaller.AppResources.menu.app_item_menu);
            popup.setOnMenuItemClickListener(item -> {
                if (listener != null) {
                    listener.onAppMenuItemClick(getAdapterPosition(), item);
                }
                return true;
            });
            popup.show();
        }

        public void bind(AppItem app) {
            appName.setText(app.getName());
            appPackage.setText(app.getPackageName());
            appIcon.setImageDrawable(app.getIcon());
            
            String size = Formatter.formatFileSize(itemView.getContext(), app.getSize());
            // The install time is read as epoch milliseconds by Date and formatted in the device
            // locale as abbreviated month, two-digit day and four-digit year, with a new formatter
            // built for each bind.
            String installDate = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(new Date(app.getInstallDate()));
            appInfo.setText(String.format("%s \u2022 %s", size, installDate));

            // Both branches set the background because a recycled view keeps the colour from the
            // item it showed before.
            if (app.isSelected()) {
                itemView.setBackgroundColor(Color.LTGRAY);
            } else {
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
