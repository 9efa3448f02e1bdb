package installer.xapk.xapkinstaller.Model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import installer.xapk.xapkinstaller.Xapk.InstallerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Backups, archive icons and install entry points. The members without a Context use the
 * application context kept by init().
 */
public class AppUtils {

    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * "My App!" from "a.xapk" gives "My_App_.xapk"; any other source gives ".apk". AppAdapter's
     * duplicate check matches names the same way.
     */
    private static String backupName(String srcPath, String label) {
        return label.replaceAll("[^a-zA-Z0-9.-]", "_") + (srcPath.toLowerCase().endsWith(".xapk") ? ".xapk" : ".apk");
    }

    /** Closes out; in stays open for the caller. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream o = out) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                o.write(buffer, 0, length);
            }
        }
    }

    /**
     * Copies into the folder BackupActivity.ScanBackupTask lists: the app-specific one on Android
     * 11+ without all-files access, else the one on shared storage. An existing backup of the same
     * name is overwritten.
     */
    public static boolean backupAPK(String srcPath, String label) {
        File dir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()
                ? new File(appContext.getExternalFilesDir(null), "Xapk Installer/AppBackup")
                : new File(Environment.getExternalStorageDirectory(), "Xapk Installer/AppBackup");
        try (InputStream in = new FileInputStream(srcPath)) {
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            copy(in, new FileOutputStream(new File(dir, backupName(srcPath, label))));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Copies into the "AppBackup" folder of the picked tree, which ScanBackupSAFTask lists. */
    public static boolean backupAPKWithSAF(Context context, String srcPath, String label, Uri treeUri) {
        try (InputStream in = new FileInputStream(srcPath)) {
            DocumentFile root = DocumentFile.fromTreeUri(context, treeUri);
            DocumentFile dir = root.findFile("AppBackup");
            if (dir == null) dir = root.createDirectory("AppBackup");
            DocumentFile out = dir.createFile("application/octet-stream", backupName(srcPath, label));
            copy(in, context.getContentResolver().openOutputStream(out.getUri()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Null when the archive cannot be parsed. */
    public static Drawable getAppIcon(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0);
        if (pi == null) return null;
        // Without the source paths loadIcon cannot read resources of an APK that is not installed.
        pi.applicationInfo.sourceDir = apkPath;
        pi.applicationInfo.publicSourceDir = apkPath;
        return pi.applicationInfo.loadIcon(pm);
    }

    /**
     * The bundle's icon.png, else the icon of its main APK (the largest .apk entry that is not a
     * "config." split, as the scanners pick it), else null.
     */
    public static Drawable getXapkIcon(File xapkFile) {
        try (ZipFile zip = new ZipFile(xapkFile)) {
            ZipEntry icon = zip.getEntry("icon.png");
            if (icon != null) {
                try (InputStream in = zip.getInputStream(icon)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) return new BitmapDrawable(appContext.getResources(), bitmap);
                }
            }
            ZipEntry main = null;
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                if (!entry.isDirectory() && name.toLowerCase().endsWith(".apk") && !name.contains("config.")
                        && (main == null || entry.getSize() > main.getSize())) {
                    main = entry;
                }
            }
            if (main == null) return null;
            File temp = File.createTempFile("xapk_icon", ".apk", appContext.getCacheDir());
            try (InputStream in = zip.getInputStream(main)) {
                copy(in, new FileOutputStream(temp));
                return getAppIcon(appContext, temp.getAbsolutePath());
            } finally {
                temp.delete();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static String findSystemPackageInstaller() {
        return InstallerUtils.findSystemPackageInstaller(appContext);
    }

    public static void installAPK(String path) {
        InstallerUtils.install(appContext, new File(path), "APK");
    }

    public static void installXAPK(String path) {
        InstallerUtils.install(appContext, new File(path), "XAPK");
    }
}
