/*
 * Order matters across the lifecycle. onCreate restores the sort order and the system-app setting
 * from default preferences, and onViewCreated binds the service. onServiceConnected registers for
 * scan callbacks and scans only once usage access is granted; otherwise it sends the user to that
 * setting. Scan callbacks drive the progress bar, the list and the total cache header. Cleaning
 * walks cleanQueue: clean fills it, cleanNext opens the details screen of the app at the head and
 * starts the service on it, and each completion or error callback drops the head and calls
 * cleanNext until the queue is empty.
 */
package installer.xapk.xapkinstaller.appcache;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import installer.xapk.xapkinstaller.R;
import installer.xapk.xapkinstaller.appcache.adapter.ListAdapter;
import installer.xapk.xapkinstaller.appcache.auto.CacheCleanerAccessibilityService;
import installer.xapk.xapkinstaller.appcache.model.ListApps;

import java.util.ArrayList;
import java.util.List;

/**
 * The controller main_cache holds. It binds BackgroundService and scans while its view exists,
 * lists the result through ListAdapter, and hands the listed apps with cache to the accessibility
 * service one at a time, each on its own details screen.
 */
public class MainFragment extends Fragment implements ServiceConnection,
        BackgroundService.OnActionListener, CacheCleanerAccessibilityService.OnCacheCleanListener {

    /**
     * Null before the binding connects, after a disconnect and once the view is gone, so each use
     * checks it.
     */
    private BackgroundService service;
    private ListAdapter adapter;
    private SharedPreferences prefs;
    private ListAdapter.SortBy sortBy;
    /**
     * Kept so that a re-sort or a fresh scan applies the current search text again.
     */
    private String query = "";
    /**
     * Its first element is the app being cleaned; the clean callbacks remove index 0.
     */
    private final List<ListApps> cleanQueue = new ArrayList<>();
    private View progressBarLayout;
    private TextView progressBarText;
    private TextView cacheSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // The stored value is a name written from sortBy.name(); valueOf throws on any string that
        // names no SortBy constant.
        sortBy = ListAdapter.SortBy.valueOf(prefs.getString(getString(R.string.sort_by_key), ListAdapter.SortBy.CACHE_SIZE.name()));
        // Without a listener of its own, the adapter's arrow opens the app's details screen.
        adapter = new ListAdapter(requireActivity());
        adapter.setShowSystemApps(prefs.getBoolean(getString(R.string.show_system_apps_key), false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_fragment, container, false);
        progressBarLayout = view.findViewById(R.id.progressBarLayout);
        progressBarText = view.findViewById(R.id.progressBarText);
        cacheSize = view.findViewById(R.id.cacheSize);
        ((ListView) view.findViewById(android.R.id.list)).setAdapter(adapter);
        view.findViewById(R.id.clean_button).setOnClickListener(v -> clean());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound when the view exists and unbound in onDestroyView, so scan callbacks arrive only
        // while the views they update are present.
        requireContext().bindService(new Intent(requireContext(), BackgroundService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroyView() {
        // The listener is cleared before the reference is dropped, so a scan still running cannot
        // call into destroyed views.
        if (service != null) service.setOnActionListener(null);
        service = null;
        requireContext().unbindService(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The clean listener is set through a static method and is not cleared with the view, so
        // it is cleared only when the fragment itself goes.
        CacheCleanerAccessibilityService.setCleanListener(null);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds only if BackgroundService's onBind returns its ServiceBinder.
        service = ((BackgroundService.ServiceBinder) binder).getService();
        service.setOnActionListener(this);
        // Other apps' cache sizes are readable only with usage access; onResume scans on return.
        AppOpsManager appOps = requireContext().getSystemService(AppOpsManager.class);
        if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), requireContext().getPackageName()) != AppOpsManager.MODE_ALLOWED) {
            Toast.makeText(requireContext(), R.string.cache_usage_access_toast, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            return;
        }
        service.scanCache();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the return from the usage access settings and from cleaning; before the binding
        // connects, service is null and nothing scans.
        if (service != null) service.scanCache();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @Override
    public void scanStart(Context context) {
        progressBarText.setText(R.string.scanning);
        progressBarLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void scanProgressUpdate(Context context, int current, int total) {
        progressBarText.setText(getString(R.string.scanning_m_of_n, current, total));
    }

    @Override
    public void scanComplete(Context context, List<ListApps> apps) {
        // The new list is sorted and filtered with the current order and search text.
        adapter.setItems(apps, sortBy, query);
        // The cast requires the callback's context to be the BackgroundService, which holds the
        // total of the last scan.
        long total = ((BackgroundService) context).getTotalScannedCacheSize();
        cacheSize.setText(getString(R.string.apps_list_header_cache, Formatter.formatShortFileSize(context, total)));
        progressBarLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.action_bar, menu);
        // Checks the item for the current sort order and mirrors the adapter's system-app setting.
        menu.findItem(sortBy == ListAdapter.SortBy.APP_NAME ? R.id.action_sort_by_app_name : R.id.action_sort_by_cache_size).setChecked(true);
        menu.findItem(R.id.action_show_system_apps).setChecked(adapter.isShowSystemApps());
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Submitting is handled the same as typing, so the list filters either way.
                return onQueryTextChange(text);
            }

            @Override
            public boolean onQueryTextChange(String text) {
                query = text;
                adapter.filter(text);
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sort_by_cache_size || id == R.id.action_sort_by_app_name) {
            // For example, picking app name stores "APP_NAME" and re-sorts the listed items
            // without a new scan.
            sortBy = id == R.id.action_sort_by_app_name ? ListAdapter.SortBy.APP_NAME : ListAdapter.SortBy.CACHE_SIZE;
            prefs.edit().putString(getString(R.string.sort_by_key), sortBy.name()).apply();
            item.setChecked(true);
            adapter.sort(sortBy, query);
        } else if (id == R.id.action_show_system_apps) {
            // The item is toggled by hand, then its new state is saved and passed to the adapter.
            item.setChecked(!item.isChecked());
            prefs.edit().putBoolean(getString(R.string.show_system_apps_key), item.isChecked()).apply();
            adapter.setShowSystemApps(item.isChecked());
        } else if (id == R.id.action_rescan) {
            if (service != null) service.scanCache();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void clean() {
        // Cleaning depends on the accessibility service; without it the user is sent to enable it
        // and nothing is queued.
        if (!CacheCleanerAccessibilityService.isServiceRunning()) {
            Toast.makeText(requireContext(), R.string.cache_clean_limitation_toast, Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            return;
        }
        cleanQueue.clear();
        // Only the adapter's current items are queued, those with a cache size above zero, in list
        // order.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getCacheSize() > 0) cleanQueue.add(adapter.getItem(i));
        }
        if (cleanQueue.isEmpty()) {
            Toast.makeText(requireContext(), R.string.cache_already_cleared, Toast.LENGTH_SHORT).show();
            return;
        }
        // The listener is set before the first app starts, so that app's result is not missed.
        CacheCleanerAccessibilityService.setCleanListener(this);
        cleanNext();
    }

    /**
     * The service works on the screen in front, so each app's details screen is opened first.
     * When the queue is empty, this screen comes back to the front and scans again.
     */
    private void cleanNext() {
        if (cleanQueue.isEmpty()) {
            // CLEAR_TOP with SINGLE_TOP brings the existing MainActivity back over the details
            // screens opened during cleaning instead of starting a new one.
            startActivity(new Intent(requireContext(), MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            if (service != null) service.scanCache();
            return;
        }
        // The head stays in the queue until a callback removes it.
        String packageName = cleanQueue.get(0).getPackageName();
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)));
        CacheCleanerAccessibilityService.startCleaningForPackage(packageName);
    }

    @Override
    public void onCacheCleanComplete(String packageName, boolean success) {
        // The element removed here is the head, the app just cleaned; the toast names it whether
        // or not success is set.
        Toast.makeText(requireContext(), getString(R.string.cache_deleted, cleanQueue.remove(0).getApplicationName()), Toast.LENGTH_SHORT).show();
        cleanNext();
    }

    @Override
    public void onCacheCleanError(String packageName, String error) {
        // A failure also drops the head and moves on, so one app cannot stall the rest of the
        // queue.
        cleanQueue.remove(0);
        Toast.makeText(requireContext(), packageName + ": " + error, Toast.LENGTH_SHORT).show();
        cleanNext();
    }
}
