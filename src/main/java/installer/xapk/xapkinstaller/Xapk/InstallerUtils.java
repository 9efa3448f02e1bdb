/*
 * Installs a single APK or an XAPK bundle from a File. install records the context in mContext and
 * dispatches on fileType. Plain files go to installApk, which opens the platform installer through
 * an ACTION_VIEW intent. XAPK files go to installXapkOneClick, which unpacks the archive on
 * backgroundExecutor and reads manifest.json to pick the APKs and OBB expansions. It then either
 * writes several APKs into one install session or posts a single APK back to the main thread for
 * installApkAndContinue. Because backgroundExecutor has one thread, OBB copies and temp-folder
 * cleanups run in the order they are queued, after the extraction task that queued them.
 */
package installer.xapk.xapkinstaller.Xapk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import in.brabeto.sCommon.InstallerUtils.sInstallerUtils;
import installer.xapk.xapkinstaller.Model.AppUtils;
import installer.xapk.xapkinstaller.Model.ToastUtil;
import installer.xapk.xapkinstaller.NXapk.XAPKInstallService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstallerUtils {

    private static final String TAG = "InstallerUtils";
    /**
     * One worker thread runs extraction, OBB copies and cleanup in submission order, so a cleanup
     * queued after OBB copies cannot delete the extracted OBBs before they are copied.
     */
    private static ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Overwritten by each XAPK extraction; holds the folder under the app's external files dir
     * that the archive is unpacked into.
     */
    private static String unpackPath;
    /**
     * Reset to null at the start of every XAPK extraction and then set from manifest.json, or ""
     * when the manifest has no package_name.
     */
    private static String packageName;
    /**
     * Set by each install(ApkItem) call and used only by the OBB copy task for its failure toast,
     * so it holds the context of the latest install.
     */
    private static Context mContext;

    private static void cleanupTempDirectory(File tempDir) {
        // The deletion runs on the worker after a 3-second sleep, which also holds back any task
        // queued behind it. A null or already-gone folder and any exception are ignored.
        backgroundExecutor.execute(() -> {
            try {
                Thread.sleep(3000);
                if (tempDir != null && tempDir.exists()) {
                    deleteRecursive(tempDir);
                }
            } catch (Exception e) {
            }
        });
    }

    private static void copyFile(File source, File dest) throws IOException {
        // Streams in 8 KB chunks; dest is created or truncated, and both streams are closed even
        // when a read or write throws.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
    }

    /**
     * Runs later on the worker. A failed mkdirs or copy leaves the OBB missing and is shown as a
     * toast.
     */
    private static void copyObbFile(File obbFile, String packageName) {
        // Both branches build the same Android/obb/<packageName> path. The package name comes from
        // manifest.json, so the containment check stops a name such as "../x" from placing the
        // folder outside Android/obb.
        backgroundExecutor.execute(() -> {
            try {
                File obbDir;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
                } else {
                    obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
                }

                File obbRoot = new File(Environment.getExternalStorageDirectory(), "Android/obb");
                if (!isInsideDirectory(obbRoot, obbDir)) {
                    return;
                }

                if (!obbDir.exists() && !obbDir.mkdirs()) {
                    throw new IOException("Failed to create OBB directory at: " + obbDir.getAbsolutePath());
                }

                File destFile = new File(obbDir, obbFile.getName());
                // A same-sized file already in place counts as a finished copy, so installing the
                // same XAPK again skips the copy; a file of another size is overwritten.
                if (destFile.exists() && destFile.length() == obbFile.length()) {
                    return;
                }

                copyFile(obbFile, destFile);

            } catch (Exception e) {
                ToastUtil.show(mContext, "OBB copy failed: " + e.getMessage(), Toast.LENGTH_LONG);
            }
        });
    }

    private static boolean isInsideDirectory(File dir, File file) {
        try {
            // The trailing separator makes this a true path-prefix test. With dir /s/Android/obb
            // the base is /s/Android/obb/, so /s/Android/obb/com.x passes, while /s/Android/obbx
            // and dir itself fail. Canonical paths resolve ".." and symlinks first, and an
            // IOException counts as outside.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static void deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete fails on a non-empty directory. listFiles returns
        // null on an I/O error, and then only the delete of the folder itself is tried.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // Failed deletions are ignored
        fileOrDirectory.delete();
    }

    /**
     * The first listed package found installed wins, so list order sets priority. When none is
     * found, the default name is returned without checking that it exists. AppUtils calls it too.
     */
    public static String findSystemPackageInstaller(Context context) {
        String[] possibleInstallers = {
                "com.android.packageinstaller",
                "com.google.android.packageinstaller",
                "com.android.vending",
                "com.miui.packageinstaller",
                "com.samsung.android.packageinstaller",
                "com.huawei.appmarket",
                "com.oppo.packageinstaller",
                "com.oneplus.packageinstaller",
                "com.vivo.packageinstaller",
                "com.lenovo.packageinstaller",
                "com.asus.packageinstaller",
                "com.realme.packageinstaller",
                "com.zte.packageinstaller",
                "com.motorola.android.packageinstaller",
                "com.lg.android.packageinstaller",
                "com.sonyericsson.packageinstaller",
                "com.panasonic.packageinstaller",
                "com.mediatek.packageinstaller",
                "com.archos.packageinstaller",
                "com.sharp.android.packageinstaller",
                "com.fairphone.android.packageinstaller",
                "com.wiko.packageinstaller",
                "com.jio.packageinstaller",
                "com.chinese.android.packageinstaller",
                "com.acer.android.packageinstaller",
                "com.alcatel.packageinstaller",
                "com.hmdglobal.packageinstaller",
                "com.gionee.packageinstaller",
                "com.coolpad.packageinstaller",
                "com.galaxy.packageinstaller",
                "com.kyocera.android.packageinstaller",
                "com.tcl.android.packageinstaller",
                "com.micromax.packageinstaller",
                "com.intex.android.packageinstaller",
                "com.leeco.packageinstaller",
                "com.hisense.packageinstaller",
                "com.meizu.packageinstaller",
                "com.blackberry.packageinstaller",
                "com.nubia.packageinstaller",
                "com.vsmart.packageinstaller",
                "com.fujitsu.android.packageinstaller",
                "com.lava.android.packageinstaller",
                "com.itel.android.packageinstaller",
                "com.infinix.android.packageinstaller",
                "com.greatcall.android.packageinstaller",
                "com.caterpillar.android.packageinstaller",
                "com.honor.android.packageinstaller",
                "com.doogee.android.packageinstaller",
                "com.freetel.android.packageinstaller",
                "com.verizon.android.packageinstaller",
                "com.toshiba.android.packageinstaller",
                "com.vuzix.android.packageinstaller",
                "com.tomtom.android.packageinstaller",
                "com.apx.packageinstaller",
                "com.konka.android.packageinstaller",
                "com.gigaset.android.packageinstaller",
                "com.bq.android.packageinstaller",
                "com.yu.android.packageinstaller",
                "com.htc.android.packageinstaller",
                "com.digitek.android.packageinstaller",
                "com.walton.android.packageinstaller",
                "com.spectra.android.packageinstaller",
                "com.agm.android.packageinstaller",
                "com.iocean.android.packageinstaller",
                "com.ztedevices.android.packageinstaller",
                "com.mocophone.android.packageinstaller",
                "com.gsmarena.android.packageinstaller",
                "com.shenzhen.android.packageinstaller",
                "com.turing.android.packageinstaller",
                "com.smartron.android.packageinstaller",
                "com.eworld.android.packageinstaller",
                "com.phicomm.android.packageinstaller",
                "com.xolo.android.packageinstaller",
                "com.mobiistar.android.packageinstaller",
                "com.spyder.android.packageinstaller",
                "com.creo.android.packageinstaller",
                "com.frestec.android.packageinstaller",
                "com.zuk.android.packageinstaller",
                "com.pantech.android.packageinstaller",
                "com.goclever.android.packageinstaller",
                "com.turingphone.android.packageinstaller",
                "com.eways.android.packageinstaller",
                "com.kult.android.packageinstaller",
                "com.nationstar.android.packageinstaller",
                "com.jetstream.android.packageinstaller",
                "com.oem.android.packageinstaller",
                "com.vkworld.android.packageinstaller",
                "com.t3.android.packageinstaller",
                "com.lynk.android.packageinstaller",
                "com.yamato.android.packageinstaller"
        };

        PackageManager pm = context.getPackageManager();

        // getPackageInfo throws NameNotFoundException when the package is absent, which moves the
        // loop on to the next candidate.
        for (String installer : possibleInstallers) {
            try {
                pm.getPackageInfo(installer, 0);
                return installer;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }

        return "com.android.packageinstaller";
    }

    /**
     * Manifest entries may be objects whose "file" key names the APK, or bare strings. The string
     * read is tried only when the object read throws, and null comes back when both throw; callers
     * skip null.
     */
    private static String getApkFileName(JSONArray splitApks, int index) {
        try {
            JSONObject apkObj = splitApks.getJSONObject(index);
            return apkObj.getString("file");
        } catch (Exception e) {
            try {
                return splitApks.getString(index);
            } catch (Exception ex) {
                return null;
            }
        }
    }

    private static String getFileNameWithoutExtension(String filename) {
        // lastDot > 0 keeps a leading dot: "game.v2.xapk" gives "game.v2", while ".xapk" and
        // "game" stay unchanged.
        int lastDot = filename.lastIndexOf('.');
        return lastDot > 0 ? filename.substring(0, lastDot) : filename;
    }

    /**
     * Same object-or-string reading as getApkFileName, applied to the expansions array.
     */
    private static String getObbFileName(JSONArray expansions, int index) {
        try {
            JSONObject expansion = expansions.getJSONObject(index);
            return expansion.getString("file");
        } catch (Exception e) {
            try {
                return expansions.getString(index);
            } catch (Exception ex) {
                return null;
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void install(Context context, ApkItem item) {
        // Kept for the OBB copy task's failure toast. "XAPK".equals(...) also routes a null
        // fileType to installApk.
        mContext = context;
        if ("XAPK".equals(item.fileType)) {
            installXapkOneClick(context, item.file);
        } else {
            installApk(context, item.file);
        }
    }

    /**
     * For callers whose own item types carry the same file and fileType (AppUtils, the
     * WithoutApkExport and appmanager screens).
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static void install(Context context, File file, String fileType) {
        // install(ApkItem) reads only file and fileType, so the other constructor arguments are
        // left null or 0.
        install(context, new ApkItem(null, null, null, 0, null, file, fileType, 0));
    }

    private static void installApk(Context context, File file) {
        if (!file.exists()) {
            ToastUtil.show(context, "File does not exist!");
            return;
        }

        Uri apkUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = context.getPackageName() + ".provider";
            try {
                apkUri = FileProvider.getUriForFile(context, authority, file);
            } catch (IllegalArgumentException e) {
                ToastUtil.show(context, "Error: FileProvider is not configured.", Toast.LENGTH_LONG);
                return;
            }
        } else {
            apkUri = Uri.fromFile(file);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // NEW_TASK is needed because context may not be an Activity, and the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        String systemInstaller = AppUtils.findSystemPackageInstaller();
        if (systemInstaller != null) {
            intent.setPackage(systemInstaller);
        }

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // When the pinned installer cannot take the intent, the retry clears the package so
            // any activity that handles the APK type may open it.
            if (systemInstaller != null) {
                intent.setPackage(null);
                try {
                    context.startActivity(intent);
                } catch (Exception ex) {
                    ToastUtil.show(context, "Failed to start installer.");
                }
            } else {
                ToastUtil.show(context, "Failed to start installer.");
            }
        }
    }

    private static void installApkAndContinue(Context context, List<File> apks, int index, File tempDir) {
        // Reaching the end of the list (index equal to apks.size()) queues cleanup of the unpacked
        // folder and reports completion. Any other call opens only the APK at index.
        if (index >= apks.size()) {
            cleanupTempDirectory(tempDir);
            Toast.makeText(context, "Installation completed!", Toast.LENGTH_SHORT).show();
            return;
        }

        File apkFile = apks.get(index);

        try {
            Uri apkUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apkFile);
            } else {
                apkUri = Uri.fromFile(apkFile);
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            String systemInstaller = findSystemPackageInstaller(context);
            if (systemInstaller != null) {
                intent.setPackage(systemInstaller);
            }

            // The three extras mark the intent as part of an XAPK and give its position, for
            // example index 0 of total 1.
            intent.putExtra("XAPK_INSTALL", true);
            intent.putExtra("XAPK_INDEX", index);
            intent.putExtra("XAPK_TOTAL", apks.size());

            context.startActivity(intent);

        } catch (Exception e) {
            // The retry builds the same intent without pinning an installer package, so any
            // handler of the APK type may open it.
            try {
                Uri apkUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apkFile);
                } else {
                    apkUri = Uri.fromFile(apkFile);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra("XAPK_INSTALL", true);
                intent.putExtra("XAPK_INDEX", index);
                intent.putExtra("XAPK_TOTAL", apks.size());
                context.startActivity(intent);
            } catch (Exception ex) {
                Toast.makeText(context, "Failed to install: " + apkFile.getName(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static void installXapkOneClick(Context context, File xapkFile) {
        ToastUtil.show(context, "Extracting XAPK...");

        // Work posted from the worker goes through this handler so the toasts and the installer
        // launch run on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());

        backgroundExecutor.execute(() -> {
            File tempDir = null;
            try {
                String fileName = getFileNameWithoutExtension(xapkFile.getName());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // getExternalFilesDir(null) can return null when shared storage is
                    // unavailable. The resulting NullPointerException lands in the outer catch and
                    // shows as an extraction failure.
                    String baseDir = context.getExternalFilesDir(null).getAbsolutePath();
                    unpackPath = baseDir + File.separator + "unpacked" + File.separator + fileName;
                } else {
                    // Below API 30 too the files are unpacked in the app's own folder. Next to the
                    // XAPK, a user folder of the same name, or the XAPK itself when it has no
                    // extension, would be deleted below.
                    unpackPath = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + "unpacked" + File.separator + fileName;
                }

                tempDir = new File(unpackPath);
                // A folder left from an earlier extraction of an XAPK with the same base name is
                // removed first, so its files cannot join this install; mkdirs must then succeed.
                if (tempDir.exists()) {
                    deleteRecursive(tempDir);
                }
                if (!tempDir.mkdirs()) {
                    throw new IOException("Failed to create temp directory at: " + tempDir.getAbsolutePath());
                }

                try (ZipFile zip = new ZipFile(xapkFile)) {
                    zip.extractAll(tempDir.getAbsolutePath());
                }

                List<File> apks = new ArrayList<>();

                File manifestFile = new File(tempDir, "manifest.json");
                // Cleared before reading so an XAPK without a manifest does not inherit the
                // package name of the previous one.
                packageName = null;

                if (manifestFile.exists()) {
                    String jsonString = readFileToString(manifestFile);
                    JSONObject manifest = new JSONObject(jsonString);

                    packageName = manifest.optString("package_name", "");

                    if (manifest.has("split_apks")) {
                        JSONArray splitApks = manifest.getJSONArray("split_apks");
                        for (int i = 0; i < splitApks.length(); i++) {
                            String apkFilename = getApkFileName(splitApks, i);
                            if (apkFilename != null) {
                                File f = new File(tempDir, apkFilename);
                                // Names that resolve outside tempDir (for example "../x.apk") or
                                // that were not extracted are skipped.
                                if (isInsideDirectory(tempDir, f) && f.exists()) {
                                    apks.add(f);
                                }
                            }
                        }
                    } else {
                        // apk_file names one APK and takes precedence over "apks", which is
                        // searched only when apk_file is absent. Example: "apks" entries of 10 MB
                        // and 40 MB give only the 40 MB file.
                        String baseApk = manifest.optString("apk_file", null);
                        if (baseApk == null && manifest.has("apks")) {
                            JSONArray apksArray = manifest.getJSONArray("apks");
                            if (apksArray.length() > 0) {
                                // Only the largest listed APK is installed
                                String largestApk = null;
                                long maxSize = -1;
                                for (int i = 0; i < apksArray.length(); i++) {
                                    String apkFilename = getApkFileName(apksArray, i);
                                    if (apkFilename != null) {
                                        File f = new File(tempDir, apkFilename);
                                        if (isInsideDirectory(tempDir, f) && f.exists() && f.length() > maxSize) {
                                            maxSize = f.length();
                                            largestApk = apkFilename;
                                        }
                                    }
                                }
                                if (largestApk != null) {
                                    apks.add(new File(tempDir, largestApk));
                                }
                            }
                        } else if (baseApk != null) {
                            File f = new File(tempDir, baseApk);
                            if (isInsideDirectory(tempDir, f) && f.exists()) {
                                apks.add(f);
                            }
                        }
                    }

                    if (manifest.has("expansions")) {
                        JSONArray obbs = manifest.getJSONArray("expansions");
                        for (int i = 0; i < obbs.length(); i++) {
                            String obbFilename = getObbFileName(obbs, i);
                            if (obbFilename != null) {
                                File obbFile = new File(tempDir, obbFilename);
                                // OBBs are copied only when the manifest gave a non-empty
                                // package_name, because the target folder is named after it. Each
                                // copy is queued and runs after this task ends.
                                if (isInsideDirectory(tempDir, obbFile) && obbFile.exists() && packageName != null && !packageName.isEmpty()) {
                                    copyObbFile(obbFile, packageName);
                                }
                            }
                        }
                    }
                }

                // Fallback when there is no manifest or none of its entries existed: every
                // top-level file ending in .apk, in any letter case, is taken. Subfolders are not
                // searched.
                if (apks.isEmpty()) {
                    File[] allFiles = tempDir.listFiles();
                    if (allFiles != null) {
                        for (File f : allFiles) {
                            if (f.isFile() && f.getName().toLowerCase().endsWith(".apk")) {
                                apks.add(f);
                            }
                        }
                    }
                }

                if (apks.isEmpty()) {
                    throw new IOException("No APK files found in XAPK for installation after extraction.");
                }

                // Largest APK first
                apks.sort((a, b) -> Long.compare(b.length(), a.length()));

                // Several APKs are the splits of one app, which install only together: one session
                // takes them all and reports to XAPKInstallService. The session keeps its own
                // copies, so the extracted files can go.
                if (apks.size() > 1) {
                    // totalSize is the sum of all file lengths, for example 50 MB + 2 MB + 1 MB
                    // gives 53 MB, and is passed when the session is created.
                    long totalSize = 0;
                    for (File apk : apks) {
                        totalSize += apk.length();
                    }
                    int sessionId = sInstallerUtils.runInstallCreate(sInstallerUtils.makeInstallParams(totalSize), context);
                    for (File apk : apks) {
                        sInstallerUtils.runInstallWrite(apk.length(), sessionId, apk.getName(), apk.getAbsolutePath(), context);
                    }
                    sInstallerUtils.doCommitSession(sessionId, new Intent(context, XAPKInstallService.class), context);
                    cleanupTempDirectory(tempDir);
                    return;
                }

                // The lambda needs an effectively final copy because tempDir is reassigned above.
                // The single APK is launched from the main thread.
                File finalTempDir = tempDir;
                handler.post(() -> {
                    installApkAndContinue(context, apks, 0, finalTempDir);
                });

            } catch (Exception e) {
                // tempDir is still null when the failure came before unpackPath was known, and
                // then there is nothing to clean up.
                File failedTempDir = tempDir;
                handler.post(() -> {
                    ToastUtil.show(context, "XAPK extraction failed: " + e.getMessage(), Toast.LENGTH_LONG);
                    if (failedTempDir != null) {
                        cleanupTempDirectory(failedTempDir);
                    }
                });
            }
        });
    }

    private static String readFileToString(File file) throws IOException {
        StringBuilder result = new StringBuilder();
        // readLine drops line terminators, so lines are joined with nothing between them. JSON
        // forbids raw newlines inside strings, so the parsed manifest is unaffected. FileReader
        // uses the default charset, which is UTF-8 on Android.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }
        }
        return result.toString();
    }
}
