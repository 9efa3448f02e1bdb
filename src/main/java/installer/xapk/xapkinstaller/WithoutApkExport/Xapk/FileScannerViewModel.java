/*
 * Finds APK and XAPK files under external storage on a background thread and turns each into an
 * ApkItem, then publishes a filtered, sorted list through LiveData. startScan walks the directory
 * tree and reads package metadata from each file; for an XAPK it first extracts the main APK into
 * a cache folder. It then looks up install state, stores the result in allItems and calls
 * filterSortAndPost. setShowApk and setSortBy rerun the same filter and sort on allItems without
 * rescanning. Progress text and a loading flag are published alongside the list.
 */
package installer.xapk.xapkinstaller.WithoutApkExport.Xapk;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class FileScannerViewModel extends AndroidViewModel {
    private static final String TAG = "FileScannerViewModel";
    /**
     * Each post is a new filtered list, never allItems itself.
     */
    private final MutableLiveData<List<ApkItem>> apkFilesLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isLoadingLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> scanStatusLiveData = new MutableLiveData<>();

    /**
     * A single worker thread, so repeated startScan calls queue and run one after another.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public enum SortBy { NAME, SIZE, DATE, TYPE, STATUS }

    /**
     * Complete, unfiltered result of the last scan, replaced whole at its end; starts empty, so
     * filtering before any scan posts an empty list.
     */
    private List<ApkItem> allItems = new ArrayList<>();
    /**
     * While false only XAPK items are shown; APK items appear only when it is true.
     */
    private boolean showApk = false;
    private SortBy sortBy = SortBy.NAME;
    private boolean sortAscending = true;

    public FileScannerViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<ApkItem>> getApkFiles() { return apkFilesLiveData; }
    public LiveData<String> getScanStatus() { return scanStatusLiveData; }
    public LiveData<Boolean> isLoading() { return isLoadingLiveData; }

    @Override
    public void onCleared() {
        super.onCleared();
        // shutdown refuses further scan tasks but does not interrupt one already running, which
        // still finishes and posts its results.
        executorService.shutdown();
    }

    public void startScan() {
        // setValue must run on the main thread, so startScan is called from there; the worker uses
        // postValue for everything it publishes.
        isLoadingLiveData.setValue(true);
        scanStatusLiveData.setValue("Scanning for APK and XAPK files...");

        executorService.execute(() -> {
            File rootDir = Environment.getExternalStorageDirectory();
            List<File> filesToParse = findApkAndXapkFiles(rootDir);

            List<ApkItem> foundItems = new ArrayList<>();
            PackageManager pm = getApplication().getPackageManager();

            int totalFiles = filesToParse.size();
            int currentProgress = 0;

            for (File file : filesToParse) {
                currentProgress++;
                // The count is 1-based, e.g. "Processing 3/10 files..." while the third file is
                // handled.
                scanStatusLiveData.postValue("Processing " + currentProgress + "/" + totalFiles + " files...");

                String fileName = file.getName().toLowerCase();
                if (fileName.endsWith(".apk")) {
                    try {
                        PackageInfo packageInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                        if (packageInfo != null) {
                            // Pointing sourceDir and publicSourceDir at the archive lets loadLabel
                            // and loadIcon read the label and icon from that file.
                            packageInfo.applicationInfo.sourceDir = file.getAbsolutePath();
                            packageInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();

                            String appName = packageInfo.applicationInfo.loadLabel(pm).toString();
                            String packageName = packageInfo.packageName;
                            String versionName = packageInfo.versionName;
                            String versionCode = String.valueOf(packageInfo.versionCode);
                            Drawable icon = packageInfo.applicationInfo.loadIcon(pm);
                            long fileSize = file.length();
                            String formattedSize = formatFileSize(fileSize);

                            foundItems.add(new ApkItem(appName, packageName, versionName, versionCode, icon, file, "APK", fileSize, formattedSize));
                        }
                    } catch (Exception e) {
                        // Unparseable APK file; skip it
                    }
                } else if (fileName.endsWith(".xapk")) {
                    // Returns null for archives that fail to open or parse or that hold no main
                    // APK; those are left out of the list.
                    ApkItem xapkItem = parseXapkFile(file, pm);
                    if (xapkItem != null) foundItems.add(xapkItem);
                }
            }

            // The install status is read here too, so sorting by it does not depend on which rows
            // the list has bound.
            for (ApkItem item : foundItems) {
                // Items whose package is not installed keep the constructor defaults of false,
                // null and 0.
                try { PackageInfo p = pm.getPackageInfo(item.packageName, 0); item.setInstallationInfo(true, p.versionName, p.firstInstallTime); }
                catch (PackageManager.NameNotFoundException e) { }
            }
            // Assigned only after every item is built, so filtering never sees a partial scan.
            allItems = foundItems;
            scanStatusLiveData.postValue("Scan completed. Found " + foundItems.size() + " files.");
            filterSortAndPost();
            isLoadingLiveData.postValue(false);
        });
    }

    public void setShowApk(boolean showApk) {
        // Filters and sorts on the caller's thread using the current allItems and posts the
        // result.
        this.showApk = showApk;
        filterSortAndPost();
    }

    public void setSortBy(SortBy sortBy, boolean sortAscending) {
        this.sortBy = sortBy;
        this.sortAscending = sortAscending;
        filterSortAndPost();
    }

    private void filterSortAndPost() {
        List<ApkItem> filteredItems = new ArrayList<>();
        for (ApkItem item : allItems) {
            // Example: with showApk false, two XAPK and three APK items produce a posted list of
            // the two XAPK items.
            if ("XAPK".equals(item.fileType) || showApk) {
                filteredItems.add(item);
            }
        }
        sortList(filteredItems);
        apkFilesLiveData.postValue(filteredItems);
    }

    private void sortList(List<ApkItem> items) {
        // sortBy and sortAscending are read once, so a change from the main thread during a sort
        // on the scan thread cannot switch the order mid-sort. STATUS puts installed items
        // first when ascending and breaks ties by name. Descending negates every result, including
        // those ties. DATE reads lastModified from disk on each comparison.
        final SortBy sortBy = this.sortBy;
        final boolean sortAscending = this.sortAscending;
        // Collections.sort is stable, so items that compare equal keep their scan order.
        Collections.sort(items, new Comparator<ApkItem>() {
            @Override
            public int compare(ApkItem item1, ApkItem item2) {
                int result = 0;
                switch (sortBy) {
                    case NAME: result = item1.appName.compareToIgnoreCase(item2.appName); break;
                    case SIZE: result = Long.compare(item1.fileSize, item2.fileSize); break;
                    case DATE: result = Long.compare(item1.file.lastModified(), item2.file.lastModified()); break;
                    // Compares the type strings, so "APK" sorts before "XAPK" when ascending.
                    case TYPE: result = item1.fileType.compareTo(item2.fileType); break;
                    case STATUS:
                        if (item1.isInstalled && !item2.isInstalled) { result = -1; }
                        else if (!item1.isInstalled && item2.isInstalled) { result = 1; }
                        else { result = item1.appName.compareToIgnoreCase(item2.appName); }
                        break;
                }
                return sortAscending ? result : -result;
            }
        });
    }

    /**
     * Walks the tree depth-first and matches extensions ignoring case, so "Game.XAPK" is kept. A
     * directory whose listFiles returns null adds nothing.
     */
    private List<File> findApkAndXapkFiles(File directory) {
        List<File> files = new ArrayList<>();
        if (directory == null || !directory.exists() || !directory.isDirectory()) return files;
        File[] fileList = directory.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isDirectory()) files.addAll(findApkAndXapkFiles(file));
                else {
                    String name = file.getName().toLowerCase();
                    if (name.endsWith(".apk") || name.endsWith(".xapk")) files.add(file);
                }
            }
        }
        return files;
    }

    private ApkItem parseXapkFile(File xapkFile, PackageManager pm) {
        // The folder is named after the XAPK, cleared before extraction, and deleted in finally
        // whether parsing succeeds or fails.
        File tempDir = new File(getApplication().getCacheDir(), "xapk_scan_temp_" + xapkFile.getName());
        try (ZipFile zipFile = new ZipFile(xapkFile)) {
            String mainApkPath = findMainApkInXapk(zipFile);
            if (mainApkPath == null) return null;

            if (tempDir.exists()) deleteRecursive(tempDir);
            tempDir.mkdirs();

            // extractFile keeps the entry's folder path under tempDir, so the file is then found
            // by its base name instead of at a fixed location.
            zipFile.extractFile(mainApkPath, tempDir.getAbsolutePath());
            File extractedMainApk = findFileByName(tempDir, new File(mainApkPath).getName());
            if (extractedMainApk == null || !extractedMainApk.exists()) return null;

            PackageInfo packageInfo = pm.getPackageArchiveInfo(extractedMainApk.getAbsolutePath(), 0);
            if (packageInfo == null) return null;

            packageInfo.applicationInfo.sourceDir = extractedMainApk.getAbsolutePath();
            packageInfo.applicationInfo.publicSourceDir = extractedMainApk.getAbsolutePath();

            String appName = packageInfo.applicationInfo.loadLabel(pm).toString();
            String packageName = packageInfo.packageName;
            String versionName = packageInfo.versionName;
            String versionCode = String.valueOf(packageInfo.versionCode);
            Drawable icon = packageInfo.applicationInfo.loadIcon(pm);
            // The size shown is that of the whole XAPK, not of the extracted APK.
            long xapkSize = xapkFile.length();
            String formattedSize = formatFileSize(xapkSize);

            return new ApkItem(appName, packageName, versionName, versionCode, icon, xapkFile, "XAPK", xapkSize, formattedSize);
        } catch (Exception e) {
            // Any zip, extraction or parsing error gives null, the same as a missing main APK.
            return null;
        } finally {
            if (tempDir.exists()) deleteRecursive(tempDir);
        }
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory; failed deletions are ignored.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) for (File child : children) deleteRecursive(child);
        }
        fileOrDirectory.delete();
    }

    /**
     * Searches subfolders recursively and returns the first match in listing order, or null when
     * none matches.
     */
    private File findFileByName(File directory, String fileName) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        File result = findFileByName(file, fileName);
                        if (result != null) return result;
                    } else if (file.getName().equals(fileName)) return file;
                }
            }
        }
        return null;
    }

    // The largest .apk entry that is not a "config." split is taken as the main APK
    private String findMainApkInXapk(ZipFile zipFile) throws Exception {
        // Example: base.apk at 20 MB and config.arm64_v8a.apk at 30 MB gives base.apk, since any
        // path containing "config." is skipped however large. The strict greater-than keeps the
        // first entry on a tie; null comes back when no entry qualifies.
        String mainApkName = null;
        long largestSize = -1;
        for (FileHeader header : zipFile.getFileHeaders()) {
            String fileName = header.getFileName();
            if (!header.isDirectory() && fileName.toLowerCase().endsWith(".apk") && !fileName.contains("config.")) {
                if (header.getUncompressedSize() > largestSize) {
                    largestSize = header.getUncompressedSize();
                    mainApkName = fileName;
                }
            }
        }
        return mainApkName;
    }

    /**
     * The power of 1024 comes from the base-1024 log, and one decimal is kept. For example, 1536
     * gives group 1 and "1.5 KB", 5,000,000 gives group 2 and "4.8 MB", and 500 gives "500 B".
     * Zero or negative sizes return "0 B" before the log, which is undefined for them.
     */
    private String formatFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
