package in.brabeto.sCommon.APKUtils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.Locale;

public class sAPKUtils {

    /**
     * Sizes use 1024 steps, e.g. 1536 gives "1.50 KB".
     */
    public static String getAPKSize(long size) {
        if (size < 1024) return size + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.2f %s", value, units[unit]);
    }

    /**
     * Null when the archive cannot be read as an APK.
     */
    public static String getPackageName(String apkPath, Context context) {
        PackageInfo packageInfo = getPackageInfo(apkPath, context);
        return packageInfo != null ? packageInfo.packageName : null;
    }

    public static CharSequence getAPKName(String apkPath, Context context) {
        PackageInfo packageInfo = getPackageInfo(apkPath, context);
        return packageInfo != null ? packageInfo.applicationInfo.loadLabel(context.getPackageManager()) : null;
    }

    public static Drawable getAPKIcon(String apkPath, Context context) {
        PackageInfo packageInfo = getPackageInfo(apkPath, context);
        return packageInfo != null ? packageInfo.applicationInfo.loadIcon(context.getPackageManager()) : null;
    }

    /**
     * An archive's resources are read from sourceDir, so both source paths point at the file
     * before a label or icon is loaded.
     */
    private static PackageInfo getPackageInfo(String apkPath, Context context) {
        PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (packageInfo == null || packageInfo.applicationInfo == null) return null;
        packageInfo.applicationInfo.sourceDir = apkPath;
        packageInfo.applicationInfo.publicSourceDir = apkPath;
        return packageInfo;
    }

}
