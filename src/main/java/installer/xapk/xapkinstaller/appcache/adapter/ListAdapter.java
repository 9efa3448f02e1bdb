/*
 * ListView adapter for ListApps that keeps its own copy of all apps and rebuilds displayedApps
 * from it. System apps are hidden unless enabled, names are matched case-insensitively against a
 * substring query, and the result is sorted by cache size or by name. Each public mutator stores
 * its settings, calls filterAndSort, then notifyDataSetChanged, so the view always reflects the
 * current filter, sort and system-app setting together. Rows show the icon, name and formatted
 * cache size, and dim system apps. A tap on the arrow goes to the listener if one was given, and
 * otherwise opens the system app details screen.
 */
package installer.xapk.xapkinstaller.appcache.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import installer.xapk.xapkinstaller.R;
import installer.xapk.xapkinstaller.appcache.model.ListApps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    /**
     * allApps holds the full set from setItems; getCount and getItem only ever see displayedApps,
     * which is rebuilt in place.
     */
    private List<ListApps> allApps = new ArrayList<>();
    private List<ListApps> displayedApps = new ArrayList<>();
    private boolean showSystemApps = false;
    /**
     * Always stored lowercased in the default locale; empty means no name filter.
     */
    private String currentFilterQuery = "";

    /**
     * When null, a tap on the arrow opens the app details settings page itself.
     */
    private AdActionListener adActionListener; 

    public enum SortBy {
        APP_NAME, CACHE_SIZE
    }
    private SortBy currentSortBy = SortBy.CACHE_SIZE;

    public interface AdActionListener {
        void onAppInfoArrowClicked(String packageName);
    }


    public ListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.adActionListener = null;
    }

    public ListAdapter(Context context, AdActionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.adActionListener = listener;
    }

    /**
     * The copy keeps later changes to the caller's list out of the adapter. Null input becomes an
     * empty list, and a null sort falls back to cache size; the system-app setting is kept as it
     * was.
     */
    public void setItems(List<ListApps> appsList, SortBy sortBy, String filterQuery) {
        this.allApps = new ArrayList<>(appsList != null ? appsList : Collections.emptyList());
        this.currentSortBy = (sortBy != null) ? sortBy : SortBy.CACHE_SIZE;
        this.currentFilterQuery = (filterQuery != null) ? filterQuery.toLowerCase(Locale.getDefault()) : "";
        filterAndSort();
        notifyDataSetChanged();
    }

    private void filterAndSort() {
        displayedApps.clear();
        for (ListApps app : allApps) {
            if (!showSystemApps && app.isSystemApp()) {
                continue;
            }
            // While a query is set, apps with a null name never match. Example: "Ma" is stored as
            // "ma" and matches both "Maps" and "Gmail".
            if (!currentFilterQuery.isEmpty()) {
                if (app.getApplicationName() == null ||
                    !app.getApplicationName().toLowerCase(Locale.getDefault()).contains(currentFilterQuery)) {
                    continue;
                }
            }
            displayedApps.add(app);
        }

        Comparator<ListApps> comparator = new Comparator<ListApps>() {
            @Override
            public int compare(ListApps app1, ListApps app2) {
                // Null entries sort last in both modes.
                if (app1 == null && app2 == null) return 0;
                if (app1 == null) return 1;
                if (app2 == null) return -1;

                switch (currentSortBy) {
                    case CACHE_SIZE:
                        // The arguments are swapped to sort in descending order, so a 5 MB cache
                        // comes before a 1 MB one.
                        return Long.compare(app2.getCacheSize(), app1.getCacheSize());
                    case APP_NAME:
                    default:
                        // Null names compare as empty strings, so they sort first by name.
                        String name1 = app1.getApplicationName() != null ? app1.getApplicationName() : "";
                        String name2 = app2.getApplicationName() != null ? app2.getApplicationName() : "";
                        return name1.compareToIgnoreCase(name2);
                }
            }
        };
        // Collections.sort is stable, so apps with equal keys keep their order from allApps.
        Collections.sort(displayedApps, comparator);
    }

    public void filter(String query) {
        this.currentFilterQuery = (query != null) ? query.toLowerCase(Locale.getDefault()) : "";
        filterAndSort();
        notifyDataSetChanged();
    }

    /**
     * This also replaces the query; passing null clears the name filter.
     */
    public void sort(SortBy sortBy, String query) {
        this.currentSortBy = (sortBy != null) ? sortBy : SortBy.CACHE_SIZE;
        this.currentFilterQuery = (query != null) ? query.toLowerCase(Locale.getDefault()) : "";
        filterAndSort();
        notifyDataSetChanged();
    }

    public void setShowSystemApps(boolean showSystemApps) {
        // Skips the rebuild and refresh when the value does not change.
        if (this.showSystemApps != showSystemApps) {
            this.showSystemApps = showSystemApps;
            filterAndSort();
            notifyDataSetChanged();
        }
    }

    public boolean isShowSystemApps() {
        return showSystemApps;
    }

    public void resetFilter() {
        filter("");
    }

    @Override
    public int getCount() {
        return displayedApps.size();
    }

    @Override
    public ListApps getItem(int position) {
        // An out-of-range position returns null instead of throwing.
        if (position < 0 || position >= displayedApps.size()) return null;
        return displayedApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        ListApps item = getItem(position);
        // Uses the package name's hash as the id, and falls back to the position when there is no
        // item or no package name.
        return (item != null && item.getPackageName() != null) ? item.getPackageName().hashCode() : position;
    }

    public static class ViewHolder {
        ImageView appIcon;
        TextView appName;
        TextView appCacheSize;
        ImageView appInfoArrow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates only when there is no recycled view, and caches the found views in the tag for
        // reuse.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.app_layout, parent, false);
            holder = new ViewHolder();
            holder.appIcon = convertView.findViewById(R.id.app_icon);
            holder.appName = convertView.findViewById(R.id.app_name);
            holder.appCacheSize = convertView.findViewById(R.id.app_size);
            // The arrow may be absent from the layout, which is why every use of it checks for
            // null.
            holder.appInfoArrow = convertView.findViewById(R.id.appinfo);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ListApps app = getItem(position);
        if (app != null) {
            holder.appIcon.setImageDrawable(app.getApplicationIcon());

            holder.appName.setText(app.getApplicationName());
            String cacheSizeText = Formatter.formatShortFileSize(context, app.getCacheSize());
            holder.appCacheSize.setText(cacheSizeText);

            // Both branches set alpha because a recycled row would otherwise keep the dimming of
            // the app it showed before.
            if (app.isSystemApp()) {
                holder.appName.setAlpha(0.7f);
                holder.appCacheSize.setAlpha(0.7f);
                if (holder.appInfoArrow != null) holder.appInfoArrow.setAlpha(0.7f);
            } else {
                holder.appName.setAlpha(1.0f);
                holder.appCacheSize.setAlpha(1.0f);
                if (holder.appInfoArrow != null) holder.appInfoArrow.setAlpha(1.0f);
            }

            if (holder.appInfoArrow != null) {
                // The click listener is replaced on each bind, so it always captures the app now
                // shown in this row.
                holder.appInfoArrow.setOnClickListener(v -> {
                    if (adActionListener != null) {
                        adActionListener.onAppInfoArrowClicked(app.getPackageName());
                    } else {
                        openApplicationDetailsDirectly(app.getPackageName());
                    }
                });
            }
        } else {
            // Clears the row so a recycled view does not keep showing another app's data.
            holder.appName.setText("Error");
            holder.appCacheSize.setText("");
            holder.appIcon.setImageDrawable(null);
            if (holder.appInfoArrow != null) holder.appInfoArrow.setOnClickListener(null);
        }
        return convertView;
    }

    private void openApplicationDetailsDirectly(String packageName) {
        // A null or empty package name is ignored, and any failure to start the settings screen is
        // swallowed.
        if (packageName == null || packageName.isEmpty()) return;
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", packageName, null));
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }
}
