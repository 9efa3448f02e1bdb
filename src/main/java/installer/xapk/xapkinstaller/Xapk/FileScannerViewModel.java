package installer.xapk.xapkinstaller.Xapk;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class FileScannerViewModel extends AndroidViewModel {

    private static final String TAG = "FileScannerViewModel";

    private final MutableLiveData<List<ApkItem>> apkFilesLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isLoadingLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> scanStatusLiveData = new MutableLiveData<>();

    /**
     * With a single thread, repeated startScan calls run one after another instead of in parallel.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * The scan thread and the main thread both filter and sort. The options below change, and the
     * list is sorted, only under this view model's lock, so a sort never sees them change.
     */
    private volatile List<ApkItem> allItems = new ArrayList<>();

    private boolean showXapk = false;
    private SortBy sortBy = SortBy.DATE;
    private boolean sortAscending = false;
    private boolean showApk = false;



    public FileScannerViewModel(@NonNull Application application) {
        super(application);
    }


    public LiveData<List<ApkItem>> getApkFiles() {
        return apkFilesLiveData;
    }

    public LiveData<String> getScanStatus() {
        return scanStatusLiveData;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // shutdownNow interrupts a running scan and drops any queued ones.
        executorService.shutdownNow();
    }

    // --- Filtering, Sorting, and Refreshing Logic ---

    public synchronized void setShowApk(boolean show) {
        this.showApk = show;
        filterSortAndPost();
    }

    public synchronized void setShowXapk(boolean show) {
        this.showXapk = show;
        filterSortAndPost();
    }

    public synchronized void setSortBy(SortBy sortBy, boolean sortAscending) {
        this.sortBy = sortBy;
        this.sortAscending = sortAscending;
        filterSortAndPost();
    }

    public LiveData<Boolean> isLoading() {
        return isLoadingLiveData;
    }

    private synchronized void filterSortAndPost() {
        List<ApkItem> filteredList = new ArrayList<>();
        for (ApkItem item : allItems) {
            // Both flags start false, so the list stays empty until setShowApk or setShowXapk
            // turns a type on.
            boolean typeMatch = ("APK".equals(item.fileType) && showApk) || ("XAPK".equals(item.fileType) && showXapk);
            if (typeMatch) {
                filteredList.add(item);
            }
        }
        sortList(filteredList);
        apkFilesLiveData.postValue(filteredList);
    }

    public void startScan() {
        // setValue must run on the main thread, so startScan must be called from it.
        isLoadingLiveData.setValue(true);
        scanStatusLiveData.setValue("Scanning for APK and XAPK files...");

        executorService.execute(() -> {
            List<File> files = findApkAndXapkFilesTargeted();
            List<ApkItem> result = new ArrayList<>();
            PackageManager pm = getApplication().getPackageManager();

            // Progress tracking
            int totalFiles = files.size();
            int processedFiles = 0;

            for (File file : files) {
                processedFiles++;
                // The integer cast truncates, so 3 of 8 gives 37%. There is no division by zero
                // because the loop only runs when totalFiles is at least 1.
                scanStatusLiveData.postValue("Processing file " + processedFiles + " of " + totalFiles + " (" + (int) (((float) processedFiles / totalFiles) * 100) + "%)");

                String lowerName = file.getName().toLowerCase();
                if (lowerName.endsWith(".apk")) {
                    try {
                        PackageInfo pi = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                        if (pi != null) {
                            // Pointing sourceDir and publicSourceDir at the archive lets loadLabel
                            // and loadIcon read resources from an APK that is not installed.
                            pi.applicationInfo.sourceDir = file.getAbsolutePath();
                            pi.applicationInfo.publicSourceDir = file.getAbsolutePath();

                            String appName = pi.applicationInfo.loadLabel(pm).toString();
                            String packageName = pi.packageName;
                            String version = pi.versionName;
                            // getLongVersionCode needs API 28. Older devices only have the int
                            // versionCode.
                            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
                            Drawable icon = pi.applicationInfo.loadIcon(pm);

                            result.add(new ApkItem(appName, packageName, version, versionCode, icon, file, "APK", file.length()));
                        }
                    } catch (Exception e) {
                        // APK files that cannot be parsed are skipped
                    }
                } else if (lowerName.endsWith(".xapk")) {
                    ApkItem item = parseXapkFile(file, pm);
                    if (item != null) {
                        result.add(item);
                    }
                }
            }
            // The install status is read here too, so sorting by it does not depend on which rows
            // the list has bound.
            for (ApkItem item : result) {
                try { PackageInfo p = pm.getPackageInfo(item.packageName, 0); item.setInstallationInfo(true, p.versionName, p.firstInstallTime); }
                catch (PackageManager.NameNotFoundException e) { }
            }
            // The whole list is replaced at once, so later filter or sort changes work on the
            // latest scan.
            allItems = result;
            scanStatusLiveData.postValue("Scan completed. Found " + result.size() + " files.");
            // This runs on the executor thread, which is why filterSortAndPost uses postValue and
            // not setValue.
            filterSortAndPost();

            isLoadingLiveData.postValue(false);

        });
    }

    /**
     * Extracts the .apk from an .xapk to a cache directory, parses it with PackageManager,
     * and then cleans up the extracted files.
     *
     * @param xapkFile The source .xapk file.
     * @param pm       The application's PackageManager.
     * @return An ApkItem with the parsed data, or null if parsing fails.
     */
    private ApkItem parseXapkFile(File xapkFile, PackageManager pm) {
        // The cache folder name comes from the file name's hash, so a rescan of the same file
        // reuses the folder, which is cleared before extracting.
        File tempDir = new File(getApplication().getCacheDir(), "xapk_scan_" + xapkFile.getName().hashCode());
        try (ZipFile zipFile = new ZipFile(xapkFile)) {
            String mainApkRelativePath = findMainApkInXapk(zipFile);

            if (mainApkRelativePath == null) {
                return null;
            }

            // Clean up any previous attempt before extracting
            if (tempDir.exists()) deleteRecursive(tempDir);
            tempDir.mkdirs();

            // Extract ONLY the main APK file. It keeps its folder path inside the archive.
            zipFile.extractFile(mainApkRelativePath, tempDir.getAbsolutePath());
            File mainApkFile = new File(tempDir, mainApkRelativePath);

            // If the extracted file is not at this path, no item is returned.
            if (mainApkFile.exists()) {
                // Use the same method as the APK parser
                PackageInfo pi = pm.getPackageArchiveInfo(mainApkFile.getAbsolutePath(), 0);
                if (pi != null) {
                    pi.applicationInfo.sourceDir = mainApkFile.getAbsolutePath();
                    pi.applicationInfo.publicSourceDir = mainApkFile.getAbsolutePath();

                    String appName = pi.applicationInfo.loadLabel(pm).toString();
                    String packageName = pi.packageName;
                    String version = pi.versionName;
                    long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
                    Drawable icon = pi.applicationInfo.loadIcon(pm);

                    // The item points at the .xapk, not the extracted APK, because the temp folder
                    // is deleted in the finally block. The size is the whole .xapk.
                    return new ApkItem(appName, packageName, version, versionCode, icon, xapkFile, "XAPK", xapkFile.length());
                }
            }
        } catch (Exception e) {
            // XAPK files that cannot be parsed are skipped
        } finally {
            // Ensure cleanup happens even if parsing fails
            if (tempDir.exists()) deleteRecursive(tempDir);
        }
        return null;
    }

    /**
     * Finds the most likely main APK inside the XAPK zip file:
     * the largest .apk entry that is not a "config." split.
     *
     * @param zipFile The XAPK file opened as a ZipFile.
     * @return The relative path of the main APK file within the zip, or null if none is found.
     */
    private String findMainApkInXapk(ZipFile zipFile) throws Exception {
        String mainApkPath = null;
        // Starting at -1 lets a zero-byte entry still be chosen.
        long maxSize = -1;

        for (FileHeader header : zipFile.getFileHeaders()) {
            String fileName = header.getFileName();
            // Only look for files ending in ".apk"
            if (!header.isDirectory() && fileName.toLowerCase().endsWith(".apk") && !fileName.contains("config.")) {
                // With strict greater-than, the first of several equal-sized entries wins.
                if (header.getUncompressedSize() > maxSize) {
                    maxSize = header.getUncompressedSize();
                    mainApkPath = fileName;
                }
            }
        }
        return mainApkPath;
    }

    /** Helper to recursively delete a directory. */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // listFiles returns null on an I/O or permission failure. The folder is then just
            // attempted for deletion.
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // Children are removed first because a non-empty folder cannot be deleted.
        fileOrDirectory.delete();
    }


    private List<File> findApkAndXapkFilesTargeted() {
        // A set keeps a file found through two overlapping roots from being processed twice.
        Set<File> resultSet = new HashSet<>();
        List<File> scanRoots = getScanDirectories();

        // Start scanning only from the curated list of roots.
        for (File root : scanRoots) {
            scanDirectory(root, resultSet);
        }
        return new ArrayList<>(resultSet);
    }

    private List<File> getScanDirectories() {
        List<File> dirs = new ArrayList<>();

        // 1. Add the most common public directories.
        dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        dirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS));

        // 2. Add the root of the primary external storage.
        dirs.add(Environment.getExternalStorageDirectory());

        // 3. Find the mounted storage volumes from the app's external files directories.
        // This covers both internal and external (SD card) storage.
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(getApplication(), null);
        for (File externalFilesDir : externalFilesDirs) {
            if (externalFilesDir != null) {
                // The path is typically like: /storage/XXXX-XXXX/Android/data/com.your.package/files
                String path = externalFilesDir.getAbsolutePath();
                int androidDataIndex = path.indexOf("/Android/data");
                // Requiring an index above 0 keeps a non-empty prefix. For example,
                // /storage/emulated/0/Android/data/x/files gives /storage/emulated/0.
                if (androidDataIndex > 0) {
                    String mountRoot = path.substring(0, androidDataIndex);
                    File mountRootDir = new File(mountRoot);
                    // Add both the Downloads folder and the volume root itself.
                    dirs.add(new File(mountRootDir, Environment.DIRECTORY_DOWNLOADS));
                    dirs.add(mountRootDir);
                }
            }
        }

        // Remove duplicates to avoid scanning the same directory twice
        return new ArrayList<>(new HashSet<>(dirs));
    }

    /**
     * Scans the direct contents of a directory (not its subdirectories) for .apk and .xapk files.
     *
     * @param directory The directory to scan.
     * @param resultSet The set to add found files to.
     */
    private void scanDirectory(File directory, Set<File> resultSet) {
        // Only files directly inside the folder are checked. Missing volumes arrive as null or
        // non-existent and are skipped.
        if (directory == null || !directory.exists() || !directory.isDirectory()) return;

        File[] files = directory.listFiles();
        // listFiles returns null when the folder cannot be read.
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    String lowerName = file.getName().toLowerCase();
                    if (lowerName.endsWith(".apk") || lowerName.endsWith(".xapk")) {
                        resultSet.add(file);
                    }
                }
            }
        }
    }

    /**
     * A lower number sorts first when ascending, so updates come before uninstalled and installed
     * apps.
     */
    private int getInstallStatusPriority(ApkItem item) {
        // Update available (0), Not installed (1), Installed (2)
        if (item.needsUpdate()) return 0;
        if (!item.isInstalled) return 1;
        return 2;
    }

    private void sortList(List<ApkItem> list) {
        Collections.sort(list, (o1, o2) -> {
            int result = 0;
            switch (sortBy) {
                case NAME:
                    result = o1.appName.compareToIgnoreCase(o2.appName);
                    break;
                case SIZE:
                    result = Long.compare(o1.size, o2.size);
                    break;
                case DATE:
                    result = Long.compare(o1.file.lastModified(), o2.file.lastModified());
                    break;
                case TYPE:
                    result = o1.fileType.compareTo(o2.fileType);
                    break;
                case STATUS:
                    int statusComp = Integer.compare(getInstallStatusPriority(o1), getInstallStatusPriority(o2));
                    if (statusComp != 0) {
                        result = statusComp;
                    } else {
                        // If status is same, sort by name as secondary criteria
                        result = o1.appName.compareToIgnoreCase(o2.appName);
                    }
                    break;
            }
            // Descending order negates the result. With the defaults, DATE descending, the newest
            // files come first.
            return sortAscending ? result : -result;
        });
    }

    public enum SortBy {
        NAME, SIZE, DATE, TYPE, STATUS
    }
}
