/*
 * Holds what the scanner read from one package file: label, package name, version, icon, the file
 * found on disk and a type tag, "APK" or "XAPK"; every field is set once in the constructor.
 */
package installer.xapk.xapkinstaller.appmanager.xapk;

import android.graphics.drawable.Drawable;

import java.io.File;

public class ApkItem {
    public final String appName;
    public final String packageName;
    public final String versionName;
    public final Drawable icon;
    public final File file;
    public final String fileType;

    public ApkItem(String appName, String packageName, String versionName, Drawable icon, File file, String fileType) {
        this.appName = appName;
        this.packageName = packageName;
        this.versionName = versionName;
        this.icon = icon;
        this.file = file;
        this.fileType = fileType;
    }
}
