/*
 * Scans all of external storage for .apk and .xapk files on a background thread and publishes them
 * as ApkItem rows through LiveData. startScan sets the loading flag on the calling thread, then
 * one worker walks the directory tree, reads each plain APK's manifest directly and, for an XAPK,
 * extracts its largest APK entry into a cache folder to read it. A file that fails to parse is
 * left out, and the list and loading=false are posted at the end.
 */
package installer.xapk.xapkinstaller.appmanager.xapk;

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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class FileScannerViewModel extends AndroidViewModel {

    private static final String TAG = "FileScannerViewModel";
    private final MutableLiveData<List<ApkItem>> apkFilesLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> isLoadingLiveData = new MutableLiveData<>();
    /**
     * One worker thread, so repeated startScan calls queue up and run one after another rather
     * than in parallel.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public FileScannerViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<ApkItem>> getApkFiles() {
        return apkFilesLiveData;
    }

    public LiveData<Boolean> isLoading() {
        return isLoadingLiveData;
    }

    /**
     * Must be called on the main thread, since setValue is used here; the worker later uses
     * postValue.
     */
    public void startScan() {
        isLoadingLiveData.setValue(true);
        executorService.execute(() -> {
            File externalStorage = Environment.getExternalStorageDirectory();
            List<File> foundFiles = findApkAndXapkFiles(externalStorage);
            List<ApkItem> apkItems = new ArrayList<>();
            PackageManager pm = getApplication().getPackageManager();

            for (File file : foundFiles) {
                String fileName = file.getName().toLowerCase();
                if (fileName.endsWith(".apk")) {
                    try {
                        // A file the package manager can't parse gives null and is skipped; any
                        // exception also skips just that file.
                        PackageInfo info = pm.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                        if (info != null) {
                            // Both paths point at the scanned file so the label and icon below are
                            // read from it.
                            info.applicationInfo.sourceDir = file.getAbsolutePath();
                            info.applicationInfo.publicSourceDir = file.getAbsolutePath();
                            String appName = info.applicationInfo.loadLabel(pm).toString();
                            String packageName = info.packageName;
                            String version = info.versionName;
                            Drawable icon = info.applicationInfo.loadIcon(pm);
                            apkItems.add(new ApkItem(appName, packageName, version, icon, file, "APK"));
                        }
                    } catch (Exception e) {
                    }
                } else if (fileName.endsWith(".xapk")) {
                    ApkItem xapkItem = parseXapkFile(file, pm);
                    if (xapkItem != null) {
                        apkItems.add(xapkItem);
                    }
                }
            }
            // The list is posted before the flag, so observers receive results before loading
            // turns false.
            apkFilesLiveData.postValue(apkItems);
            isLoadingLiveData.postValue(false);
        });
    }

    /**
     * Depth-first walk returning matches in listing order; a missing or non-directory root yields
     * an empty list, and a folder whose listFiles returns null is skipped.
     */
    private List<File> findApkAndXapkFiles(File dir) {
        List<File> files = new ArrayList<>();
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return files;
        }

        File[] fileList = dir.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (file.isDirectory()) {
                    files.addAll(findApkAndXapkFiles(file));
                } else {
                    String name = file.getName().toLowerCase();
                    if (name.endsWith(".apk") || name.endsWith(".xapk")) {
                        files.add(file);
                    }
                }
            }
        }
        return files;
    }

    private ApkItem parseXapkFile(File xapkFile, PackageManager pm) {
        // XAPKs with the same name in different folders share this directory name; files are
        // parsed one at a time on the worker and the directory is cleared before extracting and
        // again in finally.
        File tempExtractionDir = new File(getApplication().getCacheDir(), "xapk_scan_temp_" + xapkFile.getName());
        try (ZipFile zipFile = new ZipFile(xapkFile)) {
            String mainApkName = findMainApkInXapk(zipFile);

            if (mainApkName == null) return null;

            if (tempExtractionDir.exists()) deleteRecursive(tempExtractionDir);
            tempExtractionDir.mkdirs();

            // Extraction keeps the entry's folder path under the temp directory, which is why the
            // APK is then searched for by base name, e.g. entry "apks/base.apk" is found as
            // "base.apk".
            zipFile.extractFile(mainApkName, tempExtractionDir.getAbsolutePath());

            File mainApk = findFileByName(tempExtractionDir, new File(mainApkName).getName());

            if (mainApk != null && mainApk.exists()) {
                PackageInfo info = pm.getPackageArchiveInfo(mainApk.getAbsolutePath(), 0);
                if (info != null) {
                    // Set the source directory so the system can find the resources.
                    info.applicationInfo.sourceDir = mainApk.getAbsolutePath();
                    info.applicationInfo.publicSourceDir = mainApk.getAbsolutePath();

                    String appName = info.applicationInfo.loadLabel(pm).toString();
                    String packageName = info.packageName;
                    String version = info.versionName;
                    Drawable icon = info.applicationInfo.loadIcon(pm);
                    // The item keeps the original XAPK file, not the extracted APK
                    return new ApkItem(appName, packageName, version, icon, xapkFile, "XAPK");
                }
            }
        } catch (Exception e) {
        } finally {
            // Runs on every exit, including the successful return, so no extracted APK stays in
            // the cache.
            if (tempExtractionDir.exists()) deleteRecursive(tempExtractionDir);
        }
        return null;
    }

    /**
     * Picks the .apk entry with the largest uncompressed size as the main one: with base.apk (30
     * MB) and config.en.apk (1 MB) it returns base.apk. The strict comparison keeps the first
     * entry on a tie, and no .apk entry gives null.
     */
    private String findMainApkInXapk(ZipFile xapkFile) throws Exception {
        String mainApkEntry = null;
        long largestSize = -1;
        List<FileHeader> fileHeaders = xapkFile.getFileHeaders();
        for (FileHeader header : fileHeaders) {
            String entryName = header.getFileName();
            if (!header.isDirectory() && entryName.toLowerCase().endsWith(".apk")) {
                if (header.getUncompressedSize() > largestSize) {
                    largestSize = header.getUncompressedSize();
                    mainApkEntry = entryName;
                }
            }
        }
        return mainApkEntry;
    }

    /**
     * Depth-first search returning the first file with that exact name, or null.
     */
    private File findFileByName(File dir, String name) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.isDirectory()) {
                        if (file.getName().equals(name)) return file;
                    } else {
                        File found = findFileByName(file, name);
                        if (found != null) return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Children go first because File.delete fails on a non-empty directory; delete results are not
     * checked.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // shutdown lets a running scan finish but rejects new tasks.
        executorService.shutdown();
    }
}
