/*
 * Runs a scan of installed applications on an AsyncTask and reports start, progress and a result
 * list to one registered listener. A client binds, gets the instance through
 * ServiceBinder.getService, sets the listener, then calls scanCache. The scanning flag stops a
 * second scan from starting until onPostExecute or onCancelled clears it. The scan keeps every
 * non-system app, plus only those system apps whose cache is above zero. It reads cache bytes from
 * StorageStatsManager on Android O and later, and stores the summed total in totalScannedCacheSize
 * only when the task ends.
 */
package installer.xapk.xapkinstaller.appcache;

import android.app.Service;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.widget.Toast;

import installer.xapk.xapkinstaller.appcache.model.ListApps;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BackgroundService extends Service {

    /**
     * Holds the total from the last scan that finished or was cancelled, so it reads 0 before any
     * scan ends and keeps the old value while a new scan runs.
     */
    public long getTotalScannedCacheSize() {
        return totalScannedCacheSize;
    }

    private static final String TAG = "FileCleanService";

    /**
     * One binder for the service's lifetime, so every bound client gets the same instance back.
     */
    private final BackgroundService.ServiceBinder binder = new BackgroundService.ServiceBinder();

    public interface OnActionListener {
        void scanStart(Context context);
        void scanProgressUpdate(Context context, int current, int total);
        void scanComplete(Context context, List<ListApps> apps);
    }

    /**
     * Only one listener is kept; setting another replaces it, and while it is null every scan
     * event is dropped.
     */
    private OnActionListener onActionListener;
    /**
     * Created in onCreate; showToast posts through it so a toast can be requested from the
     * background scan thread.
     */
    private Handler mainThreadHandler;

    private long totalScannedCacheSize = 0;
    /**
     * Set true by scanCache and back to false only in the task's onPostExecute or onCancelled.
     */
    private boolean scanning = false;

    public boolean isScanning() {
        return scanning;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class ServiceBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate this service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void scanCache() {
        // A second call while a scan runs is ignored, so two quick calls start only one task.
        if (!scanning) {
            scanning = true;
            new ScanTask().execute();
        }
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;
    }

    /**
     * Progress values are published in pairs (processed, total), and the result is the filtered
     * app list.
     */
    public class ScanTask extends AsyncTask<Void, Integer, List<ListApps>> {
        /**
         * Counts every package handled, including those skipped on error, so the last progress
         * always reaches the total when the loop is not cancelled.
         */
        private int appCount = 0;
        private long calculatedTotalCacheSize = 0;

        @Override
        public List<ListApps> doInBackground(Void... voids) {
            // Reset at the start so a reused total never carries over into this run.
            calculatedTotalCacheSize = 0L; 

            List<ListApps> tempListResult = new ArrayList<>();
            PackageManager pm = getPackageManager();
            List<ApplicationInfo> packages;
            try {
                packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            } catch (Exception e) {
                // If listing packages fails, no progress is published and onPostExecute receives
                // an empty list, which makes the stored total 0.
                return tempListResult; 
            }

            int totalApps = packages.size();
            // Sends 0 of N first, so the listener knows the total before any package is handled.
            publishProgress(0, totalApps); 

            StorageStatsManager statsManager = null;
            UUID storageUuid = null;

            // Below O, statsManager stays null and every cache size stays 0, so no system app
            // passes the filter further down.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                statsManager = (StorageStatsManager) getSystemService(Context.STORAGE_STATS_SERVICE);
                storageUuid = StorageManager.UUID_DEFAULT;
            }

            for (ApplicationInfo appInfo : packages) {
                // Checked once per package; after cancellation onCancelled runs instead of
                // onPostExecute, and scanComplete is never called.
                if (isCancelled()) {
                    break;
                }

                try {
                    String packageName = appInfo.packageName;
                    boolean isSystemAppFlag = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    String appName;
                    Drawable icon;
                    try {
                        appName = appInfo.loadLabel(pm).toString();
                        icon = appInfo.loadIcon(pm);
                    } catch (Exception e) {
                        // An app whose label or icon cannot be loaded is left out of the list but
                        // still counted as processed.
                        publishProgress(++appCount, totalApps);
                        continue;
                    }

                    long currentPackageCacheSize = 0L;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && statsManager != null) {
                         try {
                            // Stats are queried for the user this process runs as, on the default
                            // storage volume chosen above.
                            UserHandle processUser = android.os.Process.myUserHandle();
                            StorageStats storageStats = statsManager.queryStatsForPackage(storageUuid, packageName, processUser);
                            currentPackageCacheSize = storageStats.getCacheBytes();
                        } catch (SecurityException secEx) {
                            // no permission to read storage stats: cache size stays 0
                        } catch (PackageManager.NameNotFoundException nnfe) {
                        } catch (IllegalStateException illEx) {
                        } catch (Exception e) {
                        }
                    }

                    ListApps listAppItem = new ListApps(packageName, appName, icon, currentPackageCacheSize, isSystemAppFlag);

                    // Example: a user app with 0 bytes is still listed, while a system app with 0
                    // bytes is dropped; either way, only listed apps add to the total.
                    if (!isSystemAppFlag) {
                        tempListResult.add(listAppItem);
                        calculatedTotalCacheSize += currentPackageCacheSize;
                    } else {
                        if (currentPackageCacheSize > 0) {
                            tempListResult.add(listAppItem);
                            calculatedTotalCacheSize += currentPackageCacheSize;
                        }
                    }
                    publishProgress(++appCount, totalApps);

                } catch (Exception e) {
                    // Any other failure for one package still advances the progress count.
                    publishProgress(++appCount, totalApps);
                }
            }
            return tempListResult;
        }

        @Override
        public void onPreExecute() {
            if (getOnActionListener(BackgroundService.this) != null) {
                getOnActionListener(BackgroundService.this).scanStart(BackgroundService.this);
            }
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            if (getOnActionListener(BackgroundService.this) != null) {
                getOnActionListener(BackgroundService.this).scanProgressUpdate(BackgroundService.this, values[0], values[1]);
            }
        }

        @Override
        public void onPostExecute(List<ListApps> apps) {
            // The total and the flag are updated before scanComplete, so the listener sees the new
            // total and can start another scan from its callback.
            setTotalScannedCacheSize(BackgroundService.this, calculatedTotalCacheSize);
            setScanning(BackgroundService.this, false);
            if (getOnActionListener(BackgroundService.this) != null) {
                getOnActionListener(BackgroundService.this).scanComplete(BackgroundService.this, apps);
            }
        }

        @Override
        public void onCancelled(List<ListApps> apps) {
             // On cancel, the total covers only the packages handled so far, and the listener gets
             // no completion call.
             super.onCancelled(apps);
             setTotalScannedCacheSize(BackgroundService.this, calculatedTotalCacheSize);
             setScanning(BackgroundService.this, false);
        }
    }

    /**
     * These static accessors let the inner task read and write the outer service's private state
     * through an explicit instance.
     */
    public static BackgroundService.OnActionListener getOnActionListener (BackgroundService service) {
        return service.onActionListener;
    }

    public static void setScanning (BackgroundService service, boolean scanning) {
        service.scanning = scanning;
    }

    public static void setTotalScannedCacheSize (BackgroundService service, long totalScannedCacheSize) {
        service.totalScannedCacheSize = totalScannedCacheSize;
    }

    private void showToast(String message) {
        // The toast is posted to the main looper so it works whichever thread calls this method.
        mainThreadHandler.post(() -> Toast.makeText(BackgroundService.this, message, Toast.LENGTH_SHORT).show());
    }
}
