/*
 * Lists installed apps of one kind, system or non-system, as the subclass's isSystemApps picks,
 * and lets the user search, sort, act on one app, or select several for batch uninstall or APK
 * extraction. A single-thread executor builds the list and copies APK files, then posts results
 * back to the UI thread. There, appList, which is shared with the adapter, is refilled and later
 * sorted in place. Long-clicking starts an action mode, and while actionMode is set, taps toggle
 * selection instead of showing a toast. Banner ads show only for non-premium users when a remotely
 * fetched flag, cached in shared preferences, allows them; this is re-evaluated on create, resume,
 * search toggles and premium changes.
 */
package installer.xapk.xapkinstaller.appmanager;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import installer.xapk.xapkinstaller.Billing.PremiumManager;
import installer.xapk.xapkinstaller.AppResources;
import installer.xapk.xapkinstaller.ads.AdsUnits;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public abstract class BaseAppsFragment extends Fragment implements AppListAdapter.OnAppClickListener, PremiumManager.PremiumStatusListener {

    private static final String TAG = "BaseAppsFragment";

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private AppListAdapter adapter;
    private AdView adView;
    private FrameLayout adContainerView;
    private ProgressDialog extractDialog;
    /**
     * One worker thread, so the app-list load and any extractions run one at a time in submission
     * order; onDestroy shuts it down.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * The same instance is handed to the adapter in setupRecyclerView; the loader clears and
     * refills it and sortList reorders it in place, both on the UI thread.
     */
    private List<AppItem> appList = new ArrayList<>();

    private SearchView searchView;
    /**
     * Non-null only while selection mode is open: set on the first long click, cleared in
     * onDestroyActionMode.
     */
    private ActionMode actionMode;
    private ActionMode.Callback actionModeCallback;
    /**
     * True from search expand to collapse; while it is set, setupAds keeps the banner hidden and
     * sortList reapplies the query.
     */
    private boolean isSearchActive = false;

    private PremiumManager premiumManager;

    private static final String PREFS_NAME = "MyAppPrefs";
    private static final String ADS_ENABLED_KEY = "ads_enabled";
    private SharedPreferences sharedPreferences;

    private RequestQueue requestQueue;

    /**
     * Compared with each app's FLAG_SYSTEM bit in loadAppsInBackground to decide which apps this
     * fragment lists.
     */
    public abstract boolean isSystemApps();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(AppResources.layout.fragment_apps_list, container, false);
        recyclerView = view.findViewById(AppResources.id.app_list);
        progressBar = view.findViewById(AppResources.id.progress_bar);
        adContainerView = view.findViewById(AppResources.id.ad_view_container);

        // The adapter is created before loading begins; the worker's UI-thread callback relies on
        // it through adapter.updateList.
        setupRecyclerView();
        loadAppsInBackground();
        setupActionModeCallback();

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);

        premiumManager = PremiumManager.getInstance(requireContext());
        // Registered here and cleared in onDestroy, so status changes reach onPremiumStatusChanged
        // only while the fragment lives.
        premiumManager.setPremiumStatusListener(this);
        sharedPreferences = requireActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        requestQueue = Volley.newRequestQueue(requireContext());

        // The config is fetched again on every onResume, so a newly created fragment sends two
        // requests.
        fetchAdConfiguration();
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchAdConfiguration();
        updatePremiumUI();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(AppResources.menu.apps_options_menu, menu);
        MenuItem searchItem = menu.findItem(AppResources.id.action_search);
        searchView = (SearchView) searchItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.filter(newText);
                return true;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                isSearchActive = true;
                // The banner stays hidden for as long as search is expanded.
                if (adContainerView != null) adContainerView.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                isSearchActive = false;
                if (!premiumManager.isPremium() && shouldShowAds() && adContainerView != null) {
                    adContainerView.setVisibility(View.VISIBLE);
                }
                // Resets the adapter's filter with an empty query when search closes.
                adapter.filter("");
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == AppResources.id.action_sort_by_name) {
            // Ascending by lowercased label, so "alpha" sorts before "Beta" regardless of case.
            sortList(Comparator.comparing(o -> o.getName().toLowerCase()));
            return true;
        } else if (itemId == AppResources.id.action_sort_by_size) {
            // reversed() puts the largest APK first; the date sort below likewise puts the newest
            // install first.
            sortList(Comparator.comparingLong(AppItem::getSize).reversed());
            return true;
        } else if (itemId == AppResources.id.action_sort_by_date) {
            sortList(Comparator.comparingLong(AppItem::getInstallDate).reversed());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAppClick(int position) {
        // In selection mode a tap toggles the row; otherwise it only shows a toast.
        if (actionMode != null) {
            toggleSelection(position);
        } else {
            AppItem app = adapter.getItem(position);
            Toast.makeText(getContext(), app.getName() + " clicked", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAppLongClick(int position) {
        if (actionMode == null) {
            // Only the first long click starts the mode; later ones just toggle selection.
            actionMode = ((AppCompatActivity) requireActivity()).startSupportActionMode(actionModeCallback);
        }
        toggleSelection(position);
    }

    @Override
    public void onAppMenuItemClick(int position, MenuItem menuItem) {
        // Ignores positions outside 0 to getItemCount() - 1.
        if (position >= adapter.getItemCount() || position < 0) return;

        AppItem app = adapter.getItem(position);
        int itemId = menuItem.getItemId();

        if (itemId == AppResources.id.action_run_app) {
            runApp(app);
        } else if (itemId == AppResources.id.action_extract_single_apk) {
            extractSingleApk(app);
        } else if (itemId == AppResources.id.action_open_in_store) {
            openInPlayStore(app);
        } else if (itemId == AppResources.id.action_share_app) {
            shareApp(app);
        } else if (itemId == AppResources.id.action_uninstall_app) {
            uninstallApp(app);
        } else if (itemId == AppResources.id.action_copy_package_name) {
            copyPackageName(app);
        }
    }

    private void runApp(AppItem app) {
        PackageManager pm = requireContext().getPackageManager();
        // Null when the package declares no launchable activity, which leads to the toast below.
        Intent launchIntent = pm.getLaunchIntentForPackage(app.getPackageName());
        if (launchIntent != null) {
            startActivity(launchIntent);
        } else {
            Toast.makeText(getContext(), "This app cannot be launched.", Toast.LENGTH_SHORT).show();
        }
    }

    private void openInPlayStore(AppItem app) {
        try {
            // The market: scheme is tried first; when no activity handles it, the
            // ActivityNotFoundException falls back to the store's web page.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName())));
        }
    }

    private void extractSingleApk(AppItem app) {
        // Reuses the batch path with a one-element list, so a single extraction also gets the
        // dialog and result toast.
        batchExtractApk(Collections.singletonList(app));
    }

    private void shareApp(AppItem app) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String shareBody = "Check out this app: " + app.getName() + "\n\nhttps://play.google.com/store/apps/details?id=" + app.getPackageName();
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getName());
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    private void copyPackageName(AppItem app) {
        ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Package Name", app.getPackageName());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getContext(), "Package name copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    private void uninstallApp(AppItem app) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        // Hands the package: URI to the system uninstall screen; nothing here waits for or reads
        // the outcome.
        intent.setData(Uri.parse("package:" + app.getPackageName()));
        startActivity(intent);
    }

    private void loadAppsInBackground() {
        // The spinner shows and the list hides until the worker posts its result.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        executorService.execute(() -> {
            PackageManager pm = requireActivity().getPackageManager();
            List<ApplicationInfo> installedApplications = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            List<AppItem> matchingApps = new ArrayList<>();

            for (ApplicationInfo applicationInfo : installedApplications) {
                // Keeps an app only when its system flag matches isSystemApps(). An app with the
                // flag clear is listed by a fragment whose isSystemApps() returns false and
                // skipped by the other.
                boolean isSystem = (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (isSystemApps() == isSystem) {
                    try {
                        // A NameNotFoundException here drops that one app and the loop keeps
                        // going.
                        PackageInfo packageInfo = pm.getPackageInfo(applicationInfo.packageName, 0);
                        AppItem appItem = new AppItem();
                        appItem.setName(applicationInfo.loadLabel(pm).toString());
                        appItem.setPackageName(applicationInfo.packageName);
                        appItem.setIcon(applicationInfo.loadIcon(pm));
                        appItem.setVersionName(packageInfo.versionName);
                        appItem.setInstallDate(packageInfo.firstInstallTime);
                        // The size is just the length of the base APK file at sourceDir.
                        appItem.setSize(new File(applicationInfo.sourceDir).length());
                        matchingApps.add(appItem);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }

            // The initial order comes from AppItem's own natural ordering, before any menu sort.
            Collections.sort(matchingApps);

            // If the fragment was detached while loading, the result is discarded.
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // The shared list is refilled in place inside the UI-thread callback, so the
                    // worker never touches it; it is then passed to updateList.
                    appList.clear();
                    appList.addAll(matchingApps);
                    adapter.updateList(appList);
                });
            }
        });
    }

    private void setupRecyclerView() {
        adapter = new AppListAdapter(appList, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
    }

    private void setupActionModeCallback() {
        actionModeCallback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(AppResources.menu.apps_action_mode_menu, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false reports that the menu was not changed when the mode is
                // invalidated.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == AppResources.id.action_uninstall) {
                    batchUninstall(adapter.getSelectedApps());
                    // The selected apps are read before finish, which triggers onDestroyActionMode
                    // and clears actionMode and the selections.
                    mode.finish();
                    return true;
                } else if (itemId == AppResources.id.action_extract_apk) {
                    batchExtractApk(adapter.getSelectedApps());
                    mode.finish();
                    return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode = null;
                // Runs on every exit from selection mode, so no selection survives it.
                adapter.clearSelections();
            }
        };
    }

    /**
     * Shows a non-cancelable dialog, kept in extractDialog so onDestroyView can dismiss it, then
     * copies each app's base APK into Downloads/ExtractedAPKs on the worker thread. Each app is
     * looked up again by package name, and a failed lookup or copy is logged and skipped. The
     * result toast reports the success count: if three are selected and one fails, it reads "2
     * APKs extracted to Downloads/ExtractedAPKs", and if none are copied it reports failure.
     */
    private void batchExtractApk(List<AppItem> selectedApps) {
        ProgressDialog progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Extracting APKs...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        extractDialog = progressDialog;
        // Taken here: the worker may still run after the fragment has left its activity.
        PackageManager pm = requireContext().getPackageManager();

        executorService.execute(() -> {
            int successCount = 0;
            File downloadsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ExtractedAPKs");
            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs();
            }

            for (AppItem app : selectedApps) {
                try {
                    ApplicationInfo ai = pm.getApplicationInfo(app.getPackageName(), 0);
                    File sourceApk = new File(ai.sourceDir);
                    // Characters other than letters, digits, dot and hyphen become underscores, so
                    // "My App!" gives "My_App_".
                    String safeName = app.getName().replaceAll("[^a-zA-Z0-9.-]", "_");
                    // FileOutputStream truncates, so extracting the same name and version again
                    // overwrites the earlier copy.
                    File targetApk = new File(downloadsDir, safeName + "_" + app.getVersionName() + ".apk");

                    // Try-with-resources closes both channels even when the copy throws.
                    try (FileChannel source = new FileInputStream(sourceApk).getChannel();
                         FileChannel destination = new FileOutputStream(targetApk).getChannel()) {
                        source.transferTo(0, source.size(), destination);
                    }
                    successCount++;
                } catch (PackageManager.NameNotFoundException | IOException e) {
                    Log.e(TAG, "Failed to extract " + app.getName(), e);
                }
            }
            final String finalMessage = successCount > 0 ? successCount + " APKs extracted to Downloads/ExtractedAPKs" : "Failed to extract APKs.";
            // When the fragment is already gone, no toast is shown and isAdded() being false skips
            // this dismissal, leaving that to onDestroyView.
            if (isAdded() && getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), finalMessage, Toast.LENGTH_LONG).show();
                });
            }
        });
    }


    private void batchUninstall(List<AppItem> selectedApps) {
        // Starts one uninstall screen per selected app, in selection order.
        for (AppItem app : selectedApps) {
            uninstallApp(app);
        }
    }

    private void toggleSelection(int position) {
        adapter.toggleSelection(position);
        int count = adapter.getSelectedItemCount();
        // Deselecting the last row ends selection mode rather than leaving an empty one open.
        if (count == 0) {
            actionMode.finish();
        } else {
            actionMode.setTitle(count + " selected");
            // invalidate makes the mode run onPrepareActionMode again.
            actionMode.invalidate();
        }
    }

    private void sortList(Comparator<AppItem> comparator) {
        // Sorts the shared backing list in place, so the order lasts until the next load or sort.
        Collections.sort(appList, comparator);
        adapter.updateList(appList);
        // With search open, the current query is passed to the filter again after the update.
        if (isSearchActive) adapter.filter(searchView.getQuery().toString());
        Toast.makeText(getContext(), "List sorted", Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends a GET for a JSON object and caches its boolean ads_enabled in shared preferences,
     * which shouldShowAds reads later. Volley delivers both callbacks on the main thread. After a
     * good response the banner is set up or hidden according to premium status. A JSONException,
     * such as from a missing or non-boolean key, is only logged and leaves the cached flag
     * unchanged. On a network error, non-premium users still get setupAds, which then uses the
     * last cached value or the default true.
     */
    private void fetchAdConfiguration() {
        String adConfigUrl = "https://adconfig.example/apps/Xapk-Installer/ads1.json";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET, adConfigUrl, null,
                response -> {
                    try {
                        boolean remoteAdsEnabled = response.getBoolean("ads_enabled");
                        // apply() writes to disk asynchronously, but the in-memory value is
                        // visible to shouldShowAds at once.
                        sharedPreferences.edit().putBoolean(ADS_ENABLED_KEY, remoteAdsEnabled).apply();
                        Log.d(TAG, "Ads configuration updated. Ads remotely: " + (remoteAdsEnabled ? "ENABLED" : "DISABLED"));

                        if (premiumManager != null && !premiumManager.isPremium()) {
                            setupAds();
                        } else if (premiumManager != null && premiumManager.isPremium()) {
                            hideAds();
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "Error parsing ad configuration JSON: " + e.getMessage());
                    }
                },
                error -> {
                    Log.e(TAG, "Error fetching ad configuration: " + error.toString());
                    if (premiumManager != null && !premiumManager.isPremium()) {
                        setupAds();
                    }
                }
        );
        requestQueue.add(jsonObjectRequest);
    }

    private void setupAds() {
        // Both exits hide the banner; premium and the remote flag are rechecked here through
        // shouldShowAds.
        if (!isAdded() || !shouldShowAds()) {
            hideAds();
            return;
        }

        if (adContainerView == null) {
            return;
        }

        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                // Initialization is requested on every call, and its completion callback does
                // nothing.
                MobileAds.initialize(requireContext(), initializationStatus -> {
                });

                // The banner view is created once per fragment view and reused. Later calls only
                // reload it.
                if (adView == null) {
                    adView = new AdView(requireContext());
                    adView.setAdUnitId(AdsUnits.banner);
                    adView.setAdSize(AdSize.BANNER);
                    adContainerView.removeAllViews();
                    adContainerView.addView(adView);
                }

                // An open search keeps the banner hidden even while a new ad loads.
                if (!isSearchActive) {
                    adContainerView.setVisibility(View.VISIBLE);
                    adView.setVisibility(View.VISIBLE);
                } else {
                    adContainerView.setVisibility(View.GONE);
                    adView.setVisibility(View.GONE);
                }

                AdRequest adRequest = new AdRequest.Builder().build();
                // Each call loads a fresh ad into the single banner.
                adView.loadAd(adRequest);
            });
        }
    }

    private void hideAds() {
        // Views are only hidden, not destroyed, so a later setupAds reuses the same banner.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (adView != null) {
                    adView.setVisibility(View.GONE);
                }
                if (adContainerView != null) {
                    adContainerView.setVisibility(View.GONE);
                }
            });
        }
    }

    private boolean shouldShowAds() {
        // With no manager the answer is true, and premium users get false. Otherwise the cached
        // remote flag decides, defaulting to true before any successful fetch.
        if (premiumManager == null) {
            return true;
        }
        if (premiumManager.isPremium()) {
            return false;
        }
        boolean remoteAdsEnabled = sharedPreferences.getBoolean(ADS_ENABLED_KEY, true);
        Log.d(TAG, "User not premium. Ads remotely enabled: " + remoteAdsEnabled);
        return remoteAdsEnabled;
    }

    private void updatePremiumUI() {
        // Premium users get hideAds and others get setupAds, which can still hide the banner when
        // the remote flag is off.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                boolean isPremiumUser = premiumManager.isPremium();
                Log.d(TAG, "Updating UI for premium status: " + isPremiumUser);
                if (isPremiumUser) {
                    hideAds();
                } else {
                    setupAds();
                }
            });
        }
    }

    @Override
    public void onPremiumStatusChanged(boolean isPremium) {
        Log.d(TAG, "Premium status changed callback: isPremium=" + isPremium);
        // Each status change re-runs the same ad decision as onResume.
        updatePremiumUI();
    }

    @Override
    public void onDestroyView() {
        // The banner is destroyed together with the view hierarchy, so the next view gets a new
        // one. A running extraction's dialog goes too.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (extractDialog != null) extractDialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unregisters the premium listener, interrupts any running job and drops queued ones via
        // shutdownNow, and stops the request queue from dispatching.
        super.onDestroy();
        if (premiumManager != null) {
            premiumManager.setPremiumStatusListener(null);
        }
        executorService.shutdownNow();
        requestQueue.stop();
    }
}
